// Stand-in for the system download service (not to be had under Robolectric, whose own shadow of
// DownloadManager records requests and downloads nothing): a shadow that really fetches each
// enqueued request's URL over HTTP into the destination that the request names, and answers the
// queries, opens and removals that DownloadManagerWrapper makes. Hosts register it with
// @Config(shadows = StandInDownloadManager.class).
package standin.downloads;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class StandInDownloadManager {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    private static final class Download implements Runnable {
        private final String url;
        private final File file;
        private volatile int status = DownloadManager.STATUS_PENDING;
        private volatile int reason;
        private volatile long bytesSoFar;
        private volatile long totalSize = -1;
        private volatile boolean removed;

        Download(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // As the system does, an HTTP error status is the reason of the failure.
                    fail(code);
                    return;
                }
                totalSize = connection.getContentLengthLong();
                status = DownloadManager.STATUS_RUNNING;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (!removed && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        bytesSoFar += read;
                    }
                }
                status = removed ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL;
            } catch (IOException e) {
                // Any I/O error fails the download at once, whereas the system may pause it and
                // retry after some network errors.
                fail(DownloadManager.ERROR_HTTP_DATA_ERROR);
            }
        }

        private void fail(int reason) {
            this.reason = reason;
            status = DownloadManager.STATUS_FAILED;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Only the request's URI and destination are read. Its title, headers, notification
        // visibility and network limits, which the system applies, are ignored here.
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        Download download = new Download(shadowRequest.getUri().toString(),
                new File(shadowRequest.getDestination().getPath()));
        long id = nextId.getAndIncrement();
        downloads.put(id, download);
        new Thread(download, "download-" + id).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only six columns, whereas the system's cursor also has others such as COLUMN_TITLE and
        // COLUMN_MEDIA_TYPE, so a lookup of those finds no column here.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_LOCAL_URI});
        ShadowDownloadManager.ShadowQuery shadowQuery = Shadow.extract(query);
        for (long id : shadowQuery.getIds()) {
            Download download = downloads.get(id);
            if (download != null) {
                cursor.addRow(new Object[]{id, download.status, download.reason, download.bytesSoFar,
                        download.totalSize, Uri.fromFile(download.file).toString()});
            }
        }
        return cursor;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        Download download = downloads.get(id);
        if (download == null || download.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw new FileNotFoundException("No downloaded file for id " + id);
        }
        return ParcelFileDescriptor.open(download.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download != null) {
                download.removed = true;
                download.file.delete();
                removed++;
            }
        }
        return removed;
    }
}
