/*
 * Posts and clears download progress notifications on Android 8.0 and later. Each showNotification
 * call registers the channel under the given id and builds a notification with the caller's title
 * and text and a determinate progress bar. It posts that notification under manageId, so posting
 * again with the same id updates it in place, and cancleNotification removes it. The
 * NotificationManager is fetched once from the application instance and then cached.
 */
package com.galravio.bysk_yueshan.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_yueshan.R;
import com.galravio.bysk_yueshan.app.BoCloudVideoApp;

public class DownloadNotification {

    /**
     * Filled on first use by getManager and reused by every later call.
     */
    private static NotificationManager manager;

    private static NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(String title, String content, String chanelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is registered on every call, with the app's package name as its visible
            // name. Android keeps the settings from the first creation of a channel id, so
            // changing the settings below affects only ids not yet created.
            NotificationChannel channel = new NotificationChannel(chanelId, BoCloudVideoApp.getInstance().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            channel.canBypassDnd();//可否绕过，请勿打扰模式
            channel.enableLights(true);//闪光
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//为保护隐私系统会屏蔽锁定屏幕信息 代表完全透明
            channel.setLightColor(Color.RED);//指定闪光是的灯光颜色
            channel.canShowBadge();//桌面lanucher 消息角标
            channel.enableVibration(true);//震动
            // The channel has no sound, so progress updates can vibrate and flash the light but
            // stay silent.
            channel.setSound(null, null);//震动，但不发出声音
            channel.getGroup();//获取通知渠道组
            channel.setBypassDnd(true);//设置可以绕过 请勿打扰模式
            channel.setVibrationPattern(new long[]{100, 100, 200});//设置震动模式
            getManager().createNotificationChannel(channel);
        }
        return new Notification.Builder(BoCloudVideoApp.getInstance())
                .setAutoCancel(true)
                .setChannelId(chanelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_hxbd);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String title, String content, int manageId, String channelId, int progress, int maxprogress) {
        Notification.Builder builder = getNotificationBuilder(title, content, channelId);
        builder.setOnlyAlertOnce(true);//仅仅在通知第一次加入时通知，避免后面自动更新的进度通知下也会有声音提示
        builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
        // This is a determinate bar, progress out of maxprogress: for example, 30 of 100 fills
        // 30%.
        builder.setProgress(maxprogress, progress, false);
        builder.setWhen(System.currentTimeMillis());
        // Posting under an existing manageId replaces that notification rather than adding a
        // second one.
        getManager().notify(manageId, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int manageId) {
        getManager().cancel(manageId);
    }
}
