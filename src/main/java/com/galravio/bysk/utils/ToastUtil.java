/*
 * Shows toasts through the application instance, not through the activity passed in. Three of the
 * four methods share one static Toast and change its text and duration, so each new message reuses
 * the toast made earlier. showShort(String) is the only one that builds a new Toast on every call.
 */
package com.galravio.bysk.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * Toast统一管理类
 */

public class ToastUtil {

    /**
     * Created by the first call that uses it and kept for the life of the process.
     */
    private static Toast toast = null;

    /**
     * 短时间显示Toast
     */
    public static void showShort(String message) {
            Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_SHORT)
                    .show();

    }

    /**
     * 短时间显示Toast
     */
    public static void showShort(Activity activity, String message) {
        // The activity is only checked for null; when it is null, nothing is shown.
        if (activity != null) {
            if (toast == null) {
                toast = Toast.makeText(BoCloudVideoApp.instance, message,
                        Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * 长时间显示Toast
     */
    public static void showLong(String message) {
        // Unlike the overloads that take an activity, this always shows the message.
        if (toast == null) {
            toast = Toast
                    .makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * 长时间显示Toast
     */
    public static void showLong(Activity activity, String message) {
        if (activity != null) {
            if (toast == null) {
                toast = Toast.makeText(BoCloudVideoApp.instance, message,
                        Toast.LENGTH_LONG);
            } else {
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }
}
