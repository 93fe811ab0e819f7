/*
 * Wraps one notification channel id. On Android 8.0 and later, getNotificationManager registers a
 * channel with high importance under that id, and builder creates NotificationCompat builders
 * bound to the same id. The channel must be registered before a notification built this way is
 * posted on those versions.
 */
package com.dalmeria.inevent.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.R;

public class NotificationBuilderHelper {

    /**
     * Used both to create the channel and to tag each builder, so the two always match.
     */
    private String channelId;

    public NotificationBuilderHelper(String channelId) {
        this.channelId = channelId;
    }

    public NotificationManager getNotificationManager(Context context) {
        return getNotificationManager(context, false);
    }

    /**
     * Creates or re-registers the channel on every call. Android ignores changes to importance,
     * lights and vibration for a channel id that already exists, so the flag takes effect only
     * when the channel is first created.
     */
    public NotificationManager getNotificationManager(Context context, boolean disableHighPriorityChannel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription(description);

                if (!disableHighPriorityChannel) {
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.enableVibration(true);
                    // Durations in milliseconds that alternate wait and vibrate, starting with a
                    // 100 ms wait.
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                }

                // Any exception while creating the channel is swallowed, and the manager is
                // returned either way.
                notificationManager.createNotificationChannel(mChannel);
            } catch (Exception ex) {

            }
        }

        return notificationManager;
    }

    public NotificationCompat.Builder builder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // The constructor already received channelId; this sets it again on the builder on
                // Android 8.0 and later.
                builder.setChannelId(channelId);
            } catch (Exception ex) {

            }
        }

        return builder;
    }
}
