/*
 * Shows toasts with the application instance as context. showShort(String) makes a new Toast on
 * each call. The other three methods share one static Toast and reset its text and duration before
 * each show().
 */
package com.galravio.bysk_jima.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk_jima.app.BoCloudVideoApp;

public class ToastUtil {

    /**
     * Created on first use by whichever sharing method runs first, then reused by all three.
     */
    private static Toast toast = null;

    public static void showShort(String msg) {
        Toast.makeText(BoCloudVideoApp.instance, msg, Toast.LENGTH_SHORT)
                .show();
    }

    public static void showShort(Activity activity, String msg) {

        // The activity is only checked for null; when it is null nothing is shown.
        if (activity != null) {
            if (toast == null) {// 只有toast为空才去拿context
                toast = Toast.makeText(BoCloudVideoApp.instance, msg, Toast.LENGTH_SHORT);
            } else {
                toast.setText(msg);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    public static void showLong(String msg) {
        if (toast == null) {// 只有toast为空才去拿context
            toast = Toast.makeText(BoCloudVideoApp.instance, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void showLong(Activity activity, String msg) {
        if (activity != null) {
            if (toast == null) {// 只有toast为空才去拿context
                toast = Toast.makeText(BoCloudVideoApp.instance, msg, Toast.LENGTH_LONG);
            } else {
                toast.setText(msg);
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }
}
