/*
 * Posts and removes progress notifications through a NotificationManager that is fetched once from
 * the application instance and then cached. showNotification gets a builder from
 * getNotificationBuilder, which registers the given channel id first. It then adds a determinate
 * progress bar and posts under manageId, so repeated calls with the same id update one
 * notification. cancleNotification removes it by that id.
 */
package com.galravio.bysk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk.R;
import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 描述：显示通知的工具类
 */

public class DownloadNotification {
    private static NotificationManager manager;

    //创建管理器，避免重复创建
    private static NotificationManager getManager() {
        // The manager is looked up only on first use and reused by all later calls.
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    //创建通知
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(final String title, final String content, String channelId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is registered on every build, with the package name as its visible name.
            NotificationChannel channel = new NotificationChannel(channelId,
                    BoCloudVideoApp.getInstance().getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            //canBypassDnd返回此渠道是否能打破免打扰模式
            channel.canBypassDnd();
            //打开指示灯
            channel.enableLights(true);
            //设置锁屏可见性
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            //设置指示灯颜色
            channel.setLightColor(Color.RED);
            channel.canShowBadge();
            //设置震动
            channel.enableVibration(true);
            // A null sound keeps the channel silent, while vibration and lights stay enabled.
            channel.setSound(null, null);
            //获取此渠道所属的渠道组
            channel.getGroup();
            //设置此渠道可以打破免打扰模式
            channel.setBypassDnd(true);
            //设置震动模式
            channel.setVibrationPattern(new long[]{100, 100, 200});
            //将该渠道添加进通知管理器
            getManager().createNotificationChannel(channel);
        }
        // Auto-cancel dismisses the notification when the user taps it.
        return new Notification.Builder(BoCloudVideoApp.getInstance())
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentTitle(title)
                .setContentText(content)
                //设置显示在状态栏的小图标
                .setSmallIcon(R.mipmap.ic_launcher_hxbd);
    }

    //显示带进度的通知
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String title, String content, int manageId, String channelId, int progress, int maxProgress) {
        Notification.Builder builder = getNotificationBuilder(title, content, channelId);
        // Only the first post under an id alerts; later progress updates replace it quietly.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(8);
        // Draws a determinate bar, e.g. progress 30 with maxProgress 100 shows 30% filled.
        builder.setProgress(maxProgress, progress, false);
        builder.setWhen(System.currentTimeMillis());
        // Posting under an existing manageId replaces that notification rather than adding
        // another.
        getManager().notify(manageId, builder.build());
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int manageId) {
        // Removes whatever showNotification posted under manageId.
        getManager().cancel(manageId);
    }
}
