package com.android.update.newui;

/**
 * What the update screens ask of UpdateActivity.
 */
public interface ICheckUpdateListener {
    void checkUpdates();

    void checkLocalUpdates();

    /**
     * local: install the zip chosen on the device instead of downloading the rom.
     */
    void onConfirmationClicked(boolean local);

    void onFailed();

    void onInstallationReset();
}
