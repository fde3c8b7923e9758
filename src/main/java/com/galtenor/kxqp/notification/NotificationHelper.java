package com.galtenor.kxqp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class NotificationHelper {

    /**
     * Never returns null; on any failure a bare Notification is returned.
     */
    public static Notification createNotification(Context context) {
        Notification notify = null;
        try {
            // build a minimal-priority notification, using a channel on Android O and above
            Resources rsc = context.getResources();
            // getIdentifier returns 0 for a missing resource. getString(0) then throws, which
            // falls through to the fallback below.
            int iconRsc = rsc.getIdentifier("icon", "drawable", context.getPackageName());
            // Channels are used only when both the target SDK and the device are O or newer.
            if (context.getApplicationInfo()
                    .targetSdkVersion >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int appNameRsc = rsc.getIdentifier("app_name", "string", context.getPackageName());
                int noteBgRsc = rsc.getIdentifier("note_background_running", "string", context.getPackageName());
                int appRunningRsc = rsc.getIdentifier("app_running", "string", context.getPackageName());
                String channelId = "Service";
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating channel "Service" again on later calls is allowed; an existing channel
                // keeps its user-set importance.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getResources().getString(appNameRsc), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                // The app_running format string receives the app name as its argument.
                String contentText = String.format(context.getString(appRunningRsc), context.getString(appNameRsc));
                notify = new Notification.Builder(context, channelId).setSubText(contentText)
                        .setContentText(context.getString(noteBgRsc))
                        .setSmallIcon(iconRsc)
                        .build();
            } else {
                notify = new Notification.Builder(context)
                        .setSmallIcon(iconRsc)
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the caller always gets an object.
            if (notify == null) {
                notify = new Notification();
            }
            try {
                // The priority field exists only from API 16; its own try keeps a failure here
                // from escaping.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notify.priority = Notification.PRIORITY_MIN;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notify;
    }
}
