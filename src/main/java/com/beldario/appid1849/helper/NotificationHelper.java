/*
 * Posts notifications whose tap opens the caller's intent, after which they dismiss themselves.
 * getNotification registers the channel and builds the notification. createNotification wraps it
 * and posts it under an id taken from the channel id.
 */
package com.beldario.appid1849.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.beldario.appid1849.R;

/**
 * Builds notifications that open the given screen, on a channel created on first use.
 */
public class NotificationHelper {
    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shows the notification; one id per channel, so a newer one replaces the older. */
    public void createNotification(String title, String text, Intent intent, String channelId, String channelName, int importance) {
        // The id is channelId.hashCode(), so two different channel ids with the same hash code
        // would also replace each other's notification.
        manager.notify(channelId.hashCode(), getNotification(title, text, intent, channelId, channelName, importance));
    }

    public Notification getNotification(String title, String text, Intent intent, String channelId, String channelName, int importance) {
        // Runs on every build; an existing channel id is treated as an update, so repeated calls
        // create no duplicate channels.
        manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        // Request code 0 is used on every call, so with FLAG_UPDATE_CURRENT a later intent that
        // matches an earlier one in action, data and component puts its extras into the shared
        // pending intent. FLAG_IMMUTABLE stops whoever fires it from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once the user taps it.
        return new Notification.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
