/*
 * Tests the full-package paths: a download to /cache/update.zip that writes the recovery command,
 * a package that vanishes before download and succeeds on "try again", and a zip installed from
 * external storage. Each test starts with OTAUpdateService2 bound and no command file, so it reads
 * only what its own flow wrote.
 */
package com.android.update.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.update.Packages;
import com.android.update.R;
import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.SharedPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import stubs.Host;

/** Download and install, and a local update. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends Screens {
    private static final File COMMAND = new File("/cache/recovery/command");

    @Before
    public void bindService() {
        // JUnit runs the @Before of Screens first, so app is set before this binding. Deleting
        // COMMAND keeps an earlier test's command out of this one.
        Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class));
        COMMAND.delete();
    }

    @Test
    public void downloadsAndRebootsIntoRecovery() throws Exception {
        File zip = Packages.full(new File(release, "B2.zip"), Packages.POST_BUILD);
        // A controller, unlike launch(), lets the same activity be recreated later.
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity activity = controller.get();
        Host.waitFor(() -> fragment(activity, "update_found") != null);
        clickOption(activity, 0);
        Host.waitFor(() -> rebootDialogShown(activity));

        assertEquals("100%", ((TextView) activity.findViewById(R.id.tx_perc)).getText().toString());
        assertTrue(FileUtils.contentEquals(zip, new File("/cache/update.zip")));
        // Without a wipe, the command holds only the package path and the default locale, one per
        // line.
        assertEquals("--update_package=/cache/update.zip\n--locale=" + Locale.getDefault() + "\n",
                FileUtils.readFileToString(COMMAND, StandardCharsets.UTF_8));

        // recreated, as on a configuration change: one countdown, one reboot
        controller.recreate();
        // Eleven seconds let the countdown run out. singletonList proves the recreated screen
        // caused no second reboot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(Collections.singletonList("recovery"), shadowOf(power).getRebootReasons());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Before rebooting, the app records that the reboot is for an update and that B1 ran
        // before it.
        assertTrue(prefs.getBoolean(SharedPreferences.PREF_REBOOT_REASON_UPDATE, false));
        assertEquals("B1", prefs.getString(SharedPreferences.PREF_VERSION_BEFORE_REBOOT, null));
    }

    @Test
    public void lostPackageShowsFailureAndTryAgainDownloadsAgain() throws Exception {
        File zip = Packages.full(new File(release, "B2.zip"), Packages.POST_BUILD);
        UpdateActivity activity = launch();
        Host.waitFor(() -> fragment(activity, "update_found") != null);
        // Moving the zip out after the check found it makes the download fail.
        File moved = new File(tmp.getRoot(), "B2.zip");
        zip.renameTo(moved);
        clickOption(activity, 0);
        Host.waitFor(() -> fragment(activity, "TAG") != null);
        // A failed download writes no recovery command.
        assertFalse(COMMAND.exists());

        // With the package back, "try again" downloads it and reaches the countdown.
        moved.renameTo(zip);
        clickDialog(activity, "TAG", R.id.btConfirm);
        Host.waitFor(() -> rebootDialogShown(activity));
    }

    @Test
    public void installsLocalZip() throws Exception {
        UpdateActivity activity = launch();
        Host.waitFor(() -> title(activity).equals(app.getString(R.string.no_update)));

        // no zip on the device: the failure dialog
        clickOption(activity, 1);
        // Option 1 opens the local update dialog under TAG2. Confirming it with no update.zip in
        // external storage gives the failure dialog.
        clickDialog(activity, "TAG2", R.id.btConfirm);
        Host.waitFor(() -> fragment(activity, "TAG") != null);

        File zip = Packages.full(new File(Environment.getExternalStorageDirectory(), "update.zip"), Packages.POST_BUILD);
        clickOption(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView path = ((DialogLocalUpdateFragment) fragment(activity, "TAG2")).getDialog().findViewById(R.id.label_info);
        // The dialog shows the absolute path of the zip it will install.
        assertEquals(zip.getAbsolutePath(), path.getText().toString());
        clickDialog(activity, "TAG2", R.id.btConfirm);
        Host.waitFor(() -> rebootDialogShown(activity));
        assertTrue(FileUtils.readFileToString(COMMAND, StandardCharsets.UTF_8).startsWith("--update_package=/cache/update.zip\n"));
    }
}
