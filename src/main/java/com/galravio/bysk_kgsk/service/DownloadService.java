/*
 * Downloads an APK on the IntentService worker thread, using the URL and file name from the intent
 * extras, and shows a progress notification while bytes arrive. It reports the outcome to the
 * ResultReceiver passed in the receiver extra. Success carries apkName, an error carries an empty
 * bundle, and cancellation sends nothing.
 */
package com.galravio.bysk_kgsk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_kgsk.R;
import com.galravio.bysk_kgsk.interfas.OnDownloadResultListener;
import com.galravio.bysk_kgsk.utils.CommonUtil;
import com.galravio.bysk_kgsk.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadService extends IntentService {

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    private OnDownloadResultListener mDownloadListner;

    public DownloadService(String name) {
        super(name);
    }

    public void setOnDownloadResultListener(OnDownloadResultListener downloadListner) {
        this.mDownloadListner = downloadListner;
    }

    /**
     * The system creates services through this no-argument constructor; the name only labels the
     * worker thread.
     */
    public DownloadService() {
        this("DownloadIntentServiceThread");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String downloadUrl = intent.getStringExtra("downloadUrl");
        String apkName = intent.getStringExtra("apkName");
        // The receiver extra must be present, since both onSuccess and onError call send on it.
        final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        final Bundle resultBndle = new Bundle();
        CommonUtil.DownLoadFile(downloadUrl, apkName, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onLoading(long total, long current, boolean isDownloading) {
                // The percentage is rounded and then integer-divided by 1000. For current 1 of
                // total 3, 1/3 × 100 × 1000 is 33333.33, which rounds to 33333 and becomes 33.
                DownloadNotification.showNotification("正在下载", getString(R.string.app_name), 0, "download", Math.round(current / (float) total * 100 * 1000) / 1000, 100);

            }

            @Override
            public void onSuccess(File file) {
                resultBndle.putString("apkName", apkName);
                resultReceiver.send(RESULT_SUCCESS, resultBndle);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                resultReceiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void onFinished() {
                // Clears the progress notification with id 0 when the download ends.
                DownloadNotification.cancleNotification(0);
            }
        });
    }
}
