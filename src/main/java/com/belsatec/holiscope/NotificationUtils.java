/*
 * Wraps a Context to register one notification channel on Android O and later, and to build
 * notifications aimed at that channel. The constructor creates the channel, so the builders
 * returned by getAndroidChannelNotification refer to a registered channel id once an instance has
 * been constructed. The NotificationManager is fetched lazily and then cached.
 */
package com.belsatec.holiscope;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class NotificationUtils extends ContextWrapper {


    public static final String ANDROID_CHANNEL_ID = "com.belsatec.holiscope";
    public static final String ANDROID_CHANNEL_NAME = "Holiscope";

    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);

        // Channels exist only from API 26; on older versions construction does nothing extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels() {

        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        androidChannel.enableLights(true);             //设置通知出现时的闪灯（如果 android 设备支持的话）
        androidChannel.enableVibration(true);                //设置通知出现时的震动（如果 android 设备支持的话）
        androidChannel.setLightColor(Color.GREEN);           //设置通知显示的灯光（如果 android 设备支持的话）
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Creating a channel whose id already exists does not add a second one, so repeated
        // construction keeps a single channel.
        getManager().createNotificationChannel(androidChannel);
    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getAndroidChannelNotification(String title, String body) {
        // Auto-cancel removes the notification when the user taps it.
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }


}
