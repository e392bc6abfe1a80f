/*
 * Turns a download result delivered through a ResultReceiver into a user action. On the success
 * code it finds the downloaded APK in the app's file directory and starts a view intent for it
 * from the application context. On the error code it shows a retry toast. The success bundle must
 * carry the file name under "apkName", which DownloadService puts there.
 */
package com.galravio.bysk_5gyunsp.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.galravio.bysk_5gyunsp.app.BoCloudVideoApp;
import com.galravio.bysk_5gyunsp.app.IContants;
import com.galravio.bysk_5gyunsp.service.DownloadService;
import com.galravio.bysk_5gyunsp.utils.ToastUtil;

import java.io.File;

/**
 * 接收下载结果：成功时启动 APK 安装，失败时提示
 */

public class DownloadReceiver extends ResultReceiver {
    /**
     * The handler decides which thread onReceiveResult runs on, so the toasts and startActivity
     * calls below run on that thread.
     */
    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == DownloadService.RESULT_SUCCESS) {
            // The full path is the configured file directory, a slash, and this name.
            String apkName = resultData.getString("apkName");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(IContants.FILE_PATH + "/" + apkName);
            // If the file is not found, nothing is started and no message is shown.
            if (apkFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The authority string must match a FileProvider registered under exactly this
                    // name, or getUriForFile fails.
                    Uri contentUri = FileProvider.getUriForFile(BoCloudVideoApp.getInstance(), "com.galravio.bysk_5gyunsp.fileProvider", apkFile);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    if (Build.VERSION.SDK_INT >= 26) {
                        //8.0及以上需检查是否允许安装未知应用
                        boolean hasInstallPermission = BoCloudVideoApp.getInstance().getPackageManager().canRequestPackageInstalls();
                        // Only a toast is shown; the install intent below is still started either
                        // way.
                        if (!hasInstallPermission) {
                            ToastUtil.showShort("请允许安装未知应用！");
                        }
                    }
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                BoCloudVideoApp.getInstance().startActivity(intent);
            }
        } else if (resultCode == DownloadService.RESULT_ERROR) {
            ToastUtil.showShort("下载失败，请重试");
        }
    }

    /**
     * 跳转到允许安装未知来源页面
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Uri packageURI = Uri.parse("package:com.galravio.bysk_5gyunsp");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoCloudVideoApp.getInstance().startActivity(intent);
    }
}
