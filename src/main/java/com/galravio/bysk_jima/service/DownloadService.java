/*
 * Downloads one file per start intent on the IntentService worker thread and reports the outcome
 * to the ResultReceiver passed in the intent. The intent supplies the "downloadUrl", "apkName" and
 * "receiver" extras. CommonUtil.DownLoadFile drives the progress callbacks, which update a
 * progress notification, send RESULT_SUCCESS with the file name or RESULT_ERROR, and remove the
 * notification when the transfer ends.
 */
package com.galravio.bysk_jima.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.interfas.OnDownloadResultListener;
import com.galravio.bysk_jima.utils.CommonUtil;
import com.galravio.bysk_jima.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

/**
 * 文件下载
 */

public class DownloadService extends IntentService {

    private OnDownloadResultListener mDownloadListner;
    //下载成功常量
    public static final int RESULT_SUCCESS = 1;
    //下载失败常量
    public static final int RESULT_ERROR = 2;

    public DownloadService(String name) {
        super(name);
    }


    public void setOnDownloadResultListener(OnDownloadResultListener mDownloadListner){
        this.mDownloadListner = mDownloadListner;
    }

    /**
     * Android creates services through a no-argument constructor; this one also names the worker
     * thread.
     */
    public DownloadService() {
        this("DownloadIntentServiceThread");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        String downloadUrl = intent.getStringExtra("downloadUrl");
        String apkName = intent.getStringExtra("apkName");
        final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        final Bundle resultBndle = new Bundle();
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Progress is a whole percentage: for 512 of 1024 bytes, 0.5 × 100 × 1000 rounds
                // to 50000, and integer division by 1000 gives 50.
                int progress = Math.round(current / (float) total * 100 * 1000) / 1000;
                // Notification id 0 is the same one cancelled in onFinished.
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0, "download", progress, 100);
            }

            @Override
            public void onSuccess(File result) {
                // DownloadReceiver reads this name to find the file to install.
                resultBndle.putString("apkName",apkName);
                resultReceiver.send(RESULT_SUCCESS, resultBndle);

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure the bundle is sent empty, because the receiver acts only on the code.
                resultReceiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onFinished() {

                DownloadNotification.cancleNotification(0);
            }
        });
    }
}
