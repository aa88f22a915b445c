package com.lorrato.mgbottle.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorrato.mgbottle.R;

/**
 * Shows and cancels the app's notifications, on one channel for chat messages and notices (where
 * the API level has channels). Each one has a tag (e.g. a conversation ID), and a new one with
 * the same tag replaces the old one. Tapping one opens the app.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "messages";
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void notify(String tag, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, tag.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(tag, NOTIFICATION_ID, builder.build());
    }

    public void cancel(String tag) {
        manager.cancel(tag, NOTIFICATION_ID);
    }

    public void cancelAll() {
        manager.cancelAll();
    }
}
