/*
 * Posts and removes progress notifications through one NotificationManager, fetched lazily from
 * the application instance. showNotification first registers a notification channel under the
 * given ID. It then builds an auto-cancelling notification with a title, text, the launcher icon
 * and a determinate progress bar, and posts it under manageID. Calling it again with the same
 * manageID replaces the shown notification, so repeated calls can update progress.
 * cancleNotification removes the notification by that same ID.
 */
package com.galravio.bysk_kgsk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_kgsk.R;
import com.galravio.bysk_kgsk.app.BoCloudVideoApp;

public class DownloadNotification {

    private static NotificationManager manager;

    /**
     * Cached after the first call. Every method here goes through this accessor rather than
     * reading the field directly.
     */
    private static NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(String tittle, String content, String channelID) {
        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //8.0 中 添加 通知三要素  channel
            // The channel is registered again on every call. Android keeps most settings of an
            // existing channel ID, so the options below take effect only when the channel is first
            // created.
            NotificationChannel channel = new NotificationChannel(channelID, BoCloudVideoApp.getInstance().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            channel.canBypassDnd();//可否绕过，请勿打扰模式
            channel.enableLights(true);//闪光
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知
            channel.setLightColor(Color.RED);//指定闪光是的灯光颜色
            channel.canShowBadge();//桌面launcher消息角标
            channel.enableVibration(true);//是否允许震动
            // A null sound makes the channel silent even though lights and vibration are enabled.
            channel.setSound(null, null);
            channel.getGroup();//获取通知渠道组
            channel.setBypassDnd(true);//设置是否应绕过请勿打扰模式
            channel.setVibrationPattern(new long[]{100, 100, 200});//震动的模式
            getManager().createNotificationChannel(channel);


        }


        // setChannelId ties the notification to the channel registered above; on Android 8.0 and
        // later a notification without a valid channel is not shown.
        builder = new Notification.Builder(BoCloudVideoApp.getInstance())
                .setAutoCancel(true)
                .setChannelId(channelID)
                .setContentTitle(tittle)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_hxbd);


        return builder;
    }

    /**
     * 创建显示通知
     *
     * @param tittle
     * @param content
     * @param manageID
     * @param channelID
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String tittle, String content, int manageID, String channelID, int progress, int maxProgress) {
        Notification.Builder builder = getNotificationBuilder(tittle, content, channelID);
        // Because of only-alert-once, progress updates reposted under the same manageID do not
        // sound, vibrate or flash again.
        builder.setOnlyAlertOnce(true);   //只响一次
        builder.setDefaults(8);
        // setProgress takes the maximum first. The false argument makes the bar determinate, so 30
        // of 100 shows the bar 30 percent full.
        builder.setProgress(maxProgress, progress, false);
        builder.setWhen(System.currentTimeMillis());
        // Calling notify with an existing manageID replaces that notification instead of adding a
        // second one.
        getManager().notify(manageID, builder.build());
    }

    /**
     * 关闭通知
     * @param manageID
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int manageID) {
        // Removes whatever notification is posted under manageID; this works for any ID previously
        // passed to showNotification.
        getManager().cancel(manageID);
    }


}
