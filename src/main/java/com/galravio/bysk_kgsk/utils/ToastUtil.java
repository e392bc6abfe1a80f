/*
 * Shows toast messages, using the application instance as their context. showShort(String) creates
 * a new Toast on every call. The other three methods share one static Toast: they change its text
 * and duration and show it again, so successive messages reuse a single toast instead of creating
 * a new one each time. The Activity overloads use the activity only as a null guard and show
 * nothing when it is null.
 */
package com.galravio.bysk_kgsk.utils;

import android.app.Activity;
import android.widget.Toast;

import com.galravio.bysk_kgsk.app.BoCloudVideoApp;

public class ToastUtil {

    /**
     * Created by the first call to showLong or to an Activity overload, and reused after that;
     * showShort(String) never touches it.
     */
    private static Toast toast= null;

    public static void showShort(String str) {
        Toast.makeText(BoCloudVideoApp.instance, str, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Activity activity, String str) {
        if (activity != null) {
            if(toast==null){
                toast = Toast.makeText(BoCloudVideoApp.instance, str, Toast.LENGTH_SHORT);;
            }else{
                // Reusing the existing toast means only its text and duration change before it is
                // shown again.
                toast.setText(str);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
           toast.show();
        }
    }

    public static void showLong(String str) {
        if(toast==null){
            toast = Toast.makeText(BoCloudVideoApp.instance, str, Toast.LENGTH_LONG);;
        }else{
            toast.setText(str);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void showLong(Activity activity, String str) {
        if (activity != null) {
            if(toast==null){
                toast = Toast.makeText(BoCloudVideoApp.instance, str, Toast.LENGTH_LONG);;
            }else{
                toast.setText(str);
                toast.setDuration(Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }
}
