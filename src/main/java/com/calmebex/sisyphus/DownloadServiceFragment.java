/*
 * Carries a batch of download requests, their callback and notification settings into a bound
 * BackgroundDownloaderService, and ties the download to this fragment's lifecycle. newInstance
 * packs the inputs into arguments. onCreate unpacks them, clears the arguments, and starts and
 * binds the service. The connection callback hands the inputs to the service and keeps the
 * returned CompletionListener. Pause and resume switch that listener between queuing and
 * delivering results; destruction stops the download and the service.
 */
package com.calmebex.sisyphus;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

public final class DownloadServiceFragment extends Fragment {
    public static final String TAG = "LaunchServiceFragment";
    public static final String BUNDLE_META_KEY = "BUNDLE_META";
    public static final String BUNDLE_PROGRESS_CALLBACK_KEY = "BUNDLE_PROGRESS_CALLBACK";
    public static final String BUNDLE_NOTIFICATION_SETTING_KEY = "BUNDLE_NOTIFICATION_SETTING";

    /**
     * Held only from onCreate until the service connects, then released.
     */
    private DownloadRequest[] downloadRequests;
    private ProgressCallback progressCallback;
    private BackgroundDownloaderService.LocalBinder serviceBinder;
    private NotificationSettings notificationSetting;
    private boolean bound;
    /**
     * Null until the service has started the download, so pause and resume before that do nothing.
     */
    private CompletionListener controller;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to BackgroundDownloaderService, cast the IBinder to its binder and start downloading
            serviceBinder = (BackgroundDownloaderService.LocalBinder) service;

            // Downloads start only here, after the connection, with the inputs kept from onCreate.
            controller = serviceBinder.startDownload(downloadRequests, progressCallback, notificationSetting);
            downloadRequests = null;
            progressCallback = null;
            notificationSetting = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The bound flag makes a later call from onDestroy do nothing.
            unbindAndStopService();
        }
    };

    public static DownloadServiceFragment newInstance(
            DownloadRequest[] downloadRequests,
            ProgressCallback progressCallback,
            NotificationSettings notificationSetting) {
        DownloadServiceFragment downloadServiceFragment = new DownloadServiceFragment();

        Bundle bundle = new Bundle();
        // The array comes back as Parcelable[], hence the cast of each element in onCreate.
        bundle.putParcelableArray(BUNDLE_META_KEY, downloadRequests);
        bundle.putParcelable(BUNDLE_PROGRESS_CALLBACK_KEY, progressCallback);
        bundle.putParcelable(BUNDLE_NOTIFICATION_SETTING_KEY, notificationSetting);
        downloadServiceFragment.setArguments(bundle);

        return downloadServiceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        Parcelable[] metas = bundle.getParcelableArray(BUNDLE_META_KEY);
        // A fragment recreated from saved state gets back the emptied arguments, so it has
        // nothing to start.
        if (metas == null) {
            return;
        }
        downloadRequests = new DownloadRequest[metas.length];
        for (int i = 0; i < metas.length; i++) {
            downloadRequests[i] = (DownloadRequest) metas[i];
        }

        progressCallback = bundle.getParcelable(BUNDLE_PROGRESS_CALLBACK_KEY);
        notificationSetting = bundle.getParcelable(BUNDLE_NOTIFICATION_SETTING_KEY);
        // Clearing the arguments makes a recreated fragment find null and skip starting a second
        // batch.
        bundle.clear();

        bindToService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "fragment onDestroy");

        if (serviceBinder != null) {
            // Stops the batch with the FRAGMENT_DESTROYED reason before the service itself is
            // stopped.
            serviceBinder.stopDownload(BackgroundDownloaderService.StopReason.FRAGMENT_DESTROYED);
        }

        unbindAndStopService();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "fragment onPause");
        if (controller != null) {
            // Results that finish while paused are queued rather than delivered.
            controller.onStopped();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "fragment onResume");
        if (controller != null) {
            // Delivers the results queued during the pause.
            controller.onCompleted();
        }
    }

    private void unbindAndStopService() {
        // Prevents a second unbindService for a connection no longer bound, which Android rejects
        // with an exception.
        if (!bound) {
            return;
        }

        Activity activity = getActivity();
        Intent intent = new Intent(activity.getApplicationContext(), BackgroundDownloaderService.class);

        activity.unbindService(serviceConnection);
        activity.stopService(intent);

        bound = false;
    }

    private void bindToService() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity.getApplicationContext(), BackgroundDownloaderService.class);

        // Starting before binding keeps the service running after it is unbound, until stopService
        // is called.
        activity.startService(intent);
        // Records whether binding succeeded, so unbindAndStopService unbinds only a real binding.
        bound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
