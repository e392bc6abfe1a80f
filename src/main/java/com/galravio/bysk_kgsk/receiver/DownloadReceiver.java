/*
 * Turns the outcome of an APK download into an install prompt. On success, the file named by
 * apkName under IContants.FILE_PATH is opened with the package installer. On failure, a toast asks
 * the user to retry. Results run on the thread of the Handler given to the constructor.
 */
package com.galravio.bysk_kgsk.receiver;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;

import com.galravio.bysk_kgsk.app.BoCloudVideoApp;
import com.galravio.bysk_kgsk.app.IContants;
import com.galravio.bysk_kgsk.service.DownloadService;
import com.galravio.bysk_kgsk.utils.ToastUtil;

import java.io.File;

public class DownloadReceiver extends ResultReceiver {

    /**
     * Results are posted to this handler's thread; with a null handler they run on the thread that
     * calls send.
     */
    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    /**
     * 接收下载完成回调
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == DownloadService.RESULT_SUCCESS) {
            String apkName = resultData.getString("apkName");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The path must match where the download wrote the file. If the file is absent,
            // nothing is launched and no message is shown.
            File file = new File(IContants.FILE_PATH + "/" + apkName);
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //授予读取该Uri的权限
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //从非Activity的Context启动需要新任务栈
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //如果下载到私有目录，需进行包装，否则找不到目录。
                    Uri contentUri = FileProvider.getUriForFile(BoCloudVideoApp.getInstance(), "com.galravio.bysk_kgsk.fileProvider", file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android 8.0 and above, a missing install permission only produces a
                        // toast; the installer intent is still started below.
                        boolean isGranted = BoCloudVideoApp.getInstance().getPackageManager().canRequestPackageInstalls();//Android 8.0新增了安装未知来源应用权限判断
                        if (!isGranted) {
                            ToastUtil.showShort("请允许安装未知应用！");
                        }
                    }
                } else {
                    // Before Android 7.0 a plain file URI is accepted. setFlags here leaves the
                    // new-task flag as the only flag.
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                BoCloudVideoApp.getInstance().startActivity(intent);
            }
        } else if (resultCode == DownloadService.RESULT_ERROR) {
            ToastUtil.showShort("下载失败，请重试");
        }
    }

    /**
     * Opens the system page where the user can allow this package to install unknown apps. The
     * settings action exists only from Android 8.0.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Uri packageURI = Uri.parse("package:com.galravio.bysk_kgsk");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BoCloudVideoApp.getInstance().startActivity(intent);
    }
}
