// Stand-in for the ThinDownloadManager library, which no registry here serves: the members that
// the app calls, written from its callers.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads each request over HTTP on a thread of its own into its destination, trying again
 * after a connection failure as its retry policy says. The listener hears on the main thread.
 */
public class ThinDownloadManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Thread> downloads = new ArrayList<>();

    /**
     * Starts a new thread for each request and returns how many requests this manager has been
     * given so far, whereas ThinDownloadManager hands requests to its own pool of dispatcher
     * threads and returns the download id it assigned to the request.
     */
    public int add(DownloadRequest request) {
        Thread thread = new Thread(() -> download(request), "download");
        thread.start();
        synchronized (downloads) {
            downloads.add(thread);
            return downloads.size();
        }
    }

    /**
     * Stops every download; a stopped one reports nothing and leaves no file.
     */
    public void cancelAll() {
        synchronized (downloads) {
            for (Thread thread : downloads) {
                thread.interrupt();
            }
        }
    }

    private void download(DownloadRequest request) {
        DefaultRetryPolicy policy = request.retryPolicy;
        File destination = new File(request.destination.getPath());
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection.setConnectTimeout(policy.timeoutMs);
                connection.setReadTimeout(policy.timeoutMs);
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    post(request, () -> request.listener.onDownloadFailed(request, code,
                            "HTTP " + code + " for " + request.uri));
                    return;
                }
                copy(request, connection, destination);
                if (!Thread.currentThread().isInterrupted()) {
                    post(request, () -> request.listener.onDownloadComplete(request));
                }
                return;
            } catch (IOException e) {
                if (Thread.currentThread().isInterrupted()) {
                    destination.delete();
                    return;
                }
                if (attempt >= policy.maxRetries) {
                    post(request, () -> request.listener.onDownloadFailed(request, 0, e.toString()));
                    return;
                }
                policy.timeoutMs += (int) (policy.timeoutMs * policy.backoffMultiplier);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private void copy(DownloadRequest request, HttpURLConnection connection, File destination) throws IOException {
        long total = connection.getContentLengthLong();
        long done = 0;
        int reported = -1;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Cancelled");
                }
                out.write(buffer, 0, n);
                done += n;
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != reported) {
                    reported = progress;
                    long downloaded = done;
                    post(request, () -> request.listener.onProgress(request, total, downloaded, progress));
                }
            }
        }
    }

    private void post(DownloadRequest request, Runnable callback) {
        if (request.listener != null) {
            mainHandler.post(callback);
        }
    }
}
