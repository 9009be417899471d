// The game's part and no more: under Robolectric it makes an Activity, sets it as Unity's current
// activity, and calls the plug-ins' entry points on the inputs given on the command line.
package com.calmebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.android.billingclient.api.BillingServiceStandIn;
import com.calmebex.clipboard.ClipboardHelper;
import com.calmebex.iapnative.billing.AN_BillingClient;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.calmebex.keystoretool.KeyStoreEncryptor;
import com.calmebex.keystoretool.KeyStoreUtils;
import com.calmebex.keystoretool.SignatureHelper;
import com.calmebex.sisyphus.BackgroundDownloaderService;
import com.calmebex.sisyphus.DownloadRequest;
import com.calmebex.sisyphus.DownloadServiceLauncher;
import com.calmebex.sisyphus.NotificationSettings;
import com.calmebex.sisyphus.ProgressCallback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.downloads.StandInDownloadManager;
import standin.keystore.AndroidKeyStoreProvider;

/**
 * Runs as a JUnit class with one test so that RobolectricTestRunner supplies the Android
 * framework, with StandInDownloadManager registered as a shadow throughout; main starts it and
 * turns the outcome into an exit code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInDownloadManager.class)
public class Example {
    private static final String USAGE = "usage: clipboard TEXT | keystore ALIAS TEXT"
            + " | billing PRODUCT=PRICE PRODUCT=PRICE | download DIR NAME:PATH:MD5...";

    /**
     * Exits with 2 when there are no arguments, 1 when the test failed and 0 when it passed; each
     * failure's trace goes to standard error first.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Robolectric loads this class anew in its sandbox, so the inputs travel as a property.
        System.setProperty("example.args", String.join("\n", args));
        // JUnitCore honours the RunWith annotation, so run executes inside the Robolectric sandbox
        // and reads the arguments back from the property.
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Splitting on the newline that main joined with restores the arguments; for example
        // clipboard and hi travel as one string with a newline between them and come back as two
        // elements.
        String[] args = System.getProperty("example.args").split("\n");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in calls below take no context, so this static field is how they can find the
        // activity.
        UnityPlayer.currentActivity = activity;

        // A command missing its arguments fails with ArrayIndexOutOfBoundsException, which JUnit
        // records as a failure and main turns into exit code 1.
        switch (args[0]) {
            case "clipboard":
                ClipboardHelper.copyToClipboard(args[1]);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                System.out.println("clipboard holds: " + clipboard.getPrimaryClip().getItemAt(0).getText());
                break;
            case "keystore":
                keystore(args[1], args[2]);
                break;
            case "billing":
                // Each pair splits at the equals sign, so gems=0.99 gives id gems and price 0.99;
                // a pair without one leaves a one-element array and fails when its price is read.
                billing(args[1].split("="), args[2].split("="));
                break;
            case "download":
                download(activity, new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
                break;
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    /**
     * Walks one alias through plain and derived-alias encryption, signing, key lookup and
     * clearing; every helper returns a FutureTask, and get makes each step finish before the next.
     */
    private static void keystore(String alias, String text) throws Exception {
        // The device's part: its keystore provider is installed before the game runs.
        AndroidKeyStoreProvider.install();
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);

        byte[] sealed = KeyStoreEncryptor.encryptWithAlias(alias, plain).get();
        System.out.println("encrypted: " + Base64.getEncoder().encodeToString(sealed));
        System.out.println("decrypted: "
                + new String(KeyStoreEncryptor.decryptWithSameAlias(alias, sealed).get(), StandardCharsets.UTF_8));
        byte[] derived = KeyStoreEncryptor.encryptWithDerivedAlias(alias, plain).get();
        System.out.println("decrypted (derived aliases): "
                + new String(KeyStoreEncryptor.decryptWithDerivedAliases(alias, derived).get(), StandardCharsets.UTF_8));

        byte[] signature = SignatureHelper.signData(alias, plain).get();
        System.out.println("signature verifies: " + SignatureHelper.verifySignature(alias, plain, signature).get());
        byte[] changed = (text + "!").getBytes(StandardCharsets.UTF_8);
        System.out.println("changed text verifies: " + SignatureHelper.verifySignature(alias, changed, signature).get());

        // Checked before the clear so the alias's keys exist; clearKeyStore then empties the whole
        // store, not only this alias, so the last line prints false.
        System.out.println("containsKeyAsync: " + KeyStoreUtils.containsKeyAsync(alias).get());
        KeyStoreUtils.clearKeyStore();
        System.out.println("after clearKeyStore, containsKey: " + KeyStoreUtils.containsKey(alias));
    }

    /**
     * Replays the game's calls in order: build, connect, query two products plus an unknown id,
     * buy the first returned, list purchases, acknowledge and consume, then disconnect, with every
     * callback going to print.
     */
    private static void billing(String[] first, String[] second) throws Exception {
        // The store's part: the products that it sells.
        BillingServiceStandIn.registerProduct(first[0], "inapp", first[0], first[1]);
        BillingServiceStandIn.registerProduct(second[0], "inapp", second[0], second[1]);

        // A one-element array gives the lambda somewhere to keep the latest JSON, since a captured
        // local must be effectively final.
        String[] lastJson = new String[1];
        AN_CallbackJsonHandler print = json -> {
            System.out.println("  handler: " + json);
            lastJson[0] = json;
        };
        // Each call returns linked-object JSON; its m_HashCode is the id the next call takes, and
        // Build's id is the client used from here on.
        String builder = AN_BillingClient.NewBuilder();
        System.out.println("NewBuilder: " + builder);
        String built = AN_BillingClient.Build(linkedId(builder), print);
        System.out.println("Build: " + built);
        int client = linkedId(built);

        System.out.println("StartConnection:");
        AN_BillingClient.StartConnection(client, print, print);
        System.out.println("QuerySkuDetailsAsync:");
        AN_BillingClient.QuerySkuDetailsAsync(client, "{\"m_Type\":\"inapp\",\"m_SkusList\":[\""
                + first[0] + "\",\"" + second[0] + "\",\"unknown_product\"]}", print);
        // Takes the first product's details string from the latest result; this relies on the
        // query having reached print before returning, and fails if no product matched.
        String details = JsonParser.parseString(lastJson[0]).getAsJsonObject()
                .getAsJsonArray("m_SkuDetails").get(0).getAsString();
        JsonObject flowParams = new JsonObject();
        // The details string goes back unchanged under m_SkuDetails, the field
        // AN_BillingFlowParams turns back into SkuDetails.
        flowParams.addProperty("m_SkuDetails", details);
        System.out.println("LaunchBillingFlow:");
        AN_BillingClient.LaunchBillingFlow(client, flowParams.toString());
        System.out.println("QueryPurchasesAsync:");
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", print);
        System.out.println("QueryPurchaseHistoryAsync:");
        AN_BillingClient.QueryPurchaseHistoryAsync(client, "inapp", print);
        System.out.println("AcknowledgePurchase:");
        // A token the store does not hold, so acknowledge and consume both report failed results.
        AN_BillingClient.AcknowledgePurchase(client, "{\"m_PurchaseToken\":\"unknown_token\"}", print);
        System.out.println("ConsumeAsync:");
        AN_BillingClient.ConsumeAsync(client, "{\"m_PurchaseToken\":\"unknown_token\"}", print);
        System.out.println("IsReady: " + AN_BillingClient.IsReady(client));
        System.out.println("IsFeatureSupported(subscriptions): " + AN_BillingClient.IsFeatureSupported(client, "subscriptions"));
        AN_BillingClient.EndConnection(client);
        System.out.println("EndConnection, IsReady: " + AN_BillingClient.IsReady(client));
    }

    private static int linkedId(String linkedObjectJson) {
        return JsonParser.parseString(linkedObjectJson).getAsJsonObject().get("m_HashCode").getAsInt();
    }

    /**
     * Serves DIR over loopback HTTP, binds the service built here to the activity, registers each
     * target directory's free space, starts all downloads and waits for every finish callback
     * before printing the outcome.
     */
    private static void download(Activity activity, File served, String[] files) throws Exception {
        // The system's part: a server for the files, the service behind the binding, the disk's free space.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path keeps its leading slash and resolves under DIR, so /maps/a.bin
            // reads DIR/maps/a.bin; anything that is not a regular file gets a 404 with no body.
            File file = new File(served, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        // The service is created through Robolectric's lifecycle, and its binder is what a
        // bindService call for this component from the application receives.
        BackgroundDownloaderService service = Robolectric.setupService(BackgroundDownloaderService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BackgroundDownloaderService.class), service.onBind(null));

        DownloadRequest[] requests = new DownloadRequest[files.length];
        for (int i = 0; i < files.length; i++) {
            String[] file = files[i].split(":");
            // Made absolute so a bare file name still has a parent directory to create and
            // measure.
            File target = new File(file[1]).getAbsoluteFile();
            target.getParentFile().mkdirs();
            // The directory's real usable space in ShadowStatFs blocks; with 4096-byte blocks, 8
            // GiB gives 2097152.
            long blocks = target.getParentFile().getUsableSpace() / ShadowStatFs.BLOCK_SIZE;
            // registerStats takes int counts, so larger block counts are clamped to
            // Integer.MAX_VALUE.
            int freeBlocks = (int) Math.min(blocks, Integer.MAX_VALUE);
            // Registered per target directory so a StatFs opened on it reports that space.
            ShadowStatFs.registerStats(target.getParentFile(), freeBlocks, freeBlocks, freeBlocks);
            // The URL path and the served file share NAME; the size passed is the served file's
            // length as an int, which is 0 if the file is missing.
            requests[i] = new DownloadRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/" + file[0],
                    target.getPath(), file[2], (int) new File(served, file[0]).length());
        }

        // One count per file; each finish callback counts down once, whatever its status.
        CountDownLatch finished = new CountDownLatch(files.length);
        DownloadServiceLauncher.setConfig(new NotificationSettings(activity, Activity.class.getName(),
                "Downloading game data", "", "", ""));
        DownloadServiceLauncher.start(activity, requests, new ProgressCallback() {
            @Override
            public void onProgress(String url, int downloadedBytes, int totalBytes) {
                onProgress(url, (long) downloadedBytes, (long) totalBytes);
            }

            @Override
            public void onProgress(String url, long downloadedBytes, long totalBytes) {
                System.out.println("progress " + url + ": " + downloadedBytes + "/" + totalBytes);
            }

            @Override
            public void onDownloadFinished(String url, int status, int error) {
                System.out.println("finished " + url + ": status " + status + ", error " + error);
                finished.countDown();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
            }
        });
        // Runs the main-looper work posted by start before this thread blocks on the latch.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout a note is printed and the listing below still runs, showing whatever
        // finished.
        if (!finished.await(60, TimeUnit.SECONDS)) {
            System.out.println("downloads did not finish in time");
        }

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        for (DownloadRequest request : requests) {
            File file = new File(request.getPath());
            System.out.println(file + (file.isFile() ? ": " + file.length() + " bytes" : ": missing"));
        }
        DownloadServiceLauncher.stop(activity);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }
}
