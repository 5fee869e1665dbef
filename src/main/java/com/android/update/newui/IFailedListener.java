package com.android.update.newui;

/**
 * The check screen, told by UpdateActivity to check again after a failure.
 */
public interface IFailedListener {
    void onTryAgain();
}
