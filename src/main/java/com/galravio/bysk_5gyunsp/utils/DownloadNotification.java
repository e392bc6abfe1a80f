/*
 * Shows and removes download-progress notifications through one lazily created NotificationManager
 * taken from the application instance. showNotification builds a new Notification.Builder on each
 * call, which also registers the channel for channelId, and then posts it under manageId. Posting
 * again with the same manageId replaces the earlier notification, so repeated calls update one
 * progress bar. cancleNotification removes it by the same id.
 */
package com.galravio.bysk_5gyunsp.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.galravio.bysk_5gyunsp.R;
import com.galravio.bysk_5gyunsp.app.BoCloudVideoApp;

public class DownloadNotification {

    private static  NotificationManager manager;

    /**
     * The manager is fetched on first use and reused by every later call.
     */
    private static NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
            return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Builder getNotificationBuilder(String title,String content,String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = channelId;
            CharSequence name = BoCloudVideoApp.getInstance().getPackageName();
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is registered on every call. For an id the device already has, the
            // system keeps the sound, vibration and lock-screen settings it holds, so changing
            // them here does not affect a channel that was already created.
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.canBypassDnd();//可否绕过，请勿打扰模式
            mChannel.enableLights(true);//闪光
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏不显示通知
            mChannel.setLightColor(Color.RED);//指定闪光是的灯光颜色
            mChannel.canShowBadge();//桌面圆点
            mChannel.enableVibration(true);//是否允许震动
            mChannel.setSound(null,null);//不设置通知铃声
            mChannel.getGroup();//所属群组？
            mChannel.setBypassDnd(true);//绕过请勿打扰模式
            mChannel.setVibrationPattern(new long[]{100, 100, 200});//震动的模式
            getManager().createNotificationChannel(mChannel);
        }
        return new Notification.Builder(BoCloudVideoApp.getInstance())
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_hxbd);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showNotification(String title, String content, int manageId, String channelId, int progress, int maxProgress) {
        Notification.Builder builder = getNotificationBuilder(title, content, channelId);
        // Only the first post under manageId alerts; later progress updates change the bar
        // silently.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(Notification.FLAG_ONLY_ALERT_ONCE);
        // This is a determinate bar: progress 30 with maxProgress 100 fills 30 percent.
        builder.setProgress(maxProgress, progress, false);
        builder.setWhen(System.currentTimeMillis());
        getManager().notify(manageId, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void cancleNotification(int manageId) {
        getManager().cancel(manageId);
    }

}
