/*
 * Posts and removes progress notifications through a NotificationManager that is fetched lazily
 * from the application instance. showNotification gets a builder from getNotificationBuilder,
 * which first registers the channel and then returns a builder bound to that channel id. It adds a
 * determinate progress bar and posts the notification under manageId. Posting again with the same
 * id replaces the earlier notification, and cancleNotification removes it.
 */
package com.galravio.bysk_weimai.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_weimai.R;
import com.galravio.bysk_weimai.app.BoCloudVideoApp;

public class DownloadNotification {
    private static NotificationManager manager;

    /**
     * The system NotificationManager is cached in a static field on first use, and later calls
     * reuse it.
     */
    private static NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(String title, String content, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered on every call, before the builder that names its id is
            // made. The channel is named after the package name.
            NotificationChannel channel = new NotificationChannel(channelId, BoCloudVideoApp.getInstance().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            //是否绕过请勿打扰模式
            channel.canBypassDnd();
            //闪光
            channel.enableLights(true);
            // 锁屏不显示通知
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // 指定闪光是的灯光颜色
            channel.setLightColor(Color.RED);
            // 是否在桌面icon右上角展示小红点
            channel.canShowBadge();
            // 是否支持震动
            channel.enableVibration(true);
            // 不播放提示音
            channel.setSound(null, null);
            // 获取通知渠道所属分组
            channel.getGroup();
            // 是否允许绕过请勿打扰模式
            channel.setBypassDnd(true);
            // 设置震动模式
            channel.setVibrationPattern(new long[]{100, 100, 200});
            // 创建通知渠道
            getManager().createNotificationChannel(channel);


        }
        Notification.Builder builder = new Notification.Builder(BoCloudVideoApp.getInstance()).setAutoCancel(true)
                .setChannelId(channelId).setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_hxbd);
        return builder;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String title, String content, int manageId, String channelId, int progress, int maxProgress) {
        Notification.Builder builder = getNotificationBuilder(title, content, channelId);
        // Only the first post for this id alerts; later progress updates change the bar silently.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(8);
        // Sets a determinate bar showing progress out of maxProgress, so 30 of 100 fills it 30%.
        builder.setProgress(maxProgress, progress, false);
        builder.setWhen(System.currentTimeMillis());
        getManager().notify(manageId, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int manageId){
        // Removes the notification that was posted under the same manageId.
        getManager().cancel(manageId);
    }
}
