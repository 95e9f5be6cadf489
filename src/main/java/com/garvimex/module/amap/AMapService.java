/*
 * Shows an ongoing notification for as long as this foreground service runs, built from the start
 * intent's extras; it binds to nothing and leaves the foreground, removing the notification, when
 * destroyed.
 */
package com.garvimex.module.amap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * 前台服务: 用 AMapModule 传入的 smallIcon, contentTitle, contentText 显示常驻通知, 直到被停止.
 */
public class AMapService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "amap_foreground";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extras, falls back to an empty bundle, so the reads below
        // yield null strings and a zero icon id instead of throwing.
        Bundle b = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String title = b.getString("contentTitle");
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android 8 a notification needs a channel; creating one that already exists only
            // updates it, and its visible name is the title when one was passed.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    title != null ? title : CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(b.getInt("smallIcon"))
                .setContentTitle(title)
                .setContentText(b.getString("contentText"))
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
        // 被系统杀掉后重启时重新带上同样的参数.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
