package com.calmebex.sisyphus;

/**
 * Called from download threads with the shared tracker of a batch.
 */
interface DownloadNotifier {
    /**
     * Setup notification, update notification title, icon, and progress.
     * @param status progress to show.
     * @return true if notification updated, false if no update occurs due to too frequency.
     */
    boolean updateNotification(ProgressTracker status);

    /**
     * Removes whatever updateNotification has shown.
     */
    void clearNotification();
}
