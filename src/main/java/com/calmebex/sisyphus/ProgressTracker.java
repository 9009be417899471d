/*
 * Tracks combined progress of a batch of downloads against the sum of their declared sizes, and
 * builds the notification text with a speed taken over the last 10 seconds. Download threads add
 * byte deltas through addProgress while notifiers read the percent and the text.
 */
package com.calmebex.sisyphus;

import android.content.res.Resources;

import java.util.Locale;

final class ProgressTracker {
    private final SpeedCalculator speedCalculator = new SpeedCalculator(10);
    private final String progressText;
    private final String finishText;
    private final Locale locale;
    private final long totalBytes;

    /**
     * Several pool threads add to it, so additions are synchronized and reads see the latest sum.
     */
    private volatile long downloadedBytes;

    public ProgressTracker(Resources resources, DownloadRequest[] requests) {
        progressText = resources.getString(R.string.notification_progress_text);
        finishText = resources.getString(R.string.notification_finish_text);
        locale = resources.getConfiguration().locale;

        // Sizes are int but are summed into a long, so a batch may total more than 2 GB.
        long totalExpectedBytes = 0;
        for (DownloadRequest request : requests) {
            totalExpectedBytes += request.getSize();
        }

        this.totalBytes = totalExpectedBytes;
    }

    private double getSpeedMBps() {
        return speedCalculator.getSpeed() / 1024 / 1024;
    }

    private double getRemainingMB() {
        return (totalBytes - downloadedBytes) / 1024.0 / 1024.0;
    }

    public synchronized void addProgress(int addedBytes) {
        // Zero and negative deltas are ignored, so the total never goes down.
        if (addedBytes <= 0) {
            return;
        }

        downloadedBytes += addedBytes;
        // Speed samples record the running total, not the delta.
        speedCalculator.addSample(downloadedBytes);
    }

    public double getPercent() {
        // For example, 3 MB done of 12 MB gives 25.0.
        return (double) downloadedBytes / totalBytes * 100.0;
    }

    public boolean isFinished() {
        assert(downloadedBytes <= totalBytes);
        // Only an exact match counts, so a batch whose received bytes differ from the declared
        // sizes never shows the finish text.
        return downloadedBytes == totalBytes;
    }

    public String getStatusText() {
        if (isFinished()) {
            return finishText;
        } else {
            // Gives, for example, 25.0% followed by the progress text and then - 9.0MB @ 1.50MB/s,
            // with decimals in the resources' locale.
            return String.format(locale, "%.1f%% %s - %.1fMB @ %.2fMB/s",
                    getPercent(),
                    progressText,
                    getRemainingMB(),
                    getSpeedMBps());
        }
    }
}
