// Stand-in for the ThinDownloadManager library, which no registry here serves: the members that
// the app calls, written from its callers.
package com.thin.downloadmanager;

/**
 * How long a connection may take, and how often a failed one is tried again, each time with the
 * timeout grown by the multiplier.
 */
public class DefaultRetryPolicy {
    int timeoutMs;
    final int maxRetries;
    final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.timeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
}
