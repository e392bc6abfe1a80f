/*
 * Turns the result of an APK download into an install prompt. A success code carries the file
 * name, which is resolved under the app's download directory and handed to the system installer;
 * an error code only shows a retry toast. On Android 7.0 and later the file is exposed through a
 * FileProvider content URI with a read grant, while earlier versions use a plain file URI.
 * Activities are started from the application instance, so each install intent carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.galravio.bysk_yueshan.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.galravio.bysk_yueshan.app.BoCloudVideoApp;
import com.galravio.bysk_yueshan.app.IContants;
import com.galravio.bysk_yueshan.service.DownloadService;
import com.galravio.bysk_yueshan.utils.ToastUtil;

import java.io.File;

/**
 * 下载APK安装结果回调
 */
public class DownloadReceiver extends ResultReceiver {

    /**
     * The handler decides which thread runs onReceiveResult; with a null handler it runs on the
     * thread that calls send.
     */
    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Result codes other than DownloadService's two constants are ignored.
        if (resultCode == DownloadService.RESULT_SUCCESS) {
            //下载成功
            String apkName = resultData.getString("apkName");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The "apkName" key must match the one DownloadService puts in the bundle; if the file
            // is not there, nothing is shown.
            File file = new File(IContants.FILE_PATH + "/" + apkName);
            if (file.exists()) {
                //安装应用
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //版本在7.0以上使用这种方法安装
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The authority string must match a FileProvider declared for this package,
                    // otherwise getUriForFile throws IllegalArgumentException.
                    Uri contentUri = FileProvider.getUriForFile(BoCloudVideoApp.getInstance(), "com.galravio.bysk_yueshan.fileProvider", file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //Android O 以上如果没有开启未知来源权限，提示用户允许安装
                        boolean installAllowed = BoCloudVideoApp.getInstance().getPackageManager().canRequestPackageInstalls();
                        // The toast only warns; the install intent is still started below.
                        if (!installAllowed) {
                            ToastUtil.showShort("请允许安装未知应用！");
                        }
                    }
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                BoCloudVideoApp.getInstance().startActivity(intent);
            }

        } else if (resultCode == DownloadService.RESULT_ERROR) {
            //下载失败
            ToastUtil.showShort("下载失败，请重试");

        }
    }

    /**
     * 8.0以上打开允许安装未知应用的设置页
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Opens this package's "install unknown apps" settings page; NEW_TASK is needed because
        // the application context, not an activity, starts it.
        Uri packageURI = Uri.parse("package:com.galravio.bysk_yueshan");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoCloudVideoApp.getInstance().startActivity(intent);
    }
}
