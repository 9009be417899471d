/*
 * Static wrapper around the system DownloadManager. init must run first, since every other method
 * uses the stored context or manager. Lookups by id go through queryColumn, which reads the first
 * matching row and closes the cursor. getBytesSoFar and getTotalSize turn a missing download into
 * a default, and the other lookups let the exception through. enqueueDownload saves each download
 * under a fresh name in a sisyphus_bgd folder of the app's external files directory and returns -1
 * when the URL is null or empty, which remove then ignores.
 */
package com.calmebex.sisyphus;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

final class DownloadManagerWrapper {

    private static final String logTag = "DownloadManagerWrapper";
    private static DownloadManager downloadManager;
    /**
     * Indices are cached by column name across all queries, so each column is resolved on the
     * cursor only once.
     */
    private static ColumnIndexCache columnIndexCache = new ColumnIndexCache();
    private static Context context;

    public static void init(final Context context) {
        if (context == null)
            throw new IllegalArgumentException("context should not be null!");
        DownloadManagerWrapper.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static int getStatus(final long id) {
        return queryColumn(id, DownloadManager.COLUMN_STATUS, Cursor::getInt);
    }

    public static long getBytesSoFar(final long id) {
        try {
            return queryColumn(id, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, Cursor::getLong);
        } catch (IllegalStateException e) {
            return 0;
        }

    }

    public static File getLocalFile(final long id) {
        String uri = queryColumn(id, DownloadManager.COLUMN_LOCAL_URI, Cursor::getString);
        return new File(Uri.parse(uri).getPath());
    }

    public static FileInputStream openInputStream(final long id) throws FileNotFoundException {
        ParcelFileDescriptor pfd = downloadManager.openDownloadedFile(id);
        return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
    }

    public static long getTotalSize(final long id) {
        try {
            return queryColumn(id, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, Cursor::getLong);
        } catch (IllegalStateException e) {
            return 1;
        }
    }

    public static void remove(final long id) {
        // -1 is what enqueueDownload returns when nothing was queued.
        if (id == -1L) return;
        downloadManager.remove(id);
    }

    public static long enqueueDownload(final String url, final String title, final String description) {
        // Spaces are escaped before parsing, e.g. "a b.zip" becomes "a%20b.zip"; a null or empty
        // URL returns -1 without enqueuing.
        final String urlWithoutSpaces = url != null ? url.replace(" ", "%20") : null;
        if (urlWithoutSpaces == null || urlWithoutSpaces.isEmpty()) return -1L;
        final Uri uri = Uri.parse(urlWithoutSpaces);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        // The system notification is hidden; the file goes to the app's external files dir under
        // the relative path from createTempPath.
        request.setTitle(title)
                .setDescription(description)
                .setDestinationInExternalFilesDir(context, null, createTempPath())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        return downloadManager.enqueue(request);
    }

    /**
     * Reads one column of the download with the given id and closes the cursor.
     * Throws IllegalStateException when the download is not found.
     */
    private static <T> T queryColumn(
            final long id,
            final String column,
            final CursorExtractor<Cursor, Integer, T> extractor) {
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        // The cursor is closed in finally, including when the not-found exception is thrown.
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = columnIndexCache.getColumnIndex(cursor, column);
                return extractor.extract(cursor, columnIndex);
            } else {
                Log.e(logTag, column + " not found");
                // getBytesSoFar and getTotalSize catch this; getStatus, getLocalFile and getReason
                // pass it to the caller.
                throw new IllegalStateException();
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Returns a fresh temp file name inside the download folder, as a path relative to the
     * external files directory.
     */
    private static String createTempPath() {
        String result = "";
        try {
            File absExternal = context.getExternalFilesDir(null);
            // Create directory if not exists
            File destinationFolder = new File(absExternal, "sisyphus_bgd");
            if (!destinationFolder.exists()) {
                // Another download may create it at the same moment.
                if (!destinationFolder.mkdir() && !destinationFolder.isDirectory())
                    throw new IOException(String.format("Failed to create download directory %s for temp file", destinationFolder));
            }
            destinationFolder.deleteOnExit();
            // createTempFile picks a name no existing file uses; the file is deleted at once so
            // only that name is kept for the download.
            File temp = File.createTempFile("bgd", "", destinationFolder);
            temp.delete(); // only the name is needed
            String path = temp.getPath();
            String parent = absExternal.getPath();
            // Stripping the external dir prefix leaves a relative path, e.g.
            // "/ext/files/sisyphus_bgd/bgd12" minus "/ext/files" gives "/sisyphus_bgd/bgd12"; on
            // IOException the initial value is returned.
            result = path.replace(parent, ""); // need '/' in the beginning
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getReason(final long id) {
        return queryColumn(id, DownloadManager.COLUMN_REASON, Cursor::getInt);
    }

    /**
     * Generic so Cursor::getInt, getLong and getString all fit as extractors.
     */
    public interface CursorExtractor<T, U, R> {
        R extract(T cursor, U columnIndex);
    }
}
