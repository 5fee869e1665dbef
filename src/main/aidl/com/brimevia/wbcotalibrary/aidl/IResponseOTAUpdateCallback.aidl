package com.brimevia.wbcotalibrary.aidl;

import android.os.Bundle;

/** Results of a check, a download or a local update. */
interface IResponseOTAUpdateCallback {
    void onUpdateResult(in Bundle map);
    void onProgress(int progress);
    void onError(String message, int errorCode);
    void onReboot(boolean isAB);
}
