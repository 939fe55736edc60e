/*
 * Prepares the builder for an ongoing notification. On Android O and later it first makes sure the
 * notification channel exists. It then adds a tap action that restarts the app's launch activity
 * in a fresh task, and sets fixed text, title and icon.
 */
package com.solmenix.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class SirlNotificationBuilder {

    private SirlNotificationBuilder() {
    }

    /**
     * Builds the ongoing notification, creating its channel first where needed.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public static NotificationCompat.Builder get(Context context) {
        final NotificationCompat.Builder builder;

        // Channels exist only from Android O on; older releases use the channel-less constructor,
        // which is deprecated, hence the suppression above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The lookup means only the first call creates the channel, and later calls reuse it.
            if (notificationManager != null && notificationManager.getNotificationChannel("com.solmenix.core.SirlPipsService.CHANNEL_ID_FOREGROUND") == null) {
                NotificationChannel mChannel = new NotificationChannel("com.solmenix.core.SirlPipsService.CHANNEL_ID_FOREGROUND", name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Test Description");
                notificationManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(context, "com.solmenix.core.SirlPipsService.CHANNEL_ID_FOREGROUND");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // This is null when the package has no launch activity, and then the notification gets no
        // tap action.
        final Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (notificationIntent != null) {
            // makeRestartActivityTask together with FLAG_ACTIVITY_CLEAR_TASK replaces any existing
            // task, so a tap always starts the app from its launch activity.
            final Intent intent = Intent.makeRestartActivityTask(notificationIntent.getComponent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }

        builder.setOngoing(true)
                .setContentText("Welcome to a SIRL enabled location!")
                .setContentTitle("SIRL")
                .setShowWhen(false)
                .setSmallIcon(android.R.drawable.ic_search_category_default);

        // The builder is returned unbuilt, so the caller can still change it before calling build.
        return builder;
    }
}
