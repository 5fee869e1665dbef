package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;

/** The device control service: OTA configuration and the check after a reboot. */
interface IWBCOTABundleService {
    void getConfigurations(IResponseConfigsCallback callback);
    void checkReboot();
}
