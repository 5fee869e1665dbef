/*
 * Runs the A/B install flow under Robolectric: option 0 on the found B2 package installs it
 * through OTAUpdateService2. The tests check the screens, the copy in /data/ota_package and the
 * status the service reports over its AIDL interface. One payload goes through to undo and reboot,
 * and a bad magic leads to the failure dialog.
 */
package com.android.update.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.android.update.Packages;
import com.android.update.R;
import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.UpdateManager;
import com.brimevia.wbcotalibrary.aidl.IWBCOTAService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.Host;

/** An A/B package applied through UpdateManager and update_engine. */
@RunWith(RobolectricTestRunner.class)
public class ABInstallTest extends Screens {

    @Test
    public void appliesPayloadAndReboots() throws Exception {
        // The binder from onBind becomes the AIDL interface, so the test can read the service's
        // update status.
        IWBCOTAService service = IWBCOTAService.Stub.asInterface(
                Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class)).onBind(new Intent()));
        Packages.ab(new File(release, "B2.zip"), "CrAU");
        UpdateActivity activity = launch();
        Host.waitFor(() -> fragment(activity, "update_found") != null);
        clickOption(activity, 0);
        Host.waitFor(() -> rebootDialogShown(activity) && activity.findViewById(R.id.lv_options) != null);
        assertEquals(app.getString(R.string.update_done), title(activity).toString());
        assertTrue(new File("/data/ota_package/update.zip").isFile());
        assertEquals(UpdateManager.STATE_APPLIED, service.getUpdateStatus());

        // opened again while the update waits for the reboot: the done screen at once
        UpdateActivity again = launch();
        // A second screen over the same service finds the applied update and shows the done screen
        // without a click.
        Host.waitFor(() -> rebootDialogShown(again));
        assertEquals(app.getString(R.string.update_done), title(again).toString());

        clickOption(again, 1);
        assertEquals(app.getString(R.string.update_done), title(again).toString());
        // Option 1 leaves the title as it is at first; only after three seconds of main-looper
        // time does it become update_undone and the status STATE_IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.update_undone), title(again).toString());
        assertEquals(UpdateManager.STATE_IDLE, service.getUpdateStatus());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // By 14 seconds in all, a reboot was asked for with an empty reason, not the "recovery"
        // reason of the full-package flow.
        assertTrue(shadowOf(power).getRebootReasons().contains(""));
    }

    @Test
    public void engineErrorShowsFailure() throws Exception {
        Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class));
        // Only the magic differs from the passing test, and "XXXX" gives the error_ab message.
        Packages.ab(new File(release, "B2.zip"), "XXXX");
        UpdateActivity activity = launch();
        Host.waitFor(() -> fragment(activity, "update_found") != null);
        clickOption(activity, 0);
        Host.waitFor(() -> fragment(activity, "TAG") != null);
        // Runs pending main-looper work so the failure fragment's dialog exists before its view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ((DialogFailureFragment) fragment(activity, "TAG")).getDialog().findViewById(R.id.subTitle1);
        assertEquals(app.getString(R.string.error_ab), message.getText().toString());
        assertFalse(OTAUpdateService2.isAbRunning);

        // the service process died: "try again" still shows the check screen
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Unbinding reports no disconnection here, so the last bound connection is told directly.
        bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(app, OTAUpdateService2.class));
        clickDialog(activity, "TAG", R.id.btConfirm);
        Host.waitFor(() -> fragment(activity, "check_update") != null);
    }
}
