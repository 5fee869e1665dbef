/*
 * Runs the whole update path on its own single-thread executor, off the calling thread.
 * checkServer reads the release from the update server and keeps it in rom. startDownload then
 * fetches the package, compares its md5 with rom's, and hands it to install, as does
 * startlocalUpdate for a file already on the device. install writes a recovery command for a full
 * package, or sends an A/B package through UpdateManager and reports on the A/B callback. Each
 * client callback goes through call, so a failing callback is only logged. isAbRunning and the
 * lazily created updateManager hold the A/B state between the binder calls.
 */
package com.android.update.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UpdateEngine;
import android.util.Log;

import com.android.update.R;
import com.android.update.newui.UpdateActivity;
import com.android.update.utils.UpdateManager;
import com.android.update.utils.Utils;
import com.brimevia.services.newapiretrofit.models.Rom;
import com.brimevia.services.volley.GsonInstance;
import com.brimevia.wbcotalibrary.aidl.IResponseOTAUpdateABCallback;
import com.brimevia.wbcotalibrary.aidl.IResponseOTAUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTAService;
import com.google.gson.JsonParseException;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the update server, downloads the package and installs it: a recovery command for a
 * full package, update_engine for an A/B one. UpdateActivity binds it; JobPoolingOTAUpdateWork
 * starts it for a background check.
 */
public class OTAUpdateService2 extends Service {
    private static final String TAG = "OTAUpdateService2";

    /**
     * Extras are matched by these literal strings, and the tests read them the same way, so
     * renaming one breaks the handoff to UpdateActivity.
     */
    private static final String EXTRA_COMMAND = "com.android.update.extra.COMMAND";
    private static final String EXTRA_MAINTENANCE = "EXTRA_MAINTENANCE";
    private static final String EXTRA_IS_WINDOW = "EXTRA_IS_WINDOW";
    private static final String EXTRA_IS_FORCE = "EXTRA_IS_FORCE";
    private static final String EXTRA_IS_LOCAL_ALLOWED = "EXTRA_IS_LOCAL_ALLOWED";
    private static final String EXTRA_VALIDATED_ROM = "EXTRA_VALIDATED_ROM";
    private static final String JSON_RESPONSE = "JSON_RESPONSE";

    /**
     * Name of the copy that gets installed: next to the downloads for a full package, and in
     * ota_package_path_ab for an A/B one.
     */
    private static final String UPDATE_FILE = "update.zip";
    // Utils.deleteDownloadedFiles removes the downloads, which are named with this prefix.
    private static final String DOWNLOAD_PREFIX = "DB-J";

    /**
     * True while an A/B payload is applied: the A/B callback then reports the progress.
     */
    public static volatile boolean isAbRunning = false;

    /**
     * A single thread, so checks, md5 checks and installs run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used to deliver onReboot on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each startDownload; cancelDownload reaches only the latest one.
     */
    private ThinDownloadManager downloadManager;
    /**
     * Stays null until the first A/B install; getUpdateStatus then reports STATE_IDLE.
     */
    private UpdateManager updateManager;
    /**
     * Set by onBind or checkServer and read after a download for its md5; if it is still null,
     * every download ends in an md5 error.
     */
    private Rom rom;

