/*
 * IntentService that downloads an APK and reports the outcome to the ResultReceiver passed in the
 * intent, which DownloadReceiver handles. The intent carries the 'downloadUrl', 'apkName' and
 * 'receiver' extras. The download runs through CommonUtil.DownLoadFile with an xUtils progress
 * callback that updates a progress notification while loading, sends RESULT_SUCCESS with the apk
 * name or RESULT_ERROR with an empty bundle, and cancels the notification in onFinished.
 */
package com.galravio.bysk_weimai.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_weimai.R;
import com.galravio.bysk_weimai.interfas.OnDownloadResultListener;
import com.galravio.bysk_weimai.utils.CommonUtil;
import com.galravio.bysk_weimai.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadService extends IntentService {
    private OnDownloadResultListener mDownloadListner;
    /**
     * Result codes that DownloadReceiver compares in onReceiveResult.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    public DownloadService(String name) {
        super(name);
    }

    public void setOnDownloadResultListener(OnDownloadResultListener mDownloadListner) {
        this.mDownloadListner = mDownloadListner;
    }

    /**
     * The system creates services through a no-argument constructor; the name given to
     * IntentService labels its worker thread.
     */
    public DownloadService() {
        this("DownloadIntentServiceThread");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The caller must supply all three extras; the receiver is the only path by which success
        // or failure is reported.
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String apkName = intent.getStringExtra("apkName");
        ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        Bundle resultBndle = new Bundle();
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onLoading(long total, final long current, boolean isDownloading) {
                // The percentage is current/total*100, scaled by 1000, rounded to an int and
                // integer-divided by 1000, so it is always whole: 512 of 1024 bytes gives
                // 50000/1000 = 50.
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name) ,0,"download", Math.round((float) current / total * 100.0f * 1000) / 1000,100);
            }

            @Override
            public void onSuccess(File result) {
                // DownloadReceiver reads this key to locate the downloaded file.
                resultBndle.putString("apkName", apkName);
                resultReceiver.send(RESULT_SUCCESS, resultBndle);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                resultReceiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onFinished() {
                DownloadNotification.cancleNotification(0);
            }
        });

    }
}
