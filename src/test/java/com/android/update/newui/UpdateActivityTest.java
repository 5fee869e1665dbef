/*
 * Checks for updates against the UpdateServer: what the release folder holds decides between no
 * update and a new version. A closed server gives a failure dialog, whose "try again" works once
 * the server is back. The second test launches the screen with a validated rom bundle and a
 * command: a forced rom downloads on its own, while an unforced one only shows the update.
 */
package com.android.update.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.update.Packages;
import com.android.update.R;
import com.android.update.services.OTAUpdateService2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.Host;
import stubs.UpdateServer;

/** Checking for updates, and a launch with a validated rom. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest extends Screens {

    @Test
    public void checksForUpdates() throws Exception {
        Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class));
        UpdateActivity activity = launch();
        // the server holds no release
        Host.waitFor(() -> title(activity).equals(app.getString(R.string.no_update)));

        // the server holds the build the device runs
        File zip = Packages.full(new File(release, "B1.zip"), Packages.POST_BUILD);
        clickOption(activity, 0);
        // The title turns to checking_update as soon as the option is clicked, before the check
        // ends.
        assertEquals(app.getString(R.string.checking_update), title(activity));
        Host.waitFor(() -> title(activity).equals(app.getString(R.string.no_update)));

        // As B2, the same package is newer than the B1 the device runs, so it is offered.
        zip.renameTo(new File(release, "B2.zip"));
        clickOption(activity, 0);
        Host.waitFor(() -> fragment(activity, "update_found") != null);
        assertEquals("New version: B2", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());

        // the server is down: the failure dialog, whose "try again" checks again; a check that
        // fails once its screen is closed changes no screen
        server.close();
        ActivityController<UpdateActivity> closed = Robolectric.buildActivity(UpdateActivity.class).setup();
        Host.waitFor(() -> fragment(closed.get(), "TAG") != null);
        clickDialog(closed.get(), "TAG", R.id.btConfirm);
        // The first screen is destroyed while its retry still runs against the closed server.
        closed.pause().stop().destroy();
        UpdateActivity failed = launch();
        Host.waitFor(() -> fragment(failed, "TAG") != null);
        // A new server on the same folder and URL; storing it in server lets Screens close it.
        server = new UpdateServer(release, app.getString(R.string.update_server_url));
        clickDialog(failed, "TAG", R.id.btConfirm);
        Host.waitFor(() -> fragment(failed, "update_found") != null);
    }

    @Test
    public void launchesWithValidatedRom() throws Exception {
        Packages.full(new File(release, "B2.zip"), Packages.POST_BUILD);
        // after a screen opened through the device control, a forced rom with COMMAND 2
        // downloads without a click, and closing undoes only its own binding
        Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class));
        Robolectric.buildActivity(UpdateActivity.class).setup().destroy();
        ActivityController<UpdateActivity> forced = launchWith(validatedRom(true), 2);
        Host.waitFor(() -> rebootDialogShown(forced.get()));
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        forced.destroy();
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());

        UpdateActivity notForced = launchWith(validatedRom(false), 2).get();
        Host.waitFor(() -> fragment(notForced, "update_found") != null);
        // With no progress fragment, the unforced rom started no download.
        assertNull(fragment(notForced, "progress"));
    }

    private Bundle validatedRom(boolean force) throws Exception {
        // Reads the JSON the UpdateServer serves at the app's URL, so the bundle matches what a
        // check would find.
        JsonObject rom = JsonParser.parseString(IOUtils.toString(
                new URL(app.getString(R.string.update_server_url)), StandardCharsets.UTF_8)).getAsJsonObject();
        rom.addProperty("forceUpdate", force);
        Bundle bundle = new Bundle();
        // The rom goes into the bundle as JSON text under JSON_RESPONSE.
        bundle.putString("JSON_RESPONSE", rom.toString());
        return bundle;
    }

    private ActivityController<UpdateActivity> launchWith(Bundle rom, int command) {
        // The same bundle goes to the service's bind intent and to the activity's launch intent.
        Host.bindUpdateService(app, new Intent(app, OTAUpdateService2.class).putExtra("EXTRA_VALIDATED_ROM", rom));
        Intent launch = new Intent(app, UpdateActivity.class)
                .putExtra("EXTRA_VALIDATED_ROM", rom)
                .putExtra("com.android.update.extra.COMMAND", command);
        return Robolectric.buildActivity(UpdateActivity.class, launch).setup();
    }
}
