/*
 * Downloads a file named in the start Intent on the IntentService worker thread, using
 * CommonUtil.DownLoadFile. The outcome goes back through the ResultReceiver passed as the
 * "receiver" extra: RESULT_SUCCESS with the file name under "apkName", or RESULT_ERROR with an
 * empty bundle. While loading, notification 0 shows whole-number progress, and it is cancelled
 * when the download finishes either way.
 */
package com.galravio.bysk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.OnDownloadResultListener;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.DownloadNotification;

import java.io.File;

import org.xutils.common.Callback;

public class DownloadService extends IntentService {
    /**
     * Result codes sent to the caller's ResultReceiver.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    private OnDownloadResultListener mDownloadListner;

    public void setOnDownloadResultListener(OnDownloadResultListener downloadListner) {
        this.mDownloadListner=downloadListner;
    }

    public DownloadService() {
        this("DownloadIntentServiceThread");
    }


    /**
     * 如果继承IntentService,必须提供一个无参的构造函数，并且一定要调用super(String name)方法
     *
     * @param name
     */
    public DownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Reads the extras "downloadUrl", "apkName" and "receiver". A null intent or missing
        // receiver would fail here or in the callbacks.
        String apkUrl = intent.getStringExtra("downloadUrl");
        String fileName = intent.getStringExtra("apkName");
        final ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        // One bundle is shared by both outcomes; only success puts the file name into it.
        final Bundle resultBndle = new Bundle();
        CommonUtil.DownLoadFile(apkUrl,fileName,new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                //下载成功
                resultBndle.putString("apkName", fileName);
                resultReceiver.send(RESULT_SUCCESS, resultBndle);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                resultReceiver.send(RESULT_ERROR, resultBndle);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onFinished() {
                // Uses the same id 0 that onLoading posts under, so the progress notification is
                // removed after either success or error.
                DownloadNotification.cancleNotification(0);
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                //正在下载
                //保留了取整数
                DownloadNotification.showNotification("正在下载",getString(R.string.app_name),0,"download",Math.round(current/(total*1.0f)*100*1000)/1000,100);

            }

        });
    }
}
