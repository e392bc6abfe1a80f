package com.galravio.bysk_jima.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.app.IContants;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.Map;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 拼接请求参数, 形如 ?a=1&b=2; (以分号结束一条指令)
     */
    public static String getParams(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.append(";").toString();
    }

    /**
     * 返回通道号在通道数组中的下标, 没有时返回-1
     */
    public static int indexOf(String[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (String.valueOf(value).equals(array[i].trim())) {
                return i;
            }
        }
        return -1;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 对讲时长 时:分:秒
     */
    public static String getStringTime(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * 对讲时长 分:秒 (悬浮窗)
     */
    public static String getStringTime2(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 当前版本名
     */
    public static String getCurrentVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * 删除目录及其中的文件
     */
    public static void deleteDirWihtFile(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirWihtFile(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * 下载文件到 FILE_PATH 目录
     */
    public static Callback.Cancelable DownLoadFile(String url, String fileName, Callback.ProgressCallback<File> callback) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(IContants.FILE_PATH + "/" + fileName);
        params.setAutoRename(false);
        params.setAutoResume(false);
        return x.http().get(params, callback);
    }

    /**
     * 带确定按钮的提示弹窗, 由调用者决定显示位置
     */
    public static PopupWindow showDialogWithSure(Activity activity, String title, String content, View.OnClickListener onSure) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_common, null);
        final PopupWindow popupWindow = new PopupWindow(view, (int) (getScreenWidth(activity) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) view.findViewById(R.id.dialog_common_title_tv)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_common_content_tv)).setText(content);
        view.findViewById(R.id.dialog_common_certain_tv).setOnClickListener(onSure);
        view.findViewById(R.id.dialog_common_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }
}
