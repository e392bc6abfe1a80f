/*
 * Shows short or long toast messages built from the application instance. The Activity variants
 * and showLong(String) share one static Toast. The first call creates it, and later calls change
 * its text and duration and show it again, so a new message replaces the one on screen instead of
 * queueing behind it.
 */
package com.galravio.bysk_5gyunsp.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk_5gyunsp.app.BoCloudVideoApp;

public class ToastUtil {

    private static Toast toast = null;

    /**
     * 显示较短的消息提示，短暂显示
     *
     * @param message 显示的消息
     */
    public static void showShort(String message) {
        // Creates a separate toast on each call, so these messages queue and leave the shared
        // toast untouched.
        Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示较短的消息提示，短暂显示，防止重复，覆盖前边的消息提示,带Activity参数
     *
     * @param activity 上下文
     * @param message  显示的消息
     */
    public static void showShort(Activity activity, String message) {

        // The activity is only checked for null; a null activity shows nothing.
        if (activity != null) {
            if (null == toast) {
                toast = Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * 显示较长的消息提示，长时间显示，防止重复，覆盖前边的消息提示
     *
     * @param message 显示的消息
     */
    public static void showLong(String message) {

        if (null == toast) {
            toast = Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * 显示较长的消息提示，长时间显示，防止重复，覆盖前边的消息提示,带上下文
     *
     * @param activity 上下文
     * @param message  显示的消息
     */
    public static void showLong(Activity activity, String message) {

        if (activity != null) {
            if (null == toast) {
                toast = Toast.makeText(BoCloudVideoApp.instance, message, Toast.LENGTH_LONG);
            } else {
                toast.setText(message);
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }

}
