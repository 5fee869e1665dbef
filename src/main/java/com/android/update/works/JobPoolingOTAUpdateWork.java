/*
 * Schedules a periodic WorkManager job, unique under TAG, that needs a connected network and on
 * each run starts OTAUpdateService2 with the flags carried in the work's input data.
 * enqueueRequest and enqueueRequest2 build the same request, and each replaces any existing
 * schedule. Only enqueueRequest2 sets the force flag, so work queued by enqueueRequest reads it as
 * false. cancelRequest removes the schedule by the same unique name.
 */
package com.android.update.works;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.update.Update;
import com.android.update.services.OTAUpdateService2;

import java.util.concurrent.TimeUnit;

public class JobPoolingOTAUpdateWork extends Worker {

    public static final String TAG = "JobPoolingOTAUpdateWork";

    // The key keeps the spelling that work already stored by WorkManager holds.
    public static final String EXTRA_IS_TIME_WINDOW = "EXTRA_IS_TIME_WIDOW";
    public static final String EXTRA_MAINTENANCE_ACTIVE = "EXTRA_MAINTENANCE_ACTIVE";
    /**
     * Private and written only by enqueueRequest2.
     */
    private static final String EXTRA_IS_WINDOW_FORCE = "EXTRA_IS_WINDOW_FORCE";
    public static final String EXTRA_ALLOW_LOCAL = "EXTRA_ALLOW_LOCAL";

    public JobPoolingOTAUpdateWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * interval is in hours, e.g. 6 gives a run about every six hours; 0 falls below WorkManager's
     * 15-minute minimum for periodic work and is raised to it.
     */
    public static void enqueueRequest(int interval, boolean maintenance, boolean isWindow, boolean allowLocal) {

        Data data = new Data.Builder()
                .putBoolean(EXTRA_IS_TIME_WINDOW, isWindow)
                .putBoolean(EXTRA_MAINTENANCE_ACTIVE, maintenance)
                .putBoolean(EXTRA_ALLOW_LOCAL, allowLocal)
                .build();

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest checkRequest =
                new PeriodicWorkRequest.Builder(JobPoolingOTAUpdateWork.class, interval, TimeUnit.HOURS)
                        .setInputData(data)
                        .setConstraints(myConstraints)
                        .build();

        // REPLACE cancels any schedule already held under TAG, so the newest flags take effect.
        WorkManager.getInstance(Update.getInstance())
                .enqueueUniquePeriodicWork(
                        TAG, ExistingPeriodicWorkPolicy.REPLACE, checkRequest
                );
    }


    /**
     * Cancels a schedule made by either enqueue method, since both use TAG as the unique name.
     */
    public static void cancelRequest() {
        WorkManager.getInstance(Update.getInstance())
                .cancelUniqueWork(TAG);
    }

    /**
     * Same request as enqueueRequest plus the force flag; note that isForce comes before isWindow
     * in this parameter list.
     */
    public static void enqueueRequest2(int interval, boolean maintenance, boolean isForce, boolean isWindow, boolean allowLocal) {

        Data data = new Data.Builder()
                .putBoolean(EXTRA_IS_TIME_WINDOW, isWindow)
                .putBoolean(EXTRA_MAINTENANCE_ACTIVE, maintenance)
                .putBoolean(EXTRA_ALLOW_LOCAL, allowLocal)
                .putBoolean(EXTRA_IS_WINDOW_FORCE, isForce)
                .build();

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest checkRequest =
                new PeriodicWorkRequest.Builder(JobPoolingOTAUpdateWork.class, interval, TimeUnit.HOURS)
                        .setInputData(data)
                        .setConstraints(myConstraints)
                        .build();

        WorkManager.getInstance(Update.getInstance())
                .enqueueUniquePeriodicWork(
                        TAG, ExistingPeriodicWorkPolicy.REPLACE, checkRequest
                );
    }


    /**
     * Missing keys read as false. Success is returned right after startService, so the result says
     * only that the service was asked to start, not how the check went.
     */
    @NonNull
    @Override
    public Result doWork() {
        boolean isWindow = getInputData().getBoolean(EXTRA_IS_TIME_WINDOW, false);
        boolean maintenance = getInputData().getBoolean(EXTRA_MAINTENANCE_ACTIVE, false);
        boolean allowLocal = getInputData().getBoolean(EXTRA_ALLOW_LOCAL, false);
        boolean isForce = getInputData().getBoolean(EXTRA_IS_WINDOW_FORCE, false);

        // Passes 0 as the second argument; the flag order here is maintenance, isWindow, isForce,
        // allowLocal.
        Intent updateIntent = OTAUpdateService2.newIntent(getApplicationContext(), 0, maintenance, isWindow, isForce, allowLocal);
        Update.getInstance().startService(updateIntent);

        return Result.success();
    }
}
