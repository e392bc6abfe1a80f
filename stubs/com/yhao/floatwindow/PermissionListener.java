/*
 * 替身：代替外部库 com.yhao.floatwindow 的 PermissionListener（仓库里拿不到该库）。
 * 悬浮窗能否加到窗口上的结果。
 */
package com.yhao.floatwindow;

public interface PermissionListener {

    void onSuccess();

    void onFail();
}
