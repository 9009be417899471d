/*
 * Runs each batch of download requests on a fixed pool of up to four threads. It hands every file
 * to the Android DownloadManager, polls its status every 250 ms, checks the MD5 and moves the file
 * into place. Tasks are PriorityFutures in a priority queue, so control tasks at Integer.MAX_VALUE
 * go ahead of downloads, and earlier requests of a batch run before later ones. Results go to the
 * ProgressCallback at once, or wait in backgroundQueue while inBackground is set until onCompleted
 * flushes them. pendingFutures and runningFutures track each request from submit to finish, which
 * lets stopDownloads interrupt the tasks and wait for them.
 */
package com.calmebex.sisyphus;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fenvaren.diskutils.DiskUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes download tasks in thread pool(or single thread),
 * the main thread requests download, the download executor fire the DownloadManager to download,
 * and finally send progress and finish callback via other thread back to user of BackgroundDownloader.
 */
final class DownloadExecutor implements CompletionListener {
    public static final int POLL_INTERVAL_MS = 250;
    private static final String TAG = "DownloadRequestThread";

    private final DownloadNotifier notifier;
    /**
     * Used as both core and maximum pool size: 4 on an eight-core device, 2 on a dual-core one.
     */
    private final int maxThreads = Math.min(Runtime.getRuntime().availableProcessors(), 4);
    /**
     * Requests submitted but not yet started; a task moves its own entry to runningFutures when it
     * begins.
     */
    private final ConcurrentHashMap<DownloadRequest, Future> pendingFutures = new ConcurrentHashMap<>();
    /**
     * Requests whose task is running; stopDownloads spins until this map is empty, so every task
     * must remove its entry in a finally block.
     */
    private final ConcurrentHashMap<DownloadRequest, Future> runningFutures = new ConcurrentHashMap<>();
    /**
     * Guards backgroundQueue, and the read of inBackground in deliverOrQueue and in the flush
     * task.
     */
    private final Object queueLock = new Object();
    private final Queue<DownloadCallbackData> backgroundQueue = new LinkedList<>();
    /**
     * Not final because stopDownloads replaces a shut-down executor with a fresh one.
     */
    private ExecutorService executor = createExecutor(maxThreads);
    /**
     * Set by stopDownloads before interrupting tasks, so a poller woken by the interrupt can pick
     * the matching error code.
     */
    private BackgroundDownloaderService.StopReason stopReason;
    /**
     * True while the host is paused: finished results are then queued, and per-poll progress
     * callbacks are skipped.
     */
    private volatile boolean inBackground;


    public DownloadExecutor(
            Context context,
            DownloadNotifier notifier) {
        DownloadManagerWrapper.init(context);
        this.notifier = notifier;
    }

    /**
     * comparator will be used for PriorityBlockingQueue, the comparison must conforms to the
     * prioritising policy.
     */
    public static class PriorityComparator implements Comparator<Runnable> {
        private PriorityComparator() {}

        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            assert(lhs instanceof PriorityFuture && rhs instanceof PriorityFuture);

            int leftPriority = ((PriorityFuture)lhs).getPriority();
            int rightPriority = ((PriorityFuture)rhs).getPriority();

