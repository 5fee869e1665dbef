package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IResponseOTAUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IResponseOTAUpdateABCallback;

/** The update service: checks, downloads and installs OTA packages. */
interface IWBCOTAService {
    int getUpdateStatus();
    void checkOTAUpdate(IResponseOTAUpdateCallback callback);
    void startDownload(String path, boolean wipeData, IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback abCallback);
    void startlocalUpdate(String path, boolean wipeData, IResponseOTAUpdateCallback callback);
    void cancelDownload(IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback abCallback);
    void cancelABInstallation(IResponseOTAUpdateABCallback abCallback);
    void resetABInstallation(IResponseOTAUpdateABCallback abCallback);
}
