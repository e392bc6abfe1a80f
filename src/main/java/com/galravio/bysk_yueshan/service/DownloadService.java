/*
 * IntentService that downloads an APK named in the intent extras and reports the outcome to the
 * ResultReceiver passed as "receiver". Progress is shown in notification id 0, which is cancelled
 * in onFinished. Success sends RESULT_SUCCESS with the APK name under "apkName", which
 * DownloadReceiver uses to find the file. Failure sends RESULT_ERROR with an empty bundle, and
 * cancellation sends nothing.
 */
package com.galravio.bysk_yueshan.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_yueshan.R;
import com.galravio.bysk_yueshan.interfas.OnDownloadResultListener;
import com.galravio.bysk_yueshan.utils.CommonUtil;
import com.galravio.bysk_yueshan.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

/**
 * 下载新的apk类
 */
public class DownloadService extends IntentService {
    /*用来跟宿主进行交互标识*/
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    private OnDownloadResultListener mDownloadListner;

    /* 无参数构造器*/
    public DownloadService() {
        // The system instantiates services through a no-argument constructor; the name only labels
        // the worker thread.
        this("DownloadIntentServiceThread");
    }

    public DownloadService(String name) {
        super(name);
    }

    public void setOnDownloadResultListener(OnDownloadResultListener listener) {
        this.mDownloadListner = listener;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Reads the "downloadUrl", "apkName" and "receiver" extras, and the callbacks use all
        // three.
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String apkName = intent.getStringExtra("apkName");
        final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        // One bundle serves both outcomes; only the success path fills it.
        final Bundle resultBndle = new Bundle();
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //下载失败
                resultReceiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(CancelledException cex  ) {

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onFinished() {
                /*下载完成*/
                DownloadNotification.cancleNotification(0);
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onLoading(long total, long current, boolean isDownloading) {
                // Progress is a whole percentage. For current 512 of total 2048, 0.25 × 100 × 1000
                // = 25000, which is rounded and then integer-divided by 1000 to give 25.
                int progress = (int) (Math.round(Float.valueOf(current) / total * 100 * 1000) / 1000);
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0, "download",
                        progress, 100);
            }

            @Override
            public void onSuccess(File result) {
                // The key must match the one DownloadReceiver reads.
                resultBndle.putString("apkName", apkName);
                resultReceiver.send(RESULT_SUCCESS, resultBndle);
            }
        });
    }
}
