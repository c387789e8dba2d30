/*
 * Turns each incoming Firebase message into a notification that has only a small system icon and
 * is posted on a single app channel. The contents of the received message are not read.
 */
package com.belsatec.holiscope;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class HoliscopeMessagingService extends FirebaseMessagingService {

    private static final String HOLI_CHANNEL_ID = "com.belsatec.holiscope";
    private static final String HOLI_CHANNEL_NAME = "Holiscope";

    NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Channels exist and are required from Android 8.0. Creating one with an existing id keeps
        // the user-facing settings it already has, so repeating this on every message leaves the
        // first settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(HOLI_CHANNEL_ID,
                    HOLI_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The first value is the delay before vibrating starts, and the rest alternate between
            // on and off durations, all in milliseconds.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Android refuses to post a notification without a small icon.
        NotificationCompat.Builder notificationCompatBuilder =
                new NotificationCompat.Builder(this, HOLI_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_more);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Issue the notification.
        notificationManager.notify((int) (System.currentTimeMillis() / 1000),
                notificationCompatBuilder.build());
    }
}
