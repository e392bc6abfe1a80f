/*
 * Shows toasts using the application context. The Activity overloads and showLong share one static
 * Toast: once it exists, it gets new text and is shown again, so a new message replaces the one on
 * screen instead of queueing behind it. showShort(String) builds a new Toast on each call.
 */
package com.galravio.bysk_yueshan.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk_yueshan.app.BoCloudVideoApp;

/**
 * Toast工具类
 */
public class ToastUtil {

    /**
     * Created on the first call to any method that shares it, and kept for the life of the
     * process.
     */
    private static Toast toast = null;

    /**
     * @param message 消息 时长短
     */
    public static void showShort(String message) {
            Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param message 消息 时长短
     */
    public static void showShort(Activity activity, String message) {
        // The activity is only checked for null; the toast itself is built on the application
        // instance.
        if (activity != null) {
            if (toast == null) {
                toast = Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * @param message 消息 时长长
     */
    public static void showLong(String message) {
        if (toast == null) {
            toast = Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * @param message 消息 时长长
     */
    public static void showLong(Activity activity, String message) {
        if (activity != null) {
            if (toast == null) {
                toast = Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_LONG);
            } else {
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }

}
