// Stand-in for the ThinDownloadManager library, which no registry here serves: the members that
// the app calls, written from its callers.
package com.thin.downloadmanager;

import android.net.Uri;

/**
 * One file to download: where from, where to, and who hears of it.
 */
public class DownloadRequest {
    final Uri uri;
    Uri destination;
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1f);
    DownloadStatusListenerV1 listener;
    Object context;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setDownloadContext(Object context) {
        this.context = context;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }
}
