// Stand-in for the ThinDownloadManager library, which no registry here serves: the members that
// the app calls, written from its callers.
package com.thin.downloadmanager;

/**
 * What a download reports, on the main thread.
 */
public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    /**
     * errorCode: the HTTP status of a refused request, or 0 when no answer came.
     */
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
