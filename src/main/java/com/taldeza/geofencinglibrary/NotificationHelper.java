package com.taldeza.geofencinglibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts the high-priority notification for an entered geofence. Tapping it opens the Unity
 * activity through GeofenceLibrary.getPendingIntentUnity().
 */
public class NotificationHelper extends ContextWrapper
{
    private static final String CHANNEL_ID   = "geofence_channel";
    private static final String CHANNEL_NAME = "Geofences";

    /**
     * Each notification gets its own id, so fences entered together each show one.
     */
    private static int notificationId = 0;

    private final NotificationManager notificationManager;

    public NotificationHelper(Context base)
    {
        super(base);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26; below that the priority set on the notification applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void sendHighPriorityNotification(String title, String body)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(GeofenceLibrary.getPendingIntentUnity())
                .setAutoCancel(true);

        notificationManager.notify(++notificationId, builder.build());
    }
}
