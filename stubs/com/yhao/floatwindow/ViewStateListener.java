/*
 * 替身：代替外部库 com.yhao.floatwindow 的 ViewStateListener（仓库里拿不到该库）。
 * 悬浮窗状态回调；本替身只会回调 onShow、onHide、onDismiss。
 */
package com.yhao.floatwindow;

public interface ViewStateListener {

    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
