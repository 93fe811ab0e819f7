/*
 * Builds the two notifications used by the check-in sync, both on one channel id and titled with
 * the string given at construction. One is a running upload notice with an indeterminate progress
 * bar that cannot be swiped away, and the other is a dismissable finished notice. The
 * NotificationManager is fetched once in the constructor and handed out, so a caller can post both
 * builders under one id and have the finished notice replace the running one.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.helper.NotificationBuilderHelper;

public class OffineSyncNotificationHelper {

    /**
     * Every builder, and the manager, is obtained through NotificationBuilderHelper with this same
     * channel id.
     */
    private static final String CHANNEL_ID = "OFFLINE_SYNC_CHANNEL";
    private final String notificationTitle;
    private Context context;
    private NotificationManager notificationManager;

    public OffineSyncNotificationHelper(String title, Context context) {
        this.notificationTitle = title;
        this.context = context;
        notificationManager = new NotificationBuilderHelper(CHANNEL_ID).getNotificationManager(context);
    }

    /**
     * Ongoing with auto-cancel off keeps the notice in place during the upload. Only-alert-once
     * stops a repost under the same id from sounding or vibrating again. setProgress(0, 0, true)
     * shows an indeterminate bar because no total is tracked.
     */
    public NotificationCompat.Builder getNotificationBuilderUpload() {
        return new NotificationBuilderHelper(CHANNEL_ID).builder(context.getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(notificationTitle)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVibrate(new long[] {100, 100, 300})
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setProgress(0, 0, true);
    }

    /**
     * Not ongoing, and setProgress(0, 0, false) removes the bar. Only-alert-once is not set, so
     * posting this notice alerts with the default sound and the same vibration pattern.
     */
    public NotificationCompat.Builder getNotificationBuilderUploadDone() {
        return new NotificationBuilderHelper(CHANNEL_ID).builder(context.getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(notificationTitle)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setVibrate(new long[] {100, 100, 300})
                .setOngoing(false)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setProgress(0, 0, false);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
