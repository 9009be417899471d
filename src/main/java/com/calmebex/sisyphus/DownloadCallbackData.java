/*
 * Per-URL download state that reports to a ProgressCallback. Status starts pending and is meant to
 * change once, to successful via markDownloaded or failed via setError. Byte counts set from
 * outside are passed on by reportProgress, and reportFinished sends the final status and error
 * code.
 */
package com.calmebex.sisyphus;

import android.app.DownloadManager;
import android.util.Log;

final class DownloadCallbackData {
    private static final String logTag = "CallbackData";
    private final ProgressCallback listener;
    private final String url;
    private int status = DownloadManager.STATUS_PENDING;
    // 1 means no error; errors are 2, 4 or 8
    private int error = 1;
    private long downloadedBytes;
    private long totalBytes;

    public DownloadCallbackData(final ProgressCallback listener, final String url, final int totalToDownload) {
        this.listener = listener;
        this.url = url;
        // The int total is widened to long to match the progress callback.
        this.totalBytes = totalToDownload;
    }

    public void setError(final int error) {
        assert error == 2 || error == 4 || error == 8;
        assert this.error == 1 : "error should not be set twice";
        // Status is set before the error, so a second setError or an error after markDownloaded
        // trips the status assertion first.
        setStatus(DownloadManager.STATUS_FAILED);
        this.error = error;
    }

    public void reportFinished() {
        Log.d(logTag, String.format("onDownloadFinished %s, status: %d, error: %d", this.url, status, error));
        listener.onDownloadFinished(url, status, error);
    }

    public void reportProgress() {
        Log.d(logTag, String.format("onProgress %s, %d/%d", this.url, downloadedBytes, totalBytes));
        listener.onProgress(url, downloadedBytes, totalBytes);
    }

    public void markDownloaded() {
        setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private void setStatus(final int status) {
        assert status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
        // Enforces the single transition out of pending.
        assert this.status == DownloadManager.STATUS_PENDING : "status should not be set twice";
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setDownloadedBytes(final long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }
}
