/*
 * Robolectric tests that drive DownloadServiceLauncher from a real Activity and check what reaches
 * the game's ProgressCallback. The launcher binds to a BackgroundDownloaderService built here, and
 * the StandInDownloadManager shadow fetches each file over HTTP from a loopback HttpServer, whose
 * bodies come from the served map. Callbacks arrive on other threads, so tests poll with await
 * instead of asserting at once. setUp wires the server, the activity, the service binding and the
 * free space. tearDown stops the launcher, clears the static notification settings and restores
 * the default uncaught-exception handler, so that no test leaks state into the next.
 */
package com.calmebex.sisyphus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.downloads.StandInDownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDownloadManager.class)
public class DownloadServiceLauncherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bodies keyed by request path, such as "/intro.ogg", filled by request() before start. The
     * server's pool threads read it concurrently.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final Recorder callback = new Recorder();
    /**
     * Read on the server threads after the headers are sent, so a download stays running for this
     * long with a known total size. Zero unless a test sets it.
     */
    private volatile long bodyDelayMs;
    private HttpServer server;
    private ActivityController<Activity> activityController;
    private Activity activity;
    private ServiceController<BackgroundDownloaderService> service;
    /**
     * The default handler in place before the test, put back in tearDown because
     * isUnavailableAfterAnUncaughtExceptionFollowingAStart replaces it and the launcher hands
     * exceptions on to whatever handler was there.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    /** The game's ProgressCallback: records each call. */
    static final class Recorder implements ProgressCallback {
        final List<String> progress = new CopyOnWriteArrayList<>();
        /**
         * Status and error per URL; a second report for the same URL overwrites the first.
         */
        final Map<String, int[]> finished = new ConcurrentHashMap<>();

        @Override
        public void onProgress(String url, int downloadedBytes, int totalBytes) {
            // Widened to long so that both overloads record entries in the same format.
            onProgress(url, (long) downloadedBytes, (long) totalBytes);
        }

        @Override
        public void onProgress(String url, long downloadedBytes, long totalBytes) {
            progress.add(url + " " + downloadedBytes + "/" + totalBytes);
        }

        @Override
        public void onDownloadFinished(String url, int status, int error) {
            finished.put(url, new int[]{status, error});
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Content-Length goes out before the delay, so the download already knows its
                // total size while it waits for the body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    Thread.sleep(bodyDelayMs);
                    out.write(body);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.close();
        });
        // A cached pool lets several delayed responses sleep at the same time without queuing
        // behind one another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // setup() takes the activity through create, start and resume, so pause and recreate in
        // later tests start from a resumed activity.
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        // The system's part: the service behind the binding, and the disk's free space (4 GiB).
        service = Robolectric.buildService(BackgroundDownloaderService.class).create();
        // Maps the service's component to this instance's binder, so the launcher's bindService
        // reaches the service object that the Stop test later sends its intent to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BackgroundDownloaderService.class), service.get().onBind(null));
        // ShadowStatFs counts 4096-byte blocks, so 1,048,576 available blocks give 4 GiB.
        ShadowStatFs.registerStats(folder.getRoot(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        // stop throws IllegalStateException when there is nothing to stop, for example after
        // stopRemovesTheFragmentStopsDownloadsAndTheService. Idling runs the posted removal before
        // the next test.
        try {
            DownloadServiceLauncher.stop(activity);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException alreadyStopped) {
        }
        // setConfig keeps its settings in a static field that outlives the test, so it is reset to
        // fall back to log output.
        ReflectionHelpers.setStaticField(DownloadServiceLauncher.class, "notificationSettings", null);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        server.stop(0);
    }

    private DownloadRequest request(String name, String body, boolean rightMd5) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        served.put("/" + name, bytes);
        // %032x pads the hex string to 32 digits, because BigInteger drops leading zero digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        return new DownloadRequest(url(name), new File(folder.getRoot(), "songs/" + name).getPath(),
                rightMd5 ? md5 : md5.replace(md5.charAt(0), md5.charAt(0) == 'a' ? 'b' : 'a'), bytes.length);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(DownloadRequest... requests) throws Exception {
        DownloadServiceLauncher.start(activity, requests, callback);
        // Runs the work that start posted to the main looper, such as adding the fragment and
        // binding, before the test waits on the downloads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 25 ms, up to 400 times: about 10 s in all.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        // Checks once more after the loop, so a condition met on the last sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void assertFinished(String name, int status, int error) throws InterruptedException {
        await(() -> callback.finished.containsKey(url(name)));
        assertArrayEquals(name, new int[]{status, error}, callback.finished.get(url(name)));
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void downloadsEachFileToItsPathReportingProgressAndFinish() throws Exception {
        start(request("intro.ogg", "intro-song-bytes", true), request("boss.ogg", "boss-song", true));

        // A success is expected to come with error code 1.
        assertFinished("intro.ogg", DownloadManager.STATUS_SUCCESSFUL, 1);
        assertFinished("boss.ogg", DownloadManager.STATUS_SUCCESSFUL, 1);
        assertEquals("boss-song", new String(Files.readAllBytes(folder.getRoot().toPath().resolve("songs/boss.ogg"))));
        // "intro-song-bytes" is 16 bytes in UTF-8, so the final report reads 16/16.
        assertTrue(callback.progress.contains(url("intro.ogg") + " 16/16"));
        // Without notification settings, progress goes to the log.
        assertTrue(notifications().isEmpty());
        await(() -> ShadowLog.getLogsForTag("LogNotificationManagerWrapper").stream()
                .anyMatch(log -> log.msg.equals("notify: Download complete")));
    }

    @Test
    public void notificationShowsTheFinishText() throws Exception {
        // No drawable has the large icon's name, so the application's adaptive icon stands in for it.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(),
                new AdaptiveIconDrawable(new BitmapDrawable(activity.getResources(),
                        Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888)), null));
        // The large icon's name matches no drawable, so the icon comes from the application icon
        // set above.
        DownloadServiceLauncher.setConfig(new NotificationSettings(activity, Activity.class.getName(),
                "Downloading songs", "", "", "game_logo"));
        start(request("a.ogg", "first", true), request("b.ogg", "second", true));

        assertFinished("a.ogg", DownloadManager.STATUS_SUCCESSFUL, 1);
        assertFinished("b.ogg", DownloadManager.STATUS_SUCCESSFUL, 1);
        await(() -> notifications().size() == 1 && "Download complete".equals(
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        // The finished notification carries no Stop action.
        assertEquals(0, notifications().get(0).actions == null ? 0 : notifications().get(0).actions.length);
        assertNotNull(notifications().get(0).getLargeIcon());
    }

    @Test
    public void notificationStopActionStopsRunningDownloadsWithError4() throws Exception {
        DownloadServiceLauncher.setConfig(new NotificationSettings(activity, Activity.class.getName(),
                "Downloading songs", "", "", ""));
        // A 3 s body delay keeps both downloads running while the notification is read and the
        // Stop intent is sent.
        bodyDelayMs = 3000;
        start(request("a.ogg", "first", true), request("b.ogg", "second", true));

        await(() -> !notifications().isEmpty());
        Notification shown = notifications().get(0);
        assertEquals("Downloading songs", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).contains("% downloaded - "));
        assertEquals("Stop", shown.actions[0].title.toString());

        // Replays the Stop action's saved intent straight into the service, which stops both
        // running downloads with error 4.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
        assertFinished("a.ogg", DownloadManager.STATUS_FAILED, 4);
        assertFinished("b.ogg", DownloadManager.STATUS_FAILED, 4);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void stopRemovesTheFragmentStopsDownloadsAndTheService() throws Exception {
        // A 1 s delay keeps the download running when stop is called.
        bodyDelayMs = 1000;
        start(request("a.ogg", "first", true));
        // The first progress report shows that the download has been enqueued.
        await(() -> !callback.progress.isEmpty());

        DownloadServiceLauncher.stop(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        assertEquals(BackgroundDownloaderService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // 1.5 s outlasts the body delay, so a download that had not been removed would have
        // written the file by now.
        Thread.sleep(1500);
        assertFalse(new File(folder.getRoot(), "songs/a.ogg").exists());
        // A stopped download reports no finish at all.
        assertTrue(callback.finished.isEmpty());
    }

    @Test
    public void recreatingTheActivityKeepsTheRestoredFragmentIdle() throws Exception {
        start(request("a.ogg", "first", true));
        // Recreating destroys the activity and restores its fragment into the new one.
        activityController.recreate();
        activity = activityController.get();

        assertEquals(1, activity.getFragmentManager().getFragments().size());
        // Even with one download still pending, the service is stopped and the restored fragment
        // does not resume it.
        assertEquals(BackgroundDownloaderService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void resultsWaitWhileTheActivityIsPausedAndArriveOnResume() throws Exception {
        bodyDelayMs = 300;
        start(request("a.ogg", "first", true), request("b.ogg", "second", true));
        // Downloads go on while paused; only their results are held back.
        activityController.pause();

        File b = new File(folder.getRoot(), "songs/b.ogg");
        await(b::exists);
        // A further 300 ms lets the delayed body complete, so a result is ready but must not be
        // delivered yet.
        Thread.sleep(300);
        assertTrue(callback.finished.isEmpty());

        // Resuming delivers the held results.
        activityController.resume();
        assertFinished("a.ogg", DownloadManager.STATUS_SUCCESSFUL, 1);
        assertFinished("b.ogg", DownloadManager.STATUS_SUCCESSFUL, 1);
    }

    @Test
    public void md5MismatchGives16AndAMissingFileGives8() throws Exception {
        // No body is served at this path, so the server answers 404. The hash and the size of 10
        // are never checked.
        DownloadRequest missing = new DownloadRequest(url("missing.ogg"),
                new File(folder.getRoot(), "songs/missing.ogg").getPath(), "0", 10);
        start(request("a.ogg", "first", false), missing);

        assertFinished("a.ogg", DownloadManager.STATUS_FAILED, 16);
        assertFinished("missing.ogg", DownloadManager.STATUS_FAILED, 8);
        // The file whose hash did not match is deleted after the failure.
        assertFalse(new File(folder.getRoot(), "songs/a.ogg").exists());
    }

    @Test
    public void aSizeLargerThanTheFreeSpaceGives2() throws Exception {
        File full = folder.newFolder("full");
        // No free blocks here, so the 1 MiB request (1 << 20 bytes) exceeds the free space and
        // fails with error 2. Nothing is served at its URL.
        ShadowStatFs.registerStats(full, 1 << 20, 0, 0);
        DownloadRequest big = new DownloadRequest(url("big.ogg"), new File(full, "big.ogg").getPath(), "0", 1 << 20);
        start(big);

        assertFinished("big.ogg", DownloadManager.STATUS_FAILED, 2);
    }

    @Test
    public void isUnavailableAfterAnUncaughtExceptionFollowingAStart() throws Exception {
        // A device always has a default handler, which the launcher hands the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
        });
        start(request("a.ogg", "first", true));
        // Not unavailable after an ordinary start.
        assertFalse(DownloadServiceLauncher.isUnavailable(activity));

        // An uncaught exception on any thread after a start makes the launcher report itself
        // unavailable.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        assertTrue(DownloadServiceLauncher.isUnavailable(activity));
    }
}
