/*
 * Drives the app's update flow against the server that AppTest provides. The first test waits for
 * the prompt popup, confirms it and finds the DownloadService start among the started services. It
 * then runs that service and pumps the main looper until the installer activity starts, and checks
 * the progress notifications, the saved file and the install intent. The second test makes the
 * server report 1.0.0 and expects no popup, and it restores 1.0.1 in finally so the first test
 * still sees a newer version.
 */
package com.galravio.bysk_jima;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galravio.bysk_jima.app.IContants;
import com.galravio.bysk_jima.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

    @Test
    public void newerVersionDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        // FILE_PATH 在类加载时取外部存储目录, 而 Robolectric 每个测试另给一个目录: 让两者一致
        ShadowEnvironment.setExternalStorageDirectory(new File(IContants.FILE_PATH).getParentFile().toPath());
        startMain();
        // The popup appears only after the version check answers, so the test waits until any
        // popup window exists before it reads the title.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).getLatestPopupWindow() != null;
            }
        });
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals("温馨提示", ((TextView) popup.getContentView().findViewById(R.id.dialog_common_title_tv)).getText().toString());

        // Confirming the prompt is what starts the download service.
        popup.getContentView().findViewById(R.id.dialog_common_certain_tv).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        while (!DownloadService.class.getName().equals(service.getComponent().getClassName())) {   // 先是绑定的三个服务
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals("http://127.0.0.1:8278/bysk_jima_1.0.1.apk", service.getStringExtra("downloadUrl"));
        // Only the end of apkName is checked, because the full value is joined to FILE_PATH below
        // to find the saved file.
        String apkName = service.getStringExtra("apkName");
        assertTrue(apkName, apkName.endsWith("bysk_jima_1.0.1.apk"));

        // 下载: 主线程逐个执行回调, 下载中看得到进度通知, 最后安装界面打开
        Robolectric.buildIntentService(DownloadService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Starts at -1, so a failure message can tell a run that never showed a notification from
        // one stuck at 0.
        int progress = -1;
        Intent install = null;
        long end = System.currentTimeMillis() + 10000;
        // Runs queued main-thread work one task at a time and reads the notifications after each
        // task, so intermediate progress values are seen. When the queue is idle, it sleeps 5 ms
        // to let the download thread post more. After 10 s it fails and reports the highest
        // progress and the latest toast.
        while (install == null) {
            if (System.currentTimeMillis() > end) {
                fail("等待超时, 进度 " + progress + ", " + ShadowToast.getTextOfLatestToast());
            }
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // Every notification must be the downloading one with a maximum of 100. progress keeps
            // the highest value seen, so updates of 10, 60 and 100 leave 100.
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                assertEquals("正在下载", n.extras.getString(Notification.EXTRA_TITLE));
                assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                progress = Math.max(progress, n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
            install = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(100, progress);

        File apk = new File(IContants.FILE_PATH + "/" + apkName);
        FileInputStream in = new FileInputStream(apk);
        // An APK is a zip archive, whose data begins with the 'P' of the PK signature.
        assertEquals('P', in.read());   // zip
        in.close();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install data must be a content URI from the app's file provider, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.galravio.bysk_jima.fileProvider", install.getData().getAuthority());
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith("/bysk_jima_1.0.1.apk"));
        // Compares available() on the stream opened from the URI with the file length, which ties
        // the URI to the downloaded file.
        assertEquals(apk.length(), app.getContentResolver().openInputStream(install.getData()).available());
    }

    @Test
    public void sameVersionShowsNoPopup() {
        server.setVersion("1.0.0");
        try {
            startMain();
            final long end = System.currentTimeMillis() + 2000;   // 新版本时弹窗在几十毫秒内出现
            // Absence can't be waited for, so the condition only lets 2 s pass before the check
            // that no popup was shown.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return System.currentTimeMillis() >= end;
                }
            });
            assertNull(shadowOf(app).getLatestPopupWindow());
        } finally {
            server.setVersion("1.0.1");
        }
    }
}
