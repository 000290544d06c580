/*
 * Builds the ongoing notification shown by a running service: it posts on the service channel with
 * the fixed title and app icon, and tapping it opens LoginActivity.
 */
package com.zallemex.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zallemex.android.R;
import com.zallemex.android.activities.LoginActivity;
import com.zallemex.android.utils.Constants;

public class NotifManager {

    /**
     * Private constructor, so only the static builder is used.
     */
    private NotifManager() {
    }

    public static Notification getServiceNotification(Context context) {
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call
        // instead of creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context,
                Constants.SERVICE_NOTIFICATION_CHANNEL)
                .setContentTitle(Constants.SERVICE_NOTIFICATION_TITLE)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.zallemex_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        // Priority applies before Android O; from O the channel's importance decides how the
        // notification is shown.
        notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return notifBuilder.build();
    }
}
