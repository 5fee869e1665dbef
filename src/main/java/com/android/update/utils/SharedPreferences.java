package com.android.update.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.android.update.Update;

import java.io.IOException;

/**
 * What an update leaves for the next boot: that the reboot was for an update, and the build the
 * device ran before it. Written with commit(), because the reboot follows at once.
 */
public class SharedPreferences {
    private static final String TAG = "OtaUpdatePreferences";

    public static final String PREF_REBOOT_REASON_UPDATE = "PREF_REBOOT_REASON_UPDATE";
    public static final String PREF_VERSION_BEFORE_REBOOT = "PREF_VERSION_BEFORE_REBOOT";

    private static android.content.SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
    }

    public static void setRebootReasonUpdate() {
        get().edit().putBoolean(PREF_REBOOT_REASON_UPDATE, true).commit();
    }

    public static void clearRebootReasonUpdate() {
        get().edit().remove(PREF_REBOOT_REASON_UPDATE).commit();
    }

    public static void setVersionBeforeReboot() {
        try {
            get().edit().putString(PREF_VERSION_BEFORE_REBOOT, Utils.getSystemProp(Utils.SYSTEM_BUILD)).commit();
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the system build", e);
        }
    }
}