            // Higher priority sorts first: priorities 5 and 3 give -1, so 5 leaves the queue ahead
            // of 3; equal priorities give 0 and keep no fixed order.
            return leftPriority > rightPriority ? -1
                    : leftPriority == rightPriority ? 0 : 1;
        }
    }

    /**
     * A FutureTask with a fixed priority; its result is always null.
     */
    public static class PriorityFuture extends FutureTask {
        private final int priority;

        public PriorityFuture(Runnable runnable, int priority) {
            super(runnable, null);
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Queued tasks run in order of their PriorityFuture priority, highest first.
     */
    private static ExecutorService createExecutor(int maxThreads) {
        // Core and maximum sizes are equal, so extra tasks wait in the unbounded priority queue
        // instead of starting new threads; the capacity argument is only an initial size.
        return new ThreadPoolExecutor(maxThreads, maxThreads,
                0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(maxThreads, new PriorityComparator())) {
            @Override
            public <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                // submit(Runnable) wraps its argument through this method, so every Runnable
                // passed to submit must already be a PriorityFuture or this cast throws
                // ClassCastException.
                return (PriorityFuture)runnable;
            }
        };
    }

    /**
     * Marks the host as paused; results that finish from now on are queued by deliverOrQueue.
     */
    @Override
    public void onStopped() {
        inBackground = true;
    }

    /**
     * Clears the flag first so new results are reported directly, then flushes whatever was queued
     * during the pause.
     */
    @Override
    public void onCompleted() {
        inBackground = false;

        // A shut-down executor would reject the flush task, so nothing is submitted in that case.
        if (executor.isShutdown()) {
            return;
        }

        // Each queued result reports its last progress and then its finish, in the order the
        // results arrived.
        Runnable flushQueue = () -> {
            synchronized (queueLock) {
                while (!backgroundQueue.isEmpty()) {
                    DownloadCallbackData data = backgroundQueue.remove();
                    Log.d(TAG, "Send callback from queue " + data.getUrl());
                    data.reportProgress();
                    data.reportFinished();
                }
            }
        };
        executor.submit(new PriorityFuture(flushQueue, Integer.MAX_VALUE));
    }

    /**
     * Submit DownloadRequests to executor, ordered by array index of downloadRequests.
     */
    public void startDownloads(
            Resources resources,
            final DownloadRequest[] downloadRequests,
            final ProgressCallback progressCallback) {

        // Runs on a pool thread, so directory creation, file deletion and disk checks stay off the
        // caller's thread.
        Runnable submitAllDownloadRequests = () -> {
            // One tracker serves the whole batch, so the notification shows combined progress over
            // the summed sizes.
            final ProgressTracker progressTracker = new ProgressTracker(resources, downloadRequests);
            // Priorities count down from the array length: with three requests the first gets 3,
            // the second 2, the third 1.
            int priority = downloadRequests.length;

            for (DownloadRequest downloadRequest : downloadRequests) {
                final DownloadCallbackData result =
                        new DownloadCallbackData(progressCallback, downloadRequest.getUrl(), downloadRequest.getSize());

                File fileToDownload = new File(downloadRequest.getPath());
                File parentDir = fileToDownload.getParentFile();
                // A failure here reports this request's error and returns, so the requests after
                // it in the array are never submitted.
                if (!ensureDirectory(parentDir)) {
                    result.setError(8);
                    logErrorAndFinish("Failed to create parent directory " + parentDir.getPath(), result);
                    return;
                }

                if (fileToDownload.exists()) {
                    if (!fileToDownload.delete()) {
                        result.setError(8);
                        logErrorAndFinish("Failed to delete exist file " + fileToDownload.getPath(), result);
                        return;
                    }
                }

                // check disk space and only start download if user has enough spaces.
                double availableMb = DiskUtils.availableSpace(parentDir.getAbsolutePath());
                // Sizes are in bytes: 52428800 gives 50.0 MB needed.
                double needMb = downloadRequest.getSize() / 1024.0 / 1024;
                // Compares only this request's size with the space free right now, not with other
                // downloads still in flight.
                if (availableMb < needMb) {
                    result.setError(2);
                    logErrorAndFinish(String.format(Locale.US,
                            "Need %fMB, but device only has %fMB", needMb, availableMb), result);
                    return;
                }

                downloadFile(progressTracker, downloadRequest, result, priority--);
            }
        };
        executor.submit(new PriorityFuture(submitAllDownloadRequests, Integer.MAX_VALUE));
    }

    /**
     * Errors found before a download starts are delivered the same way as finished downloads.
     */
    private void logErrorAndFinish(String message, DownloadCallbackData data) {
        Log.e(TAG, message);
        deliverOrQueue(data);
    }

    private void downloadFile(
            final ProgressTracker progressTracker,
            final DownloadRequest downloadRequest,
            final DownloadCallbackData result,
            int priority) {

        Runnable downloadFile = () -> {
            // Moving the entry as the task begins is what lets stopDownloads tell queued tasks
            // from running ones.
            runningFutures.put(downloadRequest, pendingFutures.remove(downloadRequest));

            long downloadId = DownloadManagerWrapper.enqueueDownload(result.getUrl(), null, null);

            try {
                // Returns false for a DownloadManager failure other than lack of space; that case
                // and interrupts throw InterruptedException instead.
                if (!pollDownloadStatus(downloadId, result, progressTracker)) {
                    result.setError(8);
                    return;
                }

                String expectedMd5 = downloadRequest.getMd5();
                InputStream inputStream = DownloadManagerWrapper.openInputStream(downloadId);
                // Reads the whole downloaded content once to compute its digest before the file is
                // moved.
                if (!Md5Verifier.verifyMd5(inputStream, expectedMd5)) {
                    Log.e(TAG, "Hash of tmp file was not matched with expected one");
                    result.setError(16);
                    return;
                }

                File downloadedFileLocal = DownloadManagerWrapper.getLocalFile(downloadId);
                File toFile = new File(downloadRequest.getPath());

                // The target may have reappeared since startDownloads deleted it, so it is removed
                // again before the rename.
                if (toFile.exists() && !toFile.delete()) {
                    Log.e(TAG, String.format("Failed to delete exist file %s", toFile));
                    result.setError(8);
                    return;
                }
                // renameTo reports failure by returning false, for example when the two paths lie
                // on different file systems.
                if (!downloadedFileLocal.renameTo(toFile)) {
                    Log.e(TAG, String.format("Failed to move file from %s to %s",
                            downloadedFileLocal, toFile));
                    result.setError(8);
                    return;
                }
                Log.d(TAG, String.format("Move downloaded file from %s to %s",
                        downloadedFileLocal, toFile));
                // Only this line marks success; each early return leaves an error set and still
                // reaches the finally block.
                result.markDownloaded();
            } catch (InterruptedException e) {
                //user cancelled download, or downloadExecutor stopped, just return.
            } catch (IOException e) {
                // An IOException from any step above ends as the same error 8 used for the other
                // file failures.
                result.setError(8);
            } finally {
                // Removing the running entry first lets stopDownloads stop waiting; delivery runs
                // after errors and interrupts too.
                runningFutures.remove(downloadRequest);
                deliverOrQueue(result);
            }
        };
        PriorityFuture future = new PriorityFuture(downloadFile, priority);
        // Recorded before the submit, so a task that starts at once finds its entry.
        pendingFutures.put(downloadRequest, future);
        executor.submit(future);
    }

    /**
     * True when the directory already exists or all missing parents were created.
     */
    private boolean ensureDirectory(File parentDir) {
        if (parentDir.exists()) {
            return true;
        }
        return parentDir.mkdirs();
    }

    /**
     * Blocks until every running task has passed its finally block; tasks still waiting in the
     * queue are dropped without any callback.
     */
    public void stopDownloads(BackgroundDownloaderService.StopReason reason) {
        stopReason = reason;

        // The executor is replaced if a download is running or still waits in the queue.
        if (!runningFutures.isEmpty() || !pendingFutures.isEmpty()) {
            // Interrupts running tasks, whose sleep in pollDownloadStatus then throws, and removes
            // waiting tasks so they never start.
            executor.shutdownNow();

            // Busy-waits in 1 ms steps until each interrupted task has removed itself from
            // runningFutures.
            while (!runningFutures.isEmpty()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Entries of dropped tasks remain here because only a starting task moves them.
            pendingFutures.clear();
            //recreate executor as we just shutdown current one.
            executor = createExecutor(maxThreads);
        }

        // Cleared only after the running tasks ended, so none of them reads null while choosing
        // its error.
        stopReason = null;
        notifier.clearNotification();
    }

    private void deliverOrQueue(DownloadCallbackData result) {
        // The flag is read under the lock, so a result queued here is always seen by the flush.
        synchronized (queueLock) {
            // While paused, results are held for onCompleted instead of going to the callback.
            if (inBackground) {
                Log.d(TAG, "App is in background, add data to queue and process later");
                backgroundQueue.add(result);
            } else {
                result.reportProgress();
                result.reportFinished();
            }
        }
    }

    /**
     * Polls every 250 ms until DownloadManager reports success or failure, feeding byte deltas to
     * the shared tracker and the notifier; returns true only for success.
     */
    private boolean pollDownloadStatus(
            long downloadId,
            DownloadCallbackData result,
            ProgressTracker progressTracker) throws InterruptedException {
        int status = DownloadManagerWrapper.getStatus(downloadId);
        long previousDownloadedBytes = 0;
        while (status != DownloadManager.STATUS_SUCCESSFUL &&
                status != DownloadManager.STATUS_FAILED) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The reason set by stopDownloads selects the error; for any other reason no error
                // is set, but the interrupt still propagates.
                if (stopReason == BackgroundDownloaderService.StopReason.USER_STOP_FROM_NOTIFICATION) {
                    result.setError(4);
                } else if (stopReason == BackgroundDownloaderService.StopReason.INSUFFICIENT_STORAGE) {
                    Log.d(TAG, "Stop current download due to insufficient storage error from other download");
                    result.setError(2);
                }
                // Rethrown so downloadFile skips the MD5 check and the move but still delivers the
                // result.
                throw e;
            }

            status = DownloadManagerWrapper.getStatus(downloadId);

            // A space failure becomes an InterruptedException with error 2, the same code the disk
            // check in startDownloads uses.
            if (status == DownloadManager.STATUS_FAILED
                    && DownloadManagerWrapper.getReason(downloadId) == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                Log.e(TAG, "Stop current download due to insufficient storage error " +
                        "sent from DownloadManager");
                result.setError(2);
                throw new InterruptedException();
            }

            long currentDownloadedBytes = DownloadManagerWrapper.getBytesSoFar(downloadId);
            result.setDownloadedBytes(currentDownloadedBytes);

            // DownloadManager's pending status is below running, paused and successful, so
            // progress counts only after the download leaves pending.
            if (status > DownloadManager.STATUS_PENDING) {
                // Only bytes since the previous poll are added: readings of 4 MB and then 10 MB
                // add 4 MB and then 6 MB to the batch total.
                progressTracker.addProgress((int) (currentDownloadedBytes - previousDownloadedBytes));
                notifier.updateNotification(progressTracker);

                // The notification updates either way; the callback gets per-poll progress only in
                // the foreground.
                if (!inBackground) {
                    result.reportProgress();
                }
            }
            previousDownloadedBytes = currentDownloadedBytes;
        }

        // The tracker covers the whole batch. If the status was already final before the loop ran,
        // previousDownloadedBytes is 0 and this adds the whole file.
        if (!progressTracker.isFinished()) {
            // Make sure downloaded full file size.
            long currentDownloadedBytes = DownloadManagerWrapper.getBytesSoFar(downloadId);
            result.setDownloadedBytes(currentDownloadedBytes);

            progressTracker.addProgress((int) (currentDownloadedBytes - previousDownloadedBytes));
            notifier.updateNotification(progressTracker);
        }

        return status == DownloadManager.STATUS_SUCCESSFUL;
    }
}