    /**
     * The start intent of a background check. command is passed on to UpdateActivity unless the
     * update is forced inside the time window.
     */
    public static Intent newIntent(Context context, int command, boolean maintenance, boolean isWindow,
                                   boolean isForce, boolean allowLocal) {
        return new Intent(context, OTAUpdateService2.class)
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_MAINTENANCE, maintenance)
                .putExtra(EXTRA_IS_WINDOW, isWindow)
                .putExtra(EXTRA_IS_FORCE, isForce)
                .putExtra(EXTRA_IS_LOCAL_ALLOWED, allowLocal);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind that carries the validated rom sets rom at once, so a download can be verified
        // without a new check.
        Bundle validated = intent.getBundleExtra(EXTRA_VALIDATED_ROM);
        if (validated != null) {
            rom = GsonInstance.getInstance().getGson().fromJson(validated.getString(JSON_RESPONSE), Rom.class);
        }
        return binder;
    }

    /**
     * A background check: with maintenance set and an update on the server, UpdateActivity is
     * opened on the validated rom. The service then stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The check runs on the executor because it uses the network.
        executor.execute(() -> {
            try {
                Bundle result = checkServer();
                // Without maintenance, or with no update found, the check only refreshes rom and
                // nothing opens.
                if (intent.getBooleanExtra(EXTRA_MAINTENANCE, false) && result != null) {
                    // Command 2 replaces the given command only when window and force are both
                    // set. For example, command 1 with window and force both true opens the
                    // activity with 2, and with force false it opens with 1.
                    boolean force = intent.getBooleanExtra(EXTRA_IS_WINDOW, false)
                            && intent.getBooleanExtra(EXTRA_IS_FORCE, false);
                    // NEW_TASK is required to start an activity from a service context.
                    startActivity(new Intent(this, UpdateActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(EXTRA_VALIDATED_ROM, result)
                            .putExtra(EXTRA_COMMAND, force ? 2 : intent.getIntExtra(EXTRA_COMMAND, 0))
                            .putExtra(EXTRA_IS_LOCAL_ALLOWED, intent.getBooleanExtra(EXTRA_IS_LOCAL_ALLOWED, false)));
                }
            } catch (IOException e) {
                // A failed background check is only logged, and nothing tells the user.
                Log.e(TAG, "Background check failed", e);
            }
            // Reached on success and on failure alike; with startId, a newer start command keeps
            // the service running.
            stopSelf(startId);
        });
        // A killed service is not restarted; the next scheduled check starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run, and new ones are refused.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Asks the update server for its release: a Bundle with JSON_RESPONSE when it holds one that
     * this device does not run yet, else null.
     */
    private Bundle checkServer() throws IOException {
        // No network counts as a failure, not as "no update", so callers log it or report onError.
        if (!Utils.isNetworkAvailableAndConnected(this)) {
            throw new IOException("No network");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.update_server_url)).openConnection();
        try {
            int code = connection.getResponseCode();
            // 204 means the server has no release, which gives the same null as an up-to-date
            // device.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            // Any status other than 200 and 204, a redirect included, is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update server answered " + code);
            }
            String json = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
            Rom found = GsonInstance.getInstance().getGson().fromJson(json, Rom.class);
            // Gson returns null for an empty body, and a body without build is rejected too.
            if (found == null || found.getBuild() == null) {
                throw new IOException("No build in the answer: " + json);
            }
            // A build equal to the running one returns null, so callers cannot tell it apart from
            // a 204.
            if (Utils.isEqual(found.getBuild())) {
                return null;
            }
            // rom keeps the parsed release, and the Bundle carries the raw JSON so every receiver
            // parses the same text.
            rom = found;
            Bundle bundle = new Bundle();
            bundle.putString(JSON_RESPONSE, json);
            return bundle;
        } catch (JsonParseException e) {
            throw new IOException("Unreadable answer", e);
        } finally {
            // Runs on every return and on every throw.
            connection.disconnect();
        }
    }

    /**
     * Binder calls arrive on binder threads; everything slow in them is moved to the executor or
     * the download manager.
     */
    private final IWBCOTAService.Stub binder = new IWBCOTAService.Stub() {
        @Override
        public int getUpdateStatus() {
            return updateManager == null ? UpdateManager.STATE_IDLE : updateManager.getUpdaterState();
        }

        @Override
        public void checkOTAUpdate(IResponseOTAUpdateCallback callback) {
            executor.execute(() -> {
                Bundle result;
                try {
                    result = checkServer();
                } catch (IOException e) {
                    Log.e(TAG, "Check failed", e);
                    // -1 is the error code for failures that did not come from the download
                    // manager.
                    call(() -> callback.onError(e.getMessage(), -1));
                    return;
                }
                // A null result tells the client that no update is available.
                call(() -> callback.onUpdateResult(result));
            });
        }

        @Override
        public void startDownload(String path, boolean wipeData, IResponseOTAUpdateCallback callback,
                                  IResponseOTAUpdateABCallback abCallback) {
            // Earlier downloads are removed before the new one starts.
            Utils.deleteDownloadedFiles(getString(R.string.zip_install_path));
            // The file name is the prefix plus the URL's last segment; a path ending in B2.zip is
            // saved as DB-JB2.zip.
            File destination = new File(Utils.getCurrentDownloadPath(), DOWNLOAD_PREFIX + Uri.parse(path).getLastPathSegment());
            // 5000 ms initial timeout, up to 10 retries, with the timeout multiplied by 1.5 on
            // each retry.
            DownloadRequest request = new DownloadRequest(Uri.parse(path.trim()))
                    .setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.5f))
                    .setDestinationURI(Uri.parse(destination.getAbsolutePath()))
                    .setStatusListener(new DownloadStatusListenerV1() {
                        @Override
                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                            // The package is hashed on the executor, off the download listener's
                            // thread.
                            executor.execute(() -> {
                                String md5 = Utils.calculateMd5sum(destination);
                                // The comparison ignores case, so upper- and lower-case hex
                                // digests both match.
                                if (rom == null || md5 == null || !md5.equalsIgnoreCase(rom.getMd5())) {
                                    call(() -> callback.onError("md5 mismatch: " + md5, -1));
                                } else {
                                    install(destination, wipeData, false, callback, abCallback);
                                }
                            });
                        }

                        @Override
                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                            call(() -> callback.onError(errorMessage, errorCode));
                        }

                        @Override
                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes,
                                               int progress) {
                            // 100 is reported once the package is installed
                            call(() -> callback.onProgress(Math.min(progress, 99)));
                        }
                    });
            // A new manager is made for each download, and the previous one is not cancelled here.
            downloadManager = new ThinDownloadManager();
            downloadManager.add(request);
        }

        @Override
        public void startlocalUpdate(String path, boolean wipeData, IResponseOTAUpdateCallback callback) {
            executor.execute(() -> {
                // The local file is installed where it lies; only the earlier downloads are
                // removed.
                Utils.deleteDownloadedFiles(getString(R.string.zip_install_path));
                install(new File(path), wipeData, true, callback, null);
            });
        }

        @Override
        public void cancelDownload(IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback abCallback) {
            // Only the download is stopped; an A/B install is stopped through
            // cancelABInstallation.
            if (downloadManager != null) {
                downloadManager.cancelAll();
            }
        }

        @Override
        public void cancelABInstallation(IResponseOTAUpdateABCallback abCallback) {
            // The flag is cleared at once instead of waiting for onEnd.
            if (isAbRunning) {
                updateManager.cancel();
                isAbRunning = false;
            }
        }

        @Override
        public void resetABInstallation(IResponseOTAUpdateABCallback abCallback) {
            // Resets the engine status and sets the reported state back to STATE_IDLE.
            if (updateManager != null) {
                updateManager.reset();
            }
        }
    };

    /**
     * Runs on the executor. A full package is copied next to the downloads and the recovery
     * command written; then a download reports 100 and a local update asks for the reboot.
     */
    private void install(File pkg, boolean wipeData, boolean local, IResponseOTAUpdateCallback callback,
                         IResponseOTAUpdateABCallback abCallback) {
        // Utils.isOtaAB decides the install path from the package itself.
        if (Utils.isOtaAB(pkg)) {
            installAB(pkg, local, callback, abCallback);
            return;
        }
        // The path is joined by plain concatenation, so Utils.getCurrentDownloadPath() has to end
        // with a separator.
        String target = Utils.getCurrentDownloadPath() + UPDATE_FILE;
        try {
            Utils.copyFile(pkg.getAbsolutePath(), target, null);
            // wipeData is written into the recovery command, so the data wipe happens in recovery.
            Utils.createUpdateCommand(target, Utils.RECOVERY_COMMAND, wipeData);
        } catch (Exception e) {
            Log.e(TAG, "Cannot install " + pkg, e);
            call(() -> callback.onError("Cannot install " + pkg + ": " + e.getMessage(), -1));
            return;
        }
        // A local update has no download progress to finish, so it gets onReboot instead; a
        // download gets the 100 that onProgress held back at 99.
        if (local) {
            mainHandler.post(() -> call(() -> callback.onReboot(false)));
        } else {
            call(() -> callback.onProgress(100));
        }
    }

    /**
     * The A/B callback follows a download; a local update has none and hears the end through
     * the update callback.
     */
    private void installAB(File pkg, boolean local, IResponseOTAUpdateCallback callback,
                           IResponseOTAUpdateABCallback abCallback) {
        // Set before the copy, so a cancelABInstallation during preparation already sees the
        // install.
        isAbRunning = true;
        if (!local) {
            // Only a download has an A/B callback to switch its screen to A/B progress.
            call(abCallback::changeToAB);
        }
        File target = new File(getString(R.string.ota_package_path_ab), UPDATE_FILE);
        try {
            Utils.copyFile(pkg.getAbsolutePath(), target.getAbsolutePath(), null);
            // Created once and then reused, so the engine is bound a single time for each service.
            if (updateManager == null) {
                updateManager = new UpdateManager(new UpdateEngine());
            }
            updateManager.applyPayload(target, new UpdateManager.Listener() {
                @Override
                public void onProgress(int percent) {
                    // A local update shows no A/B progress.
                    if (!local) {
                        call(() -> abCallback.onProgress(percent));
                    }
                }

                @Override
                public void onEnd(int errorCode) {
                    // Cleared before the result is reported, so the client can start another
                    // install right away.
                    isAbRunning = false;
                    if (errorCode != UpdateEngine.ErrorCodeConstants.SUCCESS) {
                        failAB(R.string.error_ab, errorCode, local, callback, abCallback);
                    } else if (local) {
                        // true tells the reboot that it follows an A/B install.
                        mainHandler.post(() -> call(() -> callback.onReboot(true)));
                    } else {
                        call(abCallback::onEnd);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Cannot prepare " + pkg, e);
            // Preparation failed before the engine started, so no onEnd will come to clear the
            // flag.
            isAbRunning = false;
            failAB(R.string.error_preparing_ab, -1, local, callback, abCallback);
        }
    }

    /**
     * A local update has no A/B callback, so it gets the message text and the code on the update
     * callback; a download gets only the string resource id, on the A/B callback.
     */
    private void failAB(int message, int errorCode, boolean local, IResponseOTAUpdateCallback callback,
                        IResponseOTAUpdateABCallback abCallback) {
        if (local) {
            call(() -> callback.onError(getString(message), errorCode));
        } else {
            call(() -> abCallback.onError(message));
        }
    }

    /**
     * Declared to throw Exception so that the lambdas can call AIDL methods that throw
     * RemoteException.
     */
    private interface RemoteCall {
        void run() throws Exception;
    }

    /**
     * A callback whose client is gone is only logged.
     */
    private static void call(RemoteCall remoteCall) {
        // Callbacks run on the calling thread: the executor, the download listener's thread or the
        // engine callback, except for onReboot, which is posted to the main thread.
        try {
            remoteCall.run();
        } catch (Exception e) {
            Log.e(TAG, "Callback failed", e);
        }
    }
}
