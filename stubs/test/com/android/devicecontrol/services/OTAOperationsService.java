// Stand-in for the device control app (another app on the box) and its OTA service: the binder
// that the updater binds, answering with the configuration it was given. Bound by stubs.Host.
package com.android.devicecontrol.services;

import android.os.RemoteException;

import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;

public class OTAOperationsService extends IWBCOTABundleService.Stub {
    /** Which callback getConfigurations answers through. */
    public enum Answer { CONFIGS, SCHEDULE, RESULT }

    private final Answer answer;
    private final boolean otaEnabled;
    private final int interval;
    private final boolean maintenance;
    private final boolean windowForce;
    private final boolean inTimeWindow;
    private final boolean allowLocal;
    public volatile int rebootChecks;

    public OTAOperationsService(Answer answer, boolean otaEnabled, int interval, boolean maintenance,
                                boolean windowForce, boolean inTimeWindow, boolean allowLocal) {
        this.answer = answer;
        this.otaEnabled = otaEnabled;
        this.interval = interval;
        this.maintenance = maintenance;
        this.windowForce = windowForce;
        this.inTimeWindow = inTimeWindow;
        this.allowLocal = allowLocal;
    }

    @Override
    public void getConfigurations(IResponseConfigsCallback callback) throws RemoteException {
        switch (answer) {
            case CONFIGS:
                callback.onConfigsResult(otaEnabled, interval, allowLocal);
                break;
            case SCHEDULE:
                callback.onConfigsResultSchedule(otaEnabled, interval, maintenance, allowLocal);
                break;
            default:
                callback.onResult(otaEnabled, interval, maintenance, windowForce, inTimeWindow, allowLocal);
        }
    }

    @Override
    public void checkReboot() {
        rebootChecks++;
    }
}
