/*
 * Runs the on-device update screen. Unless the launching intent already carries a validated ROM
 * bundle, it first binds a box-control service to fetch configuration, and that result then binds
 * the local update service, which checks for, downloads or installs an update. Service results
 * arrive through AIDL callback stubs, possibly off the main thread, and are turned into Messages
 * for a main-looper Handler. The Handler stores each message code in currentStatus and swaps the
 * fragment shown in the settingsFragment container. The activity is also the ICheckUpdateListener
 * for its fragments and dialogs, so confirm, retry and reset actions come back here. onDestroy
 * cancels pending work, unbinds both services and nulls the Handler so late callbacks post
 * nothing.
 */
package com.android.update.newui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.update.R;
import com.android.update.services.OTAUpdateService2;
import com.android.update.utils.UpdateManager;
import com.android.update.utils.Utils;
import com.brimevia.services.newapiretrofit.models.Rom;
import com.brimevia.services.volley.GsonInstance;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IResponseOTAUpdateABCallback;
import com.brimevia.wbcotalibrary.aidl.IResponseOTAUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;
import com.brimevia.wbcotalibrary.aidl.IWBCOTAService;

import java.io.File;

public class UpdateActivity extends FragmentActivity implements ICheckUpdateListener {
    private static final String TAG = "UpdateActivity";

    static final String OTA_UPDATE_SERVICE = "com.android.update.services.OTAUpdateService2";

    /**
     * Action put on the box-control bind intent, which also names an explicit component, so only
     * that service is bound.
     */
    private static final String ACTION_BIND_OTA = "com.wbc.ACTION_OTA";

    /**
     * Message codes handled by mHandler; they are also stored in currentStatus and passed as the
     * status to DialogFailureFragment.
     */
    protected static final int UPDATE_FOUND = 0;
    protected static final int INITIAL_UI = 1;
    protected static final int PROGRESS = 2;
    protected static final int FORCE_UPDATE = 3;
    protected static final int CHANGE_TO_AB = 4;
    protected static final int PROGRESS_AB = 5;
    protected static final int UPDATE_AB_END = 6;
    protected static final int ERROR_AB = 7;

