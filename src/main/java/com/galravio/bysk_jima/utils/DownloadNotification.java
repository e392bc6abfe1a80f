/*
 * Posts and cancels progress notifications through the system NotificationManager, using the
 * application instance as context. showNotification registers a channel, builds a notification
 * with a determinate progress bar and posts it under manageId. Posting again with the same id
 * updates that notification in place, and cancleNotification removes it. The manager is looked up
 * once and cached in a static field.
 */
package com.galravio.bysk_jima.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.app.BoCloudVideoApp;

/**
 * 通知工具
 */
public class DownloadNotification {

    /**
     * Filled on first use by getManager() and shared by every method here.
     */
    private static NotificationManager manager = null;

    /**
     * 获得系统通知管理器实例
     */
    private static NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * 获得通知构建实例
     * @param title     标题
     * @param content   内容
     * @param channelId 渠道id
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(String title, String content, String channelId) {

        // The channel is registered before each build, so it exists for channelId even on first
        // use; its user-visible name is the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, BoCloudVideoApp.getInstance().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            channel.canBypassDnd();//可否绕过，免打扰模式
            channel.enableLights(true);//闪光
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setLightColor(Color.RED);
            channel.canShowBadge();
            channel.enableVibration(true);
            // No sound is set on the channel, while lights and the vibration pattern are enabled.
            channel.setSound(null, null);
            channel.getGroup();
            channel.setBypassDnd(true);
            channel.setVibrationPattern(new long[]{100L, 100L, 200L});
            getManager().createNotificationChannel(channel);
        }

        return new Notification.Builder(BoCloudVideoApp.getInstance())
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_hxbd);
    }

    /**
     * 推送通知
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String title, String content, int manageId, String channelId, int progress, int maxprogress) {

        Notification.Builder builder = getNotificationBuilder(title, content, channelId);
        // With the same manageId, this lets repeated progress updates replace the notification
        // without alerting the user each time.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(8);
        // A determinate bar: setProgress takes the maximum first, then the current value, e.g.
        // (100, 40) shows 40%.
        builder.setProgress(maxprogress, progress, false);
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        getManager().notify(manageId, notification);

    }

    /**
     * 取消通知
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int manageId) {
        // Removes the notification that showNotification posted under the same id.
        getManager().cancel(manageId);
    }
}
