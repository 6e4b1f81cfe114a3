/*
 * Posts one high-priority debug notification with the given text, creating its notification
 * channel on first use on Android 8.0 and later.
 */
package com.norteto.dask.callmanager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Debug helper to show high-priority trace notifications.
 * Notifications are posted on the given Context's notification manager.
 */
public class DebugNotify {
    private static final String CHANNEL_DEBUG = "debug_trace_channel";
    /**
     * Every call posts under this fixed ID, so each new trace replaces the previous one instead of
     * adding another notification.
     */
    private static final int NOTIF_ID = 9911;

    public static void show(Context ctx, String text) {
        // Any exception while building or posting is swallowed, so a failed trace is silent to the
        // caller.
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;
            // Channels exist only from API 26; on older versions the builder's channel ID is
            // ignored and setPriority governs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = nm.getNotificationChannel(CHANNEL_DEBUG);
                // The channel is created only when absent, so its name and importance are set once
                // by the first call.
                if (ch == null) {
                    ch = new NotificationChannel(CHANNEL_DEBUG, "CallManager Debug Trace", NotificationManager.IMPORTANCE_HIGH);
                    nm.createNotificationChannel(ch);
                }
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_DEBUG)
                    .setContentTitle("CallManager Debug")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignored) {
        }
    }
}
