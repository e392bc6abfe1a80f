/*
 * IntentService that downloads a file on its worker thread and reports the result to a
 * ResultReceiver passed in the start intent. The intent carries "downloadUrl", "apkName" and
 * "receiver". Progress updates notification id 0, which onFinished cancels. Success sends
 * RESULT_SUCCESS with the apkName in the bundle; error sends RESULT_ERROR with an empty bundle.
 */
package com.galravio.bysk_5gyunsp.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_5gyunsp.R;
import com.galravio.bysk_5gyunsp.interfas.OnDownloadResultListener;
import com.galravio.bysk_5gyunsp.utils.CommonUtil;
import com.galravio.bysk_5gyunsp.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

/**
 * 运用IntentService开启一个子线程下载文件，
 * 并通过ResultReceiver回传下载结果
 */

public class DownloadService extends IntentService {
    /**
     * The system creates services through a public no-argument constructor; it names the worker
     * thread.
     */
    public DownloadService() {
        this("DownloadIntentServiceThread");
    }

    public DownloadService(String name) {
        super(name);
    }

    /**
     * DownloadReceiver compares against these codes.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    private OnDownloadResultListener mDownloadListner;

    public void setOnDownloadResultListener(OnDownloadResultListener mDownloadListner) {
        this.mDownloadListner = mDownloadListner;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String apkName = intent.getStringExtra("apkName");
        final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        final Bundle resultBndle = new Bundle();
        // The callbacks share resultReceiver and the bundle; apkName is captured for onSuccess.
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
                // Percent of total, rounded: current 512 of total 1024 gives 0.5 * 100 * 1000 =
                // 50000, rounded, then integer division by 1000 gives 50.
                int progress = Math.round((float) current / (float) total * 100 * 1000) / 1000;
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0,
                        "download", progress, 100);

            }

            @Override
            public void onSuccess(File result) {
                resultBndle.putString("apkName", apkName);
                // DownloadReceiver reads "apkName" from this bundle to find the file.
                resultReceiver.send(RESULT_SUCCESS, resultBndle);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The bundle stays empty here; the receiver checks only the code on error.
                resultReceiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onFinished() {
                // Cancels id 0, the same id showNotification uses above, so the progress
                // notification is removed.
                DownloadNotification.cancleNotification(0);
            }
        });
    }
}
