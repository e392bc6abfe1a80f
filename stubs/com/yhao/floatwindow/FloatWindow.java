/*
 * 替身：代替外部库 com.yhao.floatwindow 的 FloatWindow（仓库里拿不到该库）。
 * build() 把 View 以悬浮窗类型加到应用的 WindowManager 上并先隐藏；get() 取当前悬浮窗，destroy() 移除。
 * 拖动、贴边动画和按界面过滤显示不做（对应的 setter 只接收参数）。
 */
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FloatWindow {

    private static IFloatWindow sFloatWindow;

    private FloatWindow() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * 当前悬浮窗；未 build 或已 destroy 时返回一个什么也不做的对象
     */
    public static IFloatWindow get() {
        // When no window exists, this returns an inert object, while the library's get() returns
        // null. Code that checks for null therefore behaves differently here.
        if (sFloatWindow == null) {
            return new IFloatWindow(null, null, null);
        }
        return sFloatWindow;
    }

    public static void destroy() {
        if (sFloatWindow != null) {
            sFloatWindow.dismiss();
            sFloatWindow = null;
        }
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        //替身不区分桌面显示
        public Builder setDesktopShow(boolean show) {
            return this;
        }

        //替身不按界面过滤
        public Builder setFilter(boolean show, Class<?>... activities) {
            return this;
        }

        //替身不支持拖动
        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            return this;
        }

        public Builder setViewStateListener(ViewStateListener listener) {
            this.viewStateListener = listener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        /**
         * 把 View 加到窗口上（隐藏状态）；加不上（没有悬浮窗权限）时回调 onFail
         */
        public void build() {
            // A second build replaces the current window, whereas the library rejects a second
            // window under the same tag with an exception.
            FloatWindow.destroy();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.gravity = Gravity.START | Gravity.TOP;
            params.width = width;
            params.height = height;
            params.x = x;
            params.y = y;
            view.setVisibility(View.GONE);
            try {
                windowManager.addView(view, params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (permissionListener != null) {
                    permissionListener.onFail();
                }
                return;
            }
            sFloatWindow = new IFloatWindow(windowManager, view, viewStateListener);
            if (permissionListener != null) {
                permissionListener.onSuccess();
            }
        }
    }
}