    /**
     * Set from the bindService return value and from the connection callbacks; onDestroy unbinds
     * only connections whose flag is still true.
     */
    private boolean isBound = false;
    private boolean isDCbound = false;
    Intent intent;
    private boolean isLocalAllowed = false;
    /**
     * Becomes true at the first PROGRESS message and is never reset; onDestroy then asks the
     * service to cancel the download.
     */
    private boolean isDownloading = false;
    /**
     * Last message code handled, or PROGRESS set directly when a download starts; onStart, onError
     * and the failure dialog read it.
     */
    private int currentStatus = INITIAL_UI;
    /**
     * Current CheckUpdateFragment, kept so onFailed can ask it to retry; null until showLoading or
     * onFailed creates one.
     */
    private IFailedListener failedListener;
    /**
     * Current UpdateProgressFragment; the A/B handlers call it without a null check, so
     * showProgressUI must have run first.
     */
    private IProgressListener listener;
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Assigned before the switch, so a code with no case still becomes the current status.
            currentStatus = msg.what;
            switch (msg.what){
                case UPDATE_FOUND:
                    rom = (Rom)msg.obj;
                    showUpdateFound();
                    break;
                case PROGRESS:
                    isDownloading = true;
                    // arg2 carries the percentage; the first progress message also builds the
                    // progress screen if none exists yet.
                    updateProgress(msg.arg2);
                    break;
                case INITIAL_UI:
                    // Clearing rom makes the next service connection start a fresh update check
                    // instead of reusing an old result.
                    rom = null;
                    showLoading(false, isLocalAllowed);
                    break;
                case FORCE_UPDATE:
                    showProgressUI();
                    break;
                case CHANGE_TO_AB:
                    showABUI();
                    break;
                case PROGRESS_AB:
                    onProgressAB(msg.arg2);
                    break;
                case UPDATE_AB_END:
                    showABInfoUI();
                    break;
                case ERROR_AB:
                    // arg1 holds a string resource id that the failure dialog shows as its
                    // message.
                    showFailedDialog(ERROR_AB, msg.arg1);
                    break;
            }
        }
    };
    private Rom rom;
    IWBCOTABundleService iBoxcontrolRemoteService;
    private IWBCOTAService iRemoteService;
    private int command;
    private Bundle bundle;
    private ServiceConnection serviceboxConnection;
    private ServiceConnection serviceConnection;

    /**
     * Each of the three configuration results ends in startOtaService, which only uses the
     * local-allowed flag; otaEnabled and the other values are ignored here.
     */
    private IResponseConfigsCallback mCallbackConfigs = new IResponseConfigsCallback.Stub() {
        @Override
        public void onConfigsResultSchedule(boolean otaEnabled, int interval, boolean isMaintenanceTime, boolean isLocalAllowed) throws RemoteException {
            Log.i(TAG, "onConfigsResultSchedule Thread: "+Thread.currentThread());
            startOtaService(isLocalAllowed);
        }

        @Override
        public void onConfigsResult(boolean otaEnabled, int interval, boolean isLocalAllowed) throws RemoteException {
            Log.i(TAG, "onConfigsResult Thread: "+Thread.currentThread());
            startOtaService(isLocalAllowed);
        }

        @Override
        public void onResult(boolean isOtaEnabled, int interval, boolean isMaintenanceTime, boolean isWindowForceOta, boolean isInTimeWindow, boolean isLocalAllowed) throws RemoteException {
            startOtaService(isLocalAllowed);
        }

        private void startOtaService(boolean isLocalAllowed) {
            // Persisted because the intent path in onCreate reads this preference instead of the
            // intent extra.
            Utils.saveBooleanPreference(getApplicationContext(), Utils.PREF_ALLOW_LOCAL, isLocalAllowed);
            intent = new Intent(UpdateActivity.this, OTAUpdateService2.class);
            Log.i(TAG, "Starting ota update service binding...");
            UpdateActivity.this.isLocalAllowed = isLocalAllowed;
            intent.putExtra("com.android.update.extra.COMMAND", 1);
            intent.putExtra("EXTRA_IS_LOCAL_ALLOWED", UpdateActivity.this.isLocalAllowed);
            // serviceConnection is created in onCreate before the box-control bind, so it is set
            // by the time configurations arrive.
            isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };


    /**
     * A/B install callbacks; each forwards to mHandler, checking for null because onDestroy clears
     * it.
     */
    private IResponseOTAUpdateABCallback callback = new IResponseOTAUpdateABCallback.Stub() {
        @Override
        public void changeToAB() throws RemoteException {
            if(mHandler!=null) {
                mHandler.sendEmptyMessage(CHANGE_TO_AB);
            }
        }

        @Override
        public void onProgress(int progress) throws RemoteException {

            if(mHandler!=null){
                Message msg = new Message();
                msg.what = PROGRESS_AB;
                msg.arg2 = progress;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(int errorCode) throws RemoteException {

            if(mHandler!=null) {
                switch (errorCode) {
                    // Error codes are compared with string resource ids: the two known ids become
                    // an ERROR_AB dialog with that text, and any other code is handled like a
                    // finished A/B update.
                    case R.string.error_ab:
                        Message msg = new Message();
                        msg.arg1 = R.string.error_ab;
                        msg.what = ERROR_AB;
                        mHandler.sendMessage(msg);
                        break;
                    case R.string.error_preparing_ab:
                        Message msg2 = new Message();
                        msg2.arg1 = R.string.error_preparing_ab;
                        msg2.what = ERROR_AB;
                        mHandler.sendMessage(msg2);
                        break;
                    default:
                        mHandler.sendEmptyMessage(UPDATE_AB_END);
                        break;
                }
            }else{
                Log.i(TAG, "Handler is null");
            }
        }

        @Override
        public void onEnd() throws RemoteException {
            if(mHandler!=null) {
                mHandler.sendEmptyMessage(UPDATE_AB_END);
            }
        }
    };

    private void showABInfoUI() {
        // Ends the A/B flow by showing the done screen with a non-cancelable reboot dialog in A/B
        // mode.
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsFragment, UpdateABDoneFragment.newInstance())
                .commit();
        showRebootDialog(true);
    }

    private void showABUI() {
        listener.onChangeABInstallation();
        listener.setIndeterminate(true);
    }

    private void onProgressAB(int progress) {
        listener.onProgressUpdate(progress, getString(R.string.running_update_ab));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // On connect it requests configurations with mCallbackConfigs, which then binds the update
        // service.
        serviceboxConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "Box control service is connected");
                iBoxcontrolRemoteService = IWBCOTABundleService.Stub.asInterface(service);
                isDCbound = true;
                try {
                    iBoxcontrolRemoteService.getConfigurations(mCallbackConfigs);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "Box control service is disconnected");
                isDCbound = false;
            }
        };

        serviceConnection = new ServiceConnection() {
            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "Service is connected");
                iRemoteService = IWBCOTAService.Stub.asInterface(service);
                isBound = true;
                try {
                    // An A/B update already applied skips the update check and goes straight to
                    // the end screen.
                    if(iRemoteService.getUpdateStatus()==UpdateManager.STATE_APPLIED && callback!=null){
                        Log.i(TAG, "Showing end");
                        callback.onEnd();
                    } else if (rom == null){
                        Log.i(TAG, "Rom is null, checking updates...");
                        iRemoteService.checkOTAUpdate(callbackUpdates);

                    }else if(command == 2 || command == 0) {
                        Log.i(TAG, "Command: " + command);
                        if (rom.isForceUpdate()) {
                            onConfirmationClicked(false);
                        } else {
                            callbackUpdates.onUpdateResult(bundle);
                        }
                    }
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                }
            }

            // Called when the connection with the service disconnect unexpectedly
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "Service is disconnected");
                isBound = false;
                iRemoteService = null;
            }
        };
        // Shared with startOtaService, which replaces it, so the validated bundle is attached only
        // on this intent path.
        intent = new Intent(this, OTAUpdateService2.class);
        boolean localService = false;
        if(getIntent()!=null && getIntent().hasExtra("EXTRA_VALIDATED_ROM")){
            bundle = getIntent().getBundleExtra("EXTRA_VALIDATED_ROM");
            String jsonResponse = bundle.getString("JSON_RESPONSE");
            Log.i(TAG, "On OTA result: "+jsonResponse);
            rom = GsonInstance.getInstance().getGson().fromJson(jsonResponse, Rom.class);
            // Defaults to -1 when the extra is absent, which matches none of the commands handled
            // in onStart or on connection.
            command = getIntent().getIntExtra("com.android.update.extra.COMMAND", -1);
            isLocalAllowed = getIntent().getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false);
            intent.putExtra("EXTRA_VALIDATED_ROM", bundle);
            localService = true;
        }

        if(localService) {
            Log.i(TAG, "Starting ota update service binding...");
            // The stored preference overrides the value just read from the intent extra.
            isLocalAllowed = Utils.getBooleanPreference(this, Utils.PREF_ALLOW_LOCAL, false);
            intent.putExtra("com.android.update.extra.COMMAND", 1);
            intent.putExtra("EXTRA_IS_LOCAL_ALLOWED", isLocalAllowed);
            isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            Log.i(TAG, "Get configurations first, binding to box control...");
            ComponentName name = new ComponentName(getApplicationContext().getString(R.string.device_control_package), Utils.BOX_CONTROL_SER);
            // Local variable that shadows the intent field; the package comes from resources and
            // the class from Utils.BOX_CONTROL_SER.
            Intent intent = new Intent(ACTION_BIND_OTA);
            intent.setComponent(name);
            isDCbound = bindService(intent, serviceboxConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // command becomes 2 only through the intent path, where rom was also parsed, so rom is
        // dereferenced only on that path.
        // A download already started (currentStatus PROGRESS) is left running.
        if(command == 2 && rom.isForceUpdate()){
            if(currentStatus != PROGRESS) {
                onConfirmationClicked(false);
            }
        }else {
            showLoading(true, isLocalAllowed);
        }
    }

    private void showUpdateFound() {
        // Tagged "update_found" so the fragment can be found again by tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsFragment, UpdateFoundFragment.newInstance(rom), "update_found")
                .commit();
    }

    private IResponseOTAUpdateCallback callbackUpdates = new IResponseOTAUpdateCallback.Stub() {

        @Override
        public void onUpdateResult(Bundle map) throws RemoteException {
            Log.i(TAG, "onUpdateResult Thread= "+ Thread.currentThread().getName());
            // Stored even when null, so a later replay through onUpdateResult uses this latest
            // result.
            bundle = map;
            if(map!=null) {
                String jsonResponse = map.getString("JSON_RESPONSE");
                Log.i(TAG, "On OTA result: "+jsonResponse);
                // The JSON is parsed into a Rom on the callback's thread before anything is posted
                // to the Handler.
                rom = GsonInstance.getInstance().getGson().fromJson(jsonResponse, Rom.class);
            }
            if(mHandler!=null) {
                Message message = new Message();
                // A null bundle means no update was found; INITIAL_UI clears rom and shows the
                // non-checking loading screen.
                if(map!=null) {
                    message.obj = rom;
                    message.what = UPDATE_FOUND;
                    mHandler.sendMessage(message);
                }else {
                    message.what = INITIAL_UI;
                    mHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onProgress(int progress) throws RemoteException {
            Log.i(TAG, "Received progress: "+progress+" thread: "+Thread.currentThread().getName());
            if(mHandler!=null){
                Message msg = new Message();
                msg.arg2 = progress;
                msg.what = PROGRESS;
                mHandler.sendMessage(msg);
            }

        }

        @Override
        public void onError(String message, int errorCode) throws RemoteException {
            Log.e(TAG, "Error: "+message+" code: "+errorCode);
            // Posted to the main thread because it reads currentStatus and shows dialogs. Errors
            // arriving in any state other than INITIAL_UI or PROGRESS, or once the activity is
            // stopped or destroyed, are ignored.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(getSupportFragmentManager().isStateSaved()){
                        return;
                    }
                    if(currentStatus == INITIAL_UI){
                        showLoading(false, isLocalAllowed);
                        showFailedDialog(currentStatus, -1);
                    }else if(currentStatus == PROGRESS){
                        // Code 1008 only shows the service message as a short toast and leaves the
                        // progress screen in place; every other code during PROGRESS opens the
                        // failure dialog.
                        if(errorCode == 1008){
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }else{
                            showFailedDialog(currentStatus, -1);
                        }
                    }
                }
            });
        }

        @Override
        public void onReboot(boolean isAB) throws RemoteException {
            if(mHandler!=null) {
                // Posted so the reboot dialog is created on the main thread; a null Handler after
                // destruction drops it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRebootDialog(isAB);
                    }
                });
            }
        }


    };

    private void showLoading(boolean checking, boolean isLocalAllowed) {
        // A new fragment on each call; checking tells it whether a check is running, and
        // isLocalAllowed whether local updates are offered.
        failedListener = CheckUpdateFragment.newInstance(isLocalAllowed, checking);
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsFragment, (CheckUpdateFragment) failedListener, "check_update")
                .commit();
    }

    private void showProgressUI(){
        // Each call replaces listener with a new fragment, so updates go to the one just shown.
        listener = UpdateProgressFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsFragment, (UpdateProgressFragment) listener, "progress")
                .commit();
    }

    private void updateProgress(int progress) {
        if(listener == null){
            showProgressUI();
        }
        listener.onProgressUpdate(progress, getString(R.string.status_system_downloading));
        // At exactly 100 with no A/B run active, the download is treated as done; for example
        // progress 100 and isAbRunning false show the non-A/B reboot dialog.
        if(progress == 100 && !OTAUpdateService2.isAbRunning){
            showRebootDialog(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an active download first, then any A/B installation, then unbinds and clears the
        // Handler, so callbacks that arrive afterwards find it null.
        if(isDownloading) {
            if (iRemoteService != null) {
                try {
                    iRemoteService.cancelDownload(callbackUpdates, callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // On A/B devices cancellation is requested whenever the service is connected, whether or
        // not a download ran.
        if(Utils.isAB() && iRemoteService != null){
            try {
                iRemoteService.cancelABInstallation(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // unbindService is called only for a connection that was bound and has not reported a
        // disconnection; isBound and isDCbound track that.
        if(serviceConnection!=null && isBound){
            unbindService(serviceConnection);
        }
        serviceConnection = null;
        if(serviceboxConnection!=null && isDCbound){
            unbindService(serviceboxConnection);
        }
        serviceboxConnection = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }

    @Override
    public void checkUpdates() {
        if(iRemoteService!=null){
            try {
                Log.i(TAG, "Checking OTA updates...");
                iRemoteService.checkOTAUpdate(callbackUpdates);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void checkLocalUpdates() {
        // Scans only the top level of external storage; the last listed file whose name contains
        // ".zip" wins, in whatever order listFiles returns.
        File rootDir = Environment.getExternalStorageDirectory();
        Log.i(TAG, "Local update: "+Environment.getExternalStorageDirectory().getPath());
        File[] files = rootDir.listFiles();
        // If no zip is found, the no_local_update message text itself becomes the path stored in
        // rom and shown in the dialog.
        String zipPath = getString(R.string.no_local_update);
        if(files!=null){
            for(File f: files){
                if(f.getName().contains(".zip")){
                    zipPath = f.getAbsolutePath();
                }
            }
        }

        // Replaces any found ROM with one that holds only this path, so a confirmed local update
        // installs this file.
        rom = new Rom();
        rom.setPath(zipPath);

        DialogLocalUpdateFragment localUpdateFragment =DialogLocalUpdateFragment.newInstance(zipPath);
        localUpdateFragment.setListener(this);
        localUpdateFragment.show(getSupportFragmentManager(), "TAG2");
    }


    @Override
    public void onConfirmationClicked(boolean local) {
        if(iRemoteService!=null && rom!=null){
            Log.i(TAG, "on confirm clicked");
            //Show download
            try {
                if(!local) {
                    // Set before starting, so errors show the failure dialog and onStart does not
                    // start a forced download again.
                    currentStatus = PROGRESS;
                    showProgressUI();
                    iRemoteService.startDownload(rom.getPath(), rom.isWipeData(), callbackUpdates, callback);
                }else{
                    // The local install passes only callbackUpdates, so no A/B callbacks arrive
                    // for it.
                    iRemoteService.startlocalUpdate(rom.getPath(), rom.isWipeData(), callbackUpdates);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call is reported with a failure dialog for the current status.
                showFailedDialog(currentStatus, -1);
            }

        }
    }

    @Override
    public void onFailed() {
        // Without a check_update fragment on screen, it shows one, reusing the existing instance
        // if any, and starts a new check; otherwise it asks that fragment to retry.
        if(getSupportFragmentManager().findFragmentByTag("check_update")==null) {
            if(failedListener == null){
                failedListener = CheckUpdateFragment.newInstance(isLocalAllowed, false);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.settingsFragment, (CheckUpdateFragment) failedListener, "check_update")
                    .commit();
            Log.i(TAG, "Rom is null, checking updates...");
            // checkUpdates starts no check without a connected service.
            checkUpdates();
        }else{
            if(failedListener!=null){
                failedListener.onTryAgain();
            }
        }
    }

    @Override
    public void onInstallationReset() {
        try {
            if(iRemoteService!=null) {
                // Asks the service to reset the A/B installation; results return through callback.
                iRemoteService.resetABInstallation(callback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field; skipping when the fragment manager is destroyed avoids
     * showing a dialog on a dead activity.
     */
    private void showFailedDialog(int currentStatus, int stringResource) {
        if(getSupportFragmentManager().isDestroyed()){
            return;
        }
        DialogFailureFragment failureFragment = DialogFailureFragment.newInstance(currentStatus, stringResource);
        failureFragment.setListener(this);
        failureFragment.show(getSupportFragmentManager(), "TAG");
    }

    private void showRebootDialog(boolean isAB) {
        if(getSupportFragmentManager().isDestroyed()){
            return;
        }
        DialogRebootTimerFragment rebootTimerFragment = DialogRebootTimerFragment.newInstance(isAB);
        // Non-cancelable, so the dialog cannot be dismissed with back or an outside touch; it
        // shares the "TAG2" tag with the local-update dialog.
        rebootTimerFragment.setCancelable(false);
        rebootTimerFragment.show(getSupportFragmentManager(),"TAG2");
    }
}
