/*
 * Receives the outcome of a file download as a result code and, on success, opens the system
 * package installer for the downloaded APK in the app's file folder; on failure it shows a toast.
 * DownloadService sends the code and a bundle carrying the file name, and this class picks the URI
 * scheme that the running Android version needs.
 */
package com.galravio.bysk_jima.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.galravio.bysk_jima.app.BoCloudVideoApp;
import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.service.DownloadService;
import com.galravio.bysk_jima.utils.ToastUtil;

import java.io.File;

/**
 * 文件下载结果处理
 */

public class DownloadReceiver  extends ResultReceiver {


    /**
     * The handler decides which thread onReceiveResult runs on; with null, it runs on the sender's
     * thread.
     */
    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        if (resultCode == DownloadService.RESULT_SUCCESS) {
            String apkName = resultData.getString("apkName");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The name comes from the "apkName" entry DownloadService puts in the bundle; if the
            // file is not there, nothing is launched.
            File file = new File(IContants.FILE_PATH + "/" + apkName);

            if (file.exists()){
                if (Build.VERSION.SDK_INT >= 24) { //如果当前安卓版本大于7.0 则进行相应的操作
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri apkUri = FileProvider.getUriForFile(BoCloudVideoApp.getInstance(), "com.galravio.bysk_jima.fileProvider", file);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                    if (Build.VERSION.SDK_INT >= 26) {
                        boolean b = BoCloudVideoApp.getInstance().getPackageManager().canRequestPackageInstalls();
                        // When the user has not allowed installs from this app, only a toast is
                        // shown; the installer intent is still started below.
                        if (!b) {
                            ToastUtil.showShort("请允许安装未知应用！");
                        }
                    }
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // NEW_TASK is set in both branches because the activity is started from the
                // application context, not from an activity.
                BoCloudVideoApp.getInstance().startActivity(intent);
            }
        } else if (resultCode == DownloadService.RESULT_ERROR) { //下载错误
            ToastUtil.showShort("下载失败，请重试");
        }
    }

    /**
     * Opens the system page where the user can let this package install unknown apps.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:com.galravio.bysk_jima");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoCloudVideoApp.getInstance().startActivity(intent);
    }
}
