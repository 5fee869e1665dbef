package com.brimevia.wbcotalibrary.aidl;

/** The device control service answers getConfigurations through one of these. */
interface IResponseConfigsCallback {
    void onConfigsResult(boolean otaEnabled, int interval, boolean allowLocalUpdate);
    void onConfigsResultSchedule(boolean otaEnabled, int interval, boolean isMaintenanceTime, boolean allowLocalUpdate);
    void onResult(boolean isOtaEnabled, int interval, boolean isMaintenanceTime, boolean isWindowForceOta, boolean isInTimeWindow, boolean allowLocalUpdate);
}
