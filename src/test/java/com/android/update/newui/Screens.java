/*
 * Sets up what the UpdateActivity tests share and gives them short ways to read and drive the
 * screen. Before each test, a fresh release folder backs an UpdateServer at update_server_url, the
 * device runs B1, and device control is bound; after each test the server is closed.
 */
package com.android.update.newui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.devicecontrol.services.OTAOperationsService;
import com.android.update.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import stubs.Host;
import stubs.UpdateServer;

/**
 * What the UpdateActivity tests share: a device running build B1, the update server on a
 * release folder, the device control allowing local updates, and a look at the screens.
 */
public abstract class Screens {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected File release;
    protected UpdateServer server;

    @Before
    public void setUpHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // as on Android, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        release = tmp.newFolder("release");
        // With false, Utils.isAB() reports a device without A/B, as UtilsTest shows.
        Host.device("B1", false);
        server = new UpdateServer(release, app.getString(R.string.update_server_url));
        Host.bindDeviceControl(app, new OTAOperationsService(OTAOperationsService.Answer.CONFIGS,
                true, 24, false, false, false, true));
    }

    @After
    public void stopServer() {
        // A test that replaces the server must store the new one here so that this closes it.
        server.close();
    }

    protected static UpdateActivity launch() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    protected static Fragment fragment(UpdateActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static CharSequence title(UpdateActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_title)).getText();
    }

    protected static void clickOption(UpdateActivity activity, int position) {
        ListView options = activity.findViewById(R.id.lv_options);
        // The row view comes from the adapter, and the position doubles as the row id.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
    }

    /** Clicks a button of the dialog shown under tag. */
    protected static void clickDialog(UpdateActivity activity, String tag, int button) {
        // Idling first runs pending fragment transactions, so the fragment is found and its dialog
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) fragment(activity, tag)).getDialog().findViewById(button).performClick();
    }

    protected static boolean rebootDialogShown(UpdateActivity activity) {
        // TAG2 is also the tag of DialogLocalUpdateFragment, so the type tells the countdown from
        // the local update dialog.
        return fragment(activity, "TAG2") instanceof DialogRebootTimerFragment;
    }
}
