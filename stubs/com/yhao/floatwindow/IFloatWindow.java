/*
 * 替身：代替外部库 com.yhao.floatwindow 里 FloatWindow.get() 返回的悬浮窗对象（仓库里拿不到该库）。
 * 持有已加到 WindowManager 上的 View；没有 View 时（未 build 或已 destroy）show/hide 什么也不做。
 */
package com.yhao.floatwindow;

import android.view.View;
import android.view.WindowManager;

public class IFloatWindow {

    private final WindowManager windowManager;
    private final View view;
    private final ViewStateListener listener;

    IFloatWindow(WindowManager windowManager, View view, ViewStateListener listener) {
        this.windowManager = windowManager;
        this.view = view;
        this.listener = listener;
    }

    public void show() {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onShow();
        }
    }

    public void hide() {
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
        if (listener != null) {
            listener.onHide();
        }
    }

    //从窗口上移除
    void dismiss() {
        if (view == null) {
            return;
        }
        try {
            windowManager.removeView(view);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
