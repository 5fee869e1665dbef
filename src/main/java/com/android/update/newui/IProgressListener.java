package com.android.update.newui;

/**
 * How UpdateActivity drives the progress screen.
 */
public interface IProgressListener {
    void onProgressUpdate(int progress, String msg);

    void setIndeterminate(boolean indeterminate);

    void onChangeABInstallation();
}
