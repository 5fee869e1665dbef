/*
 * Runs once, when a network is connected, to bind the device-control package's OTA operations
 * service and ask it through IWBCOTABundleService to call checkReboot. doWork only starts the bind
 * and returns success at once. The remote call happens later in onServiceConnected, which then
 * unbinds. enqueueRequest replaces any pending request under TAG, so at most one check waits at a
 * time.
 */
package com.android.update.works;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.update.R;
import com.android.update.Update;
import com.android.update.utils.Utils;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;

public class RebootCheckWork extends Worker {

    public static final String TAG = "RebootCheckWork";

    public RebootCheckWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueRequest() {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest rebootRequest =
                new OneTimeWorkRequest.Builder(RebootCheckWork.class)
                        .setConstraints(myConstraints)
                        .build();

        WorkManager.getInstance(Update.getInstance())
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, rebootRequest);
    }

    /**
     * Created anew on each doWork run.
     */
    private ServiceConnection serviceConnection;
    private static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    /**
     * Set when the service connects and cleared when it disconnects.
     */
    IWBCOTABundleService iRemoteService;

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Connecting to device control service...");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i(TAG, "Service is connected Thread= " + Thread.currentThread());
                // Stub.asInterface wraps the binder in a proxy for the remote interface.
                iRemoteService = IWBCOTABundleService.Stub.asInterface(iBinder);
                Log.i(TAG, "Performing reboot check...");
                try {
                    // A RemoteException is only logged, because the worker has already reported
                    // success.
                    iRemoteService.checkReboot();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Unbinds right after the single call, whether or not it succeeded, so the service
                // is not kept bound.
                getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i(TAG, "Service is disconnected");
                iRemoteService = null;
            }
        };

        ComponentName componentName = new ComponentName(getApplicationContext().getString(R.string.device_control_package),
                Utils.BOX_CONTROL_SER);
        // The explicit component picks the service for the ACTION_OTA intent; doWork returns
        // success whatever bindService reports.
        Intent intent = new Intent(ACTION_OTA);
        intent.setComponent(componentName);
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return Result.success();
    }
}
