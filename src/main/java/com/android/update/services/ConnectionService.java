/*
 * Binds to a remote device-control service, asks it for OTA configuration through an AIDL
 * callback, and turns the reply into a saved local-update preference plus enqueued periodic OTA
 * polling work before stopping itself. onStartCommand records the intent action and either binds
 * or, when already bound, requests configs directly. After binding, onServiceConnected posts
 * message 1 to a background handler thread, which makes the same request. The action is stored in
 * receivedAction before binding so that the connection callback can read it later. Each reply ends
 * in stopSelf, and onDestroy then unbinds and shuts down the handler thread.
 */
package com.android.update.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.update.R;
import com.android.update.utils.Utils;
import com.android.update.works.JobPoolingOTAUpdateWork;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;

public class ConnectionService extends Service {
    private static final String TAG = "ConnectionService";
    /**
     * Static, so its value is shared by every instance of the class in the process; set on
     * connection and cleared on disconnect or destroy.
     */
    private static boolean isBound;
    public static final String ACTION_OTA = "com.wbc.ACTION_OTA";
    public static final String ACTION_GET_CONFIGS = "com.weupdate.ACTION_GET_CONFIGS";
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Null until onServiceConnected runs and again after a disconnect.
     */
    IWBCOTABundleService iRemoteService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Service is connected Thread: " + Thread.currentThread().getName());
            iRemoteService = IWBCOTABundleService.Stub.asInterface(service);
            isBound = true;
            // onServiceConnected runs on the main thread, so the remote call is handed to the
            // background handler as message what==1 instead of being made here.
            if (receivedAction != null && receivedAction.equals(ACTION_GET_CONFIGS)) {
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");
            iRemoteService = null;
            isBound = false;
        }
    };
    /**
     * Last action seen by onStartCommand; null for a null intent. A request that arrives before
     * binding completes is served once the connection callback reads this field.
     */
    private String receivedAction;
    /**
     * Each of the three reply forms feeds one of the two scheduleOTAPeriodic overloads below.
     */
    private IResponseConfigsCallback mCallback = new IResponseConfigsCallback.Stub() {
        @Override
        public void onConfigsResultSchedule(boolean otaEnabled, int interval, boolean isMaintenanceTime, boolean allowLocalUpdate) throws RemoteException {
            Log.i(TAG, "onConfigsResultSchedule Thread= " + Thread.currentThread());
            // The maintenance flag goes into the isInTimeWindow parameter of the four-argument
            // overload.
            scheduleOTAPeriodic(otaEnabled, interval, isMaintenanceTime, allowLocalUpdate);
        }

        @Override
        public void onConfigsResult(boolean otaEnabled, int interval, boolean allowLocalUpdate) throws RemoteException {
            Log.i(TAG, "onConfigsResult Thread= " + Thread.currentThread());
            // This reply has no maintenance or window flag, so false fills the isInTimeWindow
            // slot.
            scheduleOTAPeriodic(otaEnabled, interval, false, allowLocalUpdate);
        }

        @Override
        public void onResult(boolean isOtaEnabled, int interval, boolean isMaintenanceTime, boolean isWindowForceOta, boolean isInTimeWindow, boolean allowLocalUpdate) throws RemoteException {
            Log.i(TAG, "onResult Thread= " + Thread.currentThread());
            scheduleOTAPeriodic(isOtaEnabled, interval, isMaintenanceTime, isWindowForceOta, isInTimeWindow, allowLocalUpdate);
        }

        private void scheduleOTAPeriodic(boolean isVerificationEnabled, int interval, boolean isInTimeWindow, boolean allowLocal) {
            Log.i(TAG, "After getting values: " +
                    "isVerificationEnabled = " + isVerificationEnabled +
                    " interval = "+interval +
                    " isInTimeWindow="+ isInTimeWindow +
                    " allowLocal= " + allowLocal);
            // Saved before the delay, and whether or not OTA turns out to be enabled.
            Utils.saveBooleanPreference(getApplicationContext(), Utils.PREF_ALLOW_LOCAL, allowLocal);

            try {
                // 20*1000 = 20000 ms, so the calling thread pauses 20 seconds before any work is
                // enqueued.
                Thread.sleep(20*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Both conditions are required: enabled with interval 0 or below, for example true
            // with 0, only logs and enqueues nothing.
            if (isVerificationEnabled && interval > 0) {
                Log.i(TAG, "Ota enabled, scheduling periodic verification...");
                JobPoolingOTAUpdateWork.enqueueRequest(interval, isVerificationEnabled, isInTimeWindow, allowLocal);
            } else {
                Log.i(TAG, "Ota disabled, cancelling periodic verification...");
            }
            // Runs after every reply, whether or not work was enqueued, which leads to onDestroy
            // and unbinding.
            stopSelf();
        }

        private void scheduleOTAPeriodic(boolean isOtaEnabled, int interval, boolean isMaintenanceTime, boolean isWindowForceOta, boolean isInTimeWindow, boolean allowLocal) {
            Log.i(TAG, "After getting values: " +
                    "isOtaEnabled = " + isOtaEnabled +
                    " interval = "+interval +
                    " isInTimeWindow="+ isInTimeWindow +
                    " allowLocal= " + allowLocal +
                    " isMaintenanceEnabled= " + isMaintenanceTime+
                    " isWindowForceOta=" + isWindowForceOta
            );
            Utils.saveBooleanPreference(getApplicationContext(), Utils.PREF_ALLOW_LOCAL, allowLocal);

            try {
                Thread.sleep(20*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Unlike the four-argument overload, the disabled case here logs nothing.
            if (isOtaEnabled && interval > 0) {
                Log.i(TAG, "Ota enabled, scheduling periodic verification...");
                // The enabled flag is not passed on because this branch already requires it to be
                // true.
                JobPoolingOTAUpdateWork.enqueueRequest2(interval, isMaintenanceTime, isWindowForceOta, isInTimeWindow, allowLocal);
            }
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "on create...");
        //creating here the thread and the handler
        mHandlerThread = new HandlerThread("OSER");
        mHandlerThread.start();

        // Bound to the HandlerThread's looper, so handleMessage and the remote call run off the
        // main thread.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    try {
                        // Only reached after onServiceConnected has assigned iRemoteService and
                        // then sent the message.
                        iRemoteService.getConfigurations(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // intent is null when the system restarts a sticky service
        receivedAction = intent != null ? intent.getAction() : null;
        // The first start binds and leaves the fetch to onServiceConnected. Later starts reuse the
        // existing connection.
        if (!isBound) {
            bindService();
        } else {
            if (receivedAction != null && receivedAction.equals(ACTION_GET_CONFIGS)) {
                Log.i(TAG, "Service is bound, getting configs...");
                try {
                    iRemoteService.getConfigurations(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // On a restart with a null intent, the action is null, so binding can still happen but no
        // configs are requested.
        return super.onStartCommand(intent, flags, startId);
    }

    private void bindService() {
        Log.i(TAG, "Binding to device control service...");
        Context otaClientContext = getApplicationContext();
        // The package comes from a string resource and the class from Utils.BOX_CONTROL_SER.
        // Together they form an explicit component that receives ACTION_OTA.
        String packageName = otaClientContext.getString(R.string.device_control_package);
        ComponentName cn = new ComponentName(packageName, Utils.BOX_CONTROL_SER);
        Intent it = new Intent(ACTION_OTA);
        it.setComponent(cn);
        // BIND_AUTO_CREATE creates the remote service if it is not already running.
        bindService(it, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unbinds only while the shared flag says a connection exists.
        if (isBound) {
            Log.i(TAG, "unbinding device control service...");
            unbindService(serviceConnection);
            isBound = false;
        }
        serviceConnection = null;
        mCallback = null;

        // Discards pending fetch messages before the looper is told to quit.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mHandlerThread.quitSafely();
        mHandlerThread = null;
        super.onDestroy();
    }
}
