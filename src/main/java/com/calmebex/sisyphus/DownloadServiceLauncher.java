package com.calmebex.sisyphus;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;

public final class DownloadServiceLauncher {
    private static final String unavailableFlagKey = "BG_UNAVAILABLE";
    /**
     * Static, so one fragment per process. start throws while it is set, and stop throws while it
     * is null.
     */
    private static DownloadServiceFragment fragment;
    private static NotificationSettings notificationSettings;

    public static DownloadServiceFragment setFragment(final DownloadServiceFragment fragment) {
        DownloadServiceLauncher.fragment = fragment;
        return fragment;
    }

    /**
     * On an uncaught exception, records in the default preferences that the background
     * downloader is unavailable, then hands the exception to the previous handler.
     */
    private static void installUncaughtHandler(final Context context) {
        // Every start wraps the handler current at that moment. The flag is written before the
        // earlier handler runs.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            private void saveUnavailableFlag(final Context appContext) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                // Set by an uncaught exception on any thread. isUnavailable only tests presence,
                // and nothing shown removes it.
                editor.putBoolean(unavailableFlagKey, true);
                // Written at once, because the process usually ends right after this handler.
                editor.commit();
            }

            @Override
            public void uncaughtException(final Thread t, final Throwable e) {
                saveUnavailableFlag(context);
                // Call the old crash logger and let it do its thing.
                previousHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * Call this one to turn off the background downloader service by removing its fragment.
     */
    public static void stop(final Context context) {
        if (fragment == null) throw new IllegalStateException("stop before start was called");

        // The removal is built now but committed later on the main looper. fragment is cleared
        // only after that, so a start issued straight after stop still throws.
        final FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction()
                .remove(fragment);

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    transaction.commitNowAllowingStateLoss();
                } else {
                    transaction.commitAllowingStateLoss();
                }
                DownloadServiceLauncher.setFragment(null);
            }
        });
    }

    /**
     * Stores a copy of the given notification settings for the next start.
     */
    public static void setConfig(final NotificationSettings config) {
        // A copy is stored, so later edits to the caller's object have no effect. It applies only
        // to starts made after this call.
        notificationSettings = new NotificationSettings(config);
    }

    /**
     * Call this one to turn on the background downloader service.
     */
    public static void start(final Context context, final Object[] toDownload, final ProgressCallback progressCallback) throws Exception {
        if (fragment != null) throw new IllegalStateException("start twice");
        installUncaughtHandler(context.getApplicationContext());
        // Arrays.copyOf with DownloadRequest[].class throws ArrayStoreException if any element is
        // not a DownloadRequest.
        fragment = DownloadServiceFragment.newInstance(
                Arrays.copyOf(toDownload, toDownload.length, DownloadRequest[].class),
                progressCallback,
                notificationSettings);
        ((Activity) context).getFragmentManager().beginTransaction().add(0, fragment).commit();
    }


    public static boolean isUnavailable(final Context context) {
        // Only the key's presence is checked, not its value.
        return PreferenceManager.getDefaultSharedPreferences(context).contains(unavailableFlagKey);
    }
}
