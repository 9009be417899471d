package com.calmebex.sisyphus;

import android.os.Parcelable;

/**
 * It's responsible for notifying download progress to a given url, it's a parcelable object which
 * can cross process.
 */
public interface ProgressCallback extends Parcelable {
	/**
	 * Notify download progress to client.
	 */
	void onProgress(String url, int downloadedBytes, int totalBytes);

	/**
	 * Overload whose byte counts are not limited to the int range.
	 */
	void onProgress(String url, long downloadedBytes, long totalBytes);

	/**
	 * Notify the outcome of a url: a DownloadManager status and an error code (1 means none).
	 */
	void onDownloadFinished(String url, int status, int error);
}
