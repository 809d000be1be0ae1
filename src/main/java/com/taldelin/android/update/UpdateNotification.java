/*
 * Drives a single update notification. One builder and one id are reused, so each call rewrites
 * the same notification, and settings from earlier calls, such as the text and the tap intent,
 * stay unless overwritten. The expected order is showUpdateAvailable, then updateProgress as the
 * download moves, then complete or failed.
 */
package com.taldelin.android.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.taldelin.android.sideload.R;

/**
 * The update's notification: an available update whose tap starts DownloadService, then the
 * download's progress or its failure.
 */
class UpdateNotification {
    private static final String CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 1;
    private final Context context;
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder builder;

    UpdateNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; on older versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.update_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download);
    }

    void showUpdateAvailable(String message, String apkUrl) {
        // The same intent UpdateDialog.startDownloadService starts.
        Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
        i.putExtra("url", apkUrl);
        // FLAG_UPDATE_CURRENT puts this url's extra into a pending intent already held for the
        // same service.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 and stops other apps from filling in the intent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setContentTitle(context.getString(R.string.update_notification_available))
                .setContentText(Html.fromHtml(message))
                .setContentIntent(PendingIntent.getService(context, 0, i, flags))
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void updateProgress(int percent) {
        // A maximum of 100 with determinate progress, so percent is expected from 0 to 100;
        // ongoing keeps the user from swiping it away.
        builder.setContentTitle(context.getString(R.string.update_notification_downloading))
                .setProgress(100, percent, false)
                .setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void failed() {
        // Progress 0 of 0 removes the bar, and the notification can be dismissed again.
        builder.setContentTitle(context.getString(R.string.update_notification_failed))
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    void complete() {
        // Removes the notification instead of showing a finished state.
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
