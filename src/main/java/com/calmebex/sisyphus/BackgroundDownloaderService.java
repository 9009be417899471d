/*
 * Android service whose local binder runs at most one download executor at a time, as long as
 * stopDownload is called between starts. A bound client calls startDownload, which picks a
 * notifier, starts the requests on a new DownloadExecutor and returns that executor as the
 * client's CompletionListener. stopDownload stops and forgets the executor. A start intent
 * carrying the stop action from a notification is routed into the same stopDownload path.
 */
package com.calmebex.sisyphus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public final class BackgroundDownloaderService extends Service {
    private static final String logTag = "BGDownloaderService";
    public static int activeDownloadCount;
    public static String stopAction = "Stop";

    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String notificationAction = intent.getAction();
        if (stopAction.equals(notificationAction)) {
            Log.d(logTag, "stop from notification");
            binder.stopDownload(StopReason.USER_STOP_FROM_NOTIFICATION);
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    public enum StopReason {USER_STOP_FROM_NOTIFICATION, FRAGMENT_DESTROYED, INSUFFICIENT_STORAGE}

    public class LocalBinder extends Binder {
        private DownloadExecutor downloader;

        public CompletionListener startDownload(
                final DownloadRequest[] toDownload,
                final ProgressCallback progressCallback,
                final NotificationSettings notificationSettings) {
            // Only checked with assertions on; stopDownload clears this field so a later start
            // passes.
            assert downloader == null;
            // With no notification settings, progress is only logged instead of shown as a
            // notification.
            DownloadNotifier notifier = notificationSettings == null
                    ? new LogNotificationManager()
                    : new ProgressNotificationManager(BackgroundDownloaderService.this, notificationSettings, 250L);
            downloader = new DownloadExecutor(BackgroundDownloaderService.this, notifier);
            downloader.startDownloads(getResources(), toDownload, progressCallback);
            return downloader;
        }

        public void stopDownload(final StopReason reason) {
            // Null check makes a stop before any start, or a second stop, do nothing.
            if (downloader != null) {
                downloader.stopDownloads(reason);
                downloader = null;
            }
        }
    }
}
