/*
 * Offers one button that downloads an OTA package from a fixed URL and, on completion, copies it
 * to /data/ota_package/update.zip. downloadOTA first calls prepareDestinationForFile, which clears
 * earlier downloads, builds the target path in the current download folder and returns null when
 * the space check fails, which ends the attempt. The transfer runs through ThinDownloadManager
 * with a retry policy; its listener logs failures and copies the file on success. The other on...
 * callbacks log the values they receive.
 */
package com.android.update.newui;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.update.R;
import com.android.update.utils.UpdateManager;
import com.android.update.utils.Utils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

public class TestActivity extends AppCompatActivity {

    private static final String TAG = "TestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // downloadOTA declares RemoteException, so the click handler catches it and
                    // only prints the stack trace.
                    downloadOTA("http://files.example/s/download/ota-update.zip", false);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    UpdateManager mUpdateManager;

    private void onUpdaterStateChange(final int state) {
        Log.e(TAG, "onUpdaterStateChange = " + state);


        if (state == 5) {
            Log.i(TAG, "Rebooting device...");
        }
    }


    private void onEngineStatusUpdate(final int status) {
        Log.e(TAG, "onEngineStatusUpdate = " + status);

    }

    private void onEnginePayloadApplicationComplete(final int errorCode) {
        Log.e(TAG, "onEnginePayloadApplicationComplete = " + errorCode);

    }

    private void onProgressUpdate(final double progress) {
        Log.e(TAG, "onProgressUpdate = " + progress);

        // mUpdateManager is read here but not assigned in this class.
        mUpdateManager.getUpdaterState();
    }

    private void downloadOTA(String url, boolean checkSignature) throws RemoteException {
        File destinationFile = prepareDestinationForFile(url);
        if (destinationFile == null) {
            return;
        }
        Log.d(TAG, "Downloading file " + url);

        // The URL is trimmed before parsing; the retry policy gives a 5000 ms initial timeout, up
        // to 10 retries and a 1.5 backoff multiplier, and the destination file's name is attached
        // as the download context.
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(url.trim()))
                .setRetryPolicy(new DefaultRetryPolicy(5000, 10, 1.5f))
                .setDestinationURI(Uri.parse(destinationFile.getAbsolutePath()))
                .setDownloadContext(destinationFile.getName())
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        Log.i(TAG, "Download completed!");

                        try {
                            // Copy failures are logged and swallowed, so a failed copy leaves the
                            // download in place and reports nothing to the user.
                            Utils.copyFile(destinationFile.getAbsolutePath(), "/data/ota_package/update.zip", null);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            Log.e(TAG, e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode,
                                                 String errorMessage) {
                        Log.e(TAG, "Download failed with error code " + errorCode + " and message " + errorMessage);
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes,
                                           long downloadedBytes, int progress) {
                    }

                });

        // A new manager is created for each call, and the request is queued on it right away.
        ThinDownloadManager downloadManager = new ThinDownloadManager();
        downloadManager.add(downloadRequest);
    }

    private File prepareDestinationForFile(String url) throws RemoteException {
        int index = url.lastIndexOf('/');
        // The substring starts at the last slash, so the name keeps it, e.g. "/ota-update.zip";
        // File(parent, child) still resolves it inside sdDown.
        String fileName = url.substring(index);

        // Earlier downloads under zip_install_path are deleted before the free space is measured,
        // so their bytes count as available.
        Utils.deleteDownloadedFiles(getString(R.string.zip_install_path));

        File sdDown = new File(Utils.getCurrentDownloadPath());
        File destinationFile = new File(sdDown, fileName);

        // Check if there's enough space to download the OTA update
        long availableBytes = Math.round(0.98f * sdDown.getUsableSpace());
        // File.length gives the size of any file already at that path, or 0 when none exists.
        long neededBytes = destinationFile.length();

        // Only 98% of the usable space counts: with 1,000,000 usable bytes, availableBytes is
        // 980,000, and the download is refused when that does not exceed neededBytes.
        if (availableBytes - neededBytes <= 0) {
            Log.e(TAG, "Not enough free space to download the OTA update."
                    + " Available space: " + availableBytes + " - update size: " + neededBytes);
            return null;
        }

        return destinationFile;
    }



}
