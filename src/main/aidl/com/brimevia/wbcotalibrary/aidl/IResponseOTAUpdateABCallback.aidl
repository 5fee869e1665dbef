package com.brimevia.wbcotalibrary.aidl;

/** Progress of an A/B installation. */
interface IResponseOTAUpdateABCallback {
    void changeToAB();
    void onProgress(int progress);
    void onError(int errorCode);
    void onEnd();
}
