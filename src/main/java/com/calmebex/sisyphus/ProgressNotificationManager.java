package com.calmebex.sisyphus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Shows batch progress in one notification and throttles updates to minIntervalMs.
 */
final class ProgressNotificationManager implements DownloadNotifier {
    private static final String CHANNEL_ID = "NotificationManage";

    private final NotificationCompat.Builder builder;
    private final long minIntervalMs;
    private final NotificationSettings settings;
    private final NotificationManagerCompat notificationManager;
    /**
     * A fixed id, so each update replaces the same notification and clearNotification removes it.
     */
    private int notificationId = 0;
    /**
     * Starts at construction time, so even the first update waits minIntervalMs.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    public ProgressNotificationManager(Context context, NotificationSettings settings, long minIntervalMs) {
        this.settings = settings;
        this.minIntervalMs = minIntervalMs;

        this.notificationManager = NotificationManagerCompat.from(context);
        PendingIntent launchActivityPendingIntent = buildActivityPendingIntent(context, settings.getActivityClassName());
        // The request code is activeDownloadCount as read at construction. The action string is
        // reused below as the button label.
        PendingIntent stopUpdateIntent = buildServicePendingIntent(context,
                BackgroundDownloaderService.stopAction, BackgroundDownloaderService.activeDownloadCount);

        // The "default" channel passed here is replaced by setChannelId below.
        this.builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(settings.getSmallIconRes())
                .setLargeIcon(settings.getLargeIcon())
                .setContentTitle(settings.getTitle())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(launchActivityPendingIntent)
                .setShowWhen(false)
                .setChannelId(CHANNEL_ID)
                .addAction(android.R.drawable.ic_media_pause,
                        BackgroundDownloaderService.stopAction, stopUpdateIntent);

        // On API 26 and later, notifications go only to a channel that exists, so it is created
        // here.
        createNotificationChannel(context);
    }

    private PendingIntent buildServicePendingIntent(Context context, String action, int requestCode) {
        Intent stopIntent = new Intent(context, BackgroundDownloaderService.class);
        stopIntent.setAction(action);
        return PendingIntent.getService(context, requestCode, stopIntent, getPendingIntentFlags());
    }

    private boolean shouldUpdate() {
        long now = System.currentTimeMillis();
        // Example: with minIntervalMs 1000, an update 600 ms after the last one is skipped.
        if (now - lastUpdateTime < minIntervalMs) {
            return false;
        }

        // The clock only moves when an update is actually shown.
        lastUpdateTime = now;
        return true;
    }

    /**
     * For SDK version >= 31 (Android 12) PendingIntent must specify mutability.
     *
     * @return The pending intent flags for the running SDK version.
     */
    private static int getPendingIntentFlags() {
        int flags;
        // On API 31 and later a PendingIntent must declare mutability. FLAG_UPDATE_CURRENT keeps
        // each intent usable for every tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return flags;
    }

    /**
     * @param activityClassName Fully qualified class name of the activity to launch.
     * @return return pending intent with launch flags.
     */
    private PendingIntent buildActivityPendingIntent(Context context, String activityClassName) {
        Class<?> activityClass;
        try {
            activityClass = Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            Log.e(CHANNEL_ID, "Invalid activity to lunch from notification");
            e.printStackTrace();
            // A null content intent means tapping the notification opens nothing.
            return null;
        }

        Intent launchIntent = new Intent(context, activityClass);
        launchIntent.setAction(Intent.ACTION_MAIN);

        // Creates an Intent for the Activity
        return PendingIntent.getActivity(context, 0, launchIntent, getPendingIntentFlags());
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // The user-visible name of the channel.
        String channelName = context.getResources().getString(R.string.notification_channel_name_text);
        NotificationManager systemNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setVibrationPattern(new long[]{0L});
        channel.enableVibration(true);
        systemNotificationManager.createNotificationChannel(channel);
    }

    @Override
    public synchronized boolean updateNotification(ProgressTracker status) {
        // A skipped call changes nothing. The finished state is never skipped, or the finish text
        // could be lost for good. Pool threads call this at once, so one update runs at a time and
        // an older progress text cannot replace the finish text.
        if (!status.isFinished() && !shouldUpdate()) {
            return false;
        }

        builder.setContentText(status.getStatusText());

        if (status.isFinished()) {//no progress bar, no cancel button
            builder.setProgress(0, 0, false);
            // mActions is the builder's action list. Clearing it removes the stop button for every
            // later update from this builder.
            builder.mActions.clear();
            builder.setSmallIcon(settings.getDoneIconRes());
        } else {
            // The percent is truncated, so 42.9 shows as 42.
            builder.setProgress(100,(int)status.getPercent(),false);
        }
        // Issue the notification.
        notificationManager.notify(notificationId, builder.build());
        return true;
    }

    @Override
    public void clearNotification() {
        notificationManager.cancel(notificationId);
    }
}
