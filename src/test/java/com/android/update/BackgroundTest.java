/*
 * Tests, under Robolectric, the scheduling and background paths with stub services and a stub
 * update server. WorkManager runs on a synchronous executor, so marking a work's constraints met
 * runs it before the call returns. configure binds a device-control stub, runs ConnectionService
 * until it stops itself, and returns the extras of the service started by any check work enqueued.
 * The other tests run a background check into UpdateActivity and a reboot check. A last test
 * checks that the test screen copies only a package whose post-build matches the device.
 */
package com.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.devicecontrol.services.OTAOperationsService;
import com.android.update.newui.TestActivity;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.ConnectionService;
import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.Utils;
import com.android.update.works.JobPoolingOTAUpdateWork;
import com.android.update.works.RebootCheckWork;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import stubs.Host;
import stubs.UpdateServer;

/** Configuration, background check, reboot check and the test download screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The synchronous executor makes setAllConstraintsMet run the work on the test thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Every test starts with Host.device("B1", false).
        Host.device("B1", false);
    }

    @Test
    public void configurationSchedulesBackgroundCheck() throws Exception {
        // A CONFIGS answer enqueues no check work, so configure returns null, and only the
        // local-update preference is stored.
        assertNull(configure(new OTAOperationsService(OTAOperationsService.Answer.CONFIGS, false, 12, true, true, true, true)));
        assertTrue(Utils.getBooleanPreference(app, Utils.PREF_ALLOW_LOCAL, false));

        // the maintenance flag stands for the time window, ota enabled for maintenance
        Bundle schedule = configure(new OTAOperationsService(OTAOperationsService.Answer.SCHEDULE, true, 6, true, false, false, false));
        // Expected extras: maintenance and window set, force and local not set.
        assertExtras(schedule, true, true, false, false);
        // A default of true proves that false was actually stored.
        assertFalse(Utils.getBooleanPreference(app, Utils.PREF_ALLOW_LOCAL, true));

        Bundle result = configure(new OTAOperationsService(OTAOperationsService.Answer.RESULT, true, 6, false, true, true, true));
        // Expected extras: window, force and local set, maintenance not set.
        assertExtras(result, false, true, true, true);
    }

    /** Starts ConnectionService on deviceControl's answer; runs the work it enqueued, if any. */
    private Bundle configure(OTAOperationsService deviceControl) throws Exception {
        Host.bindDeviceControl(app, deviceControl);
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class,
                new Intent(ConnectionService.ACTION_GET_CONFIGS)).create().startCommand(0, 1);
        // ConnectionService works asynchronously, so the test waits until it has stopped itself.
        Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(JobPoolingOTAUpdateWork.TAG).get();
        // No enqueued check work means the answer did not schedule one.
        if (work.isEmpty()) {
            return null;
        }
        // Cleared so that the next started service is the one started by this work.
        shadowOf(app).clearStartedServices();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.get(0).getId());
        return shadowOf(app).getNextStartedService().getExtras();
    }

    /**
     * The keys are the literal strings that OTAUpdateService2 uses for its extras.
     */
    private static void assertExtras(Bundle started, boolean maintenance, boolean window, boolean force, boolean local) {
        assertEquals(maintenance, started.getBoolean("EXTRA_MAINTENANCE"));
        assertEquals(window, started.getBoolean("EXTRA_IS_WINDOW"));
        assertEquals(force, started.getBoolean("EXTRA_IS_FORCE"));
        assertEquals(local, started.getBoolean("EXTRA_IS_LOCAL_ALLOWED"));
    }

    @Test
    public void backgroundCheckOpensUpdateActivity() throws Exception {
        File release = tmp.newFolder();
        Packages.full(new File(release, "B2.zip"), Packages.POST_BUILD);
        // Serves the release folder at the update server URL until the try block closes it.
        try (UpdateServer ignored = new UpdateServer(release, app.getString(R.string.update_server_url))) {
            JobPoolingOTAUpdateWork.enqueueRequest2(1, true, true, true, true);
            WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(JobPoolingOTAUpdateWork.TAG).get().get(0);
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(OTAUpdateService2.class.getName(), start.getComponent().getClassName());
            // The service is started with the exact intent the work produced, as on a device.
            OTAUpdateService2 service = Robolectric.buildService(OTAUpdateService2.class, start).create().startCommand(0, 1).get();
            // stopSelf comes after the executor's task, so once it has happened the activity has
            // been started.
            Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // 2 because both window and force were passed, which overrides the enqueued command 1.
        assertEquals(2, opened.getIntExtra("com.android.update.extra.COMMAND", -1));
        assertTrue(opened.getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false));
        // The validated rom carries the server's raw JSON, here with build B2.
        assertTrue(opened.getBundleExtra("EXTRA_VALIDATED_ROM").getString("JSON_RESPONSE").contains("\"build\":\"B2\""));
    }

    @Test
    public void rebootCheckAsksDeviceControl() throws Exception {
        OTAOperationsService deviceControl = new OTAOperationsService(OTAOperationsService.Answer.CONFIGS, true, 1, false, false, false, false);
        Host.bindDeviceControl(app, deviceControl);
        RebootCheckWork.enqueueRequest();
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RebootCheckWork.TAG).get().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        // The reboot check is done once the device-control stub has counted one request.
        Host.waitFor(() -> deviceControl.rebootChecks == 1);
    }

    @Test
    public void testScreenCopiesOnlyPackageForThisDevice() throws Exception {
        File folder = tmp.newFolder();
        File target = new File("/data/ota_package/update.zip");
        // Deleted first so that a copy left by an earlier run cannot pass the checks.
        target.delete();
        try (UpdateServer ignored = new UpdateServer(folder, "http://files.example/check")) {
            TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
            Packages.full(new File(folder, "ota-update.zip"), "post-build=other/device:user/release-keys");
            activity.findViewById(R.id.bt).performClick();
            Host.waitFor(() -> downloads() == 1);
            // The first package has another post-build, so it is downloaded but not copied.
            assertFalse(target.exists());

            File zip = Packages.full(new File(folder, "ota-update.zip"), Packages.POST_BUILD);
            activity.findViewById(R.id.bt).performClick();
            Host.waitFor(() -> downloads() == 2);
            // The second package carries the matching post-build and is copied byte for byte.
            assertTrue(FileUtils.contentEquals(zip, target));
        }
    }

    /**
     * The count keeps growing across clicks, which is why the test waits for 1 and then for 2.
     */
    private static long downloads() {
        return ShadowLog.getLogsForTag("TestActivity").stream().filter(l -> l.msg.equals("Download completed!")).count();
    }
}
