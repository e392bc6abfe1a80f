/*
 * Shows short or long toasts, using the application instance as the context. Every overload except
 * showShort(String) shares one static Toast. The first call creates it, and later calls change its
 * text and duration and show it again, so a new message replaces the visible one instead of
 * queueing behind it.
 */
package com.galravio.bysk_weimai.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk_weimai.app.BoCloudVideoApp;

public class ToastUtil {
    private static Toast toast =null;
    // 短时间显示Toast
    public static void showShort(String info) {
        // Builds a new Toast on every call and leaves the shared one untouched.
        Toast.makeText(BoCloudVideoApp.instance, info, Toast.LENGTH_SHORT).show();

    }

    // 短时间显示Toast
    public static void showShort(Activity activity, String info) {
        // A null activity means nothing is shown; the toast itself is built from the application
        // instance.
        if (activity != null)
        {
            if (toast == null)
            {
                toast=Toast.makeText(BoCloudVideoApp.instance, info, Toast.LENGTH_SHORT);
            }else
            {
                toast.setText(info);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    // 长时间显示Toast
    public static void showLong(String info)
    {
        if (toast == null)
        {
            toast=Toast.makeText(BoCloudVideoApp.instance, info, Toast.LENGTH_LONG);
        }else
        {
            toast.setText(info);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    // 长时间显示Toast
    public static void showLong(Activity activity, String info)
    {
        if (activity != null)
        {
            if (toast == null)
            {
                toast=Toast.makeText(BoCloudVideoApp.instance, info, Toast.LENGTH_LONG);
            }else
            {
                toast.setText(info);
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }


}
