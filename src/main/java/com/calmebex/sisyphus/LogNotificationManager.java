/*
 * A notifier that only writes status text and clear events to the log, and reports every update as
 * done.
 */
package com.calmebex.sisyphus;

import android.util.Log;

final class LogNotificationManager implements DownloadNotifier {
    private static final String TAG = "LogNotificationManagerWrapper";

    @Override
    public boolean updateNotification(ProgressTracker status) {
        Log.d(TAG, "notify: " + status.getStatusText());
        return true;
    }

    @Override
    public void clearNotification() {
        Log.d(TAG, "clear");
    }
}
