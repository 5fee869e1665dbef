/*
 * Shows a reboot countdown dialog that restarts the device when its confirm button is pressed or
 * when the countdown ends. newInstance stores the isAb flag in the argument bundle; onCreateDialog
 * reads it, shows 10 in the subtitle and starts the timer, whose ticks rewrite the subtitle and
 * whose finish runs the same reboot path as the button. With isAb set the reboot goes straight
 * through PowerManager; otherwise the stored reboot reason is cleared before Utils.reboot is
 * called.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.update.R;
import com.android.update.Update;
import com.android.update.utils.SharedPreferences;
import com.android.update.utils.Utils;

import java.util.concurrent.TimeUnit;

public class DialogRebootTimerFragment extends DialogFragment {
    private static String EXTRA_ITEM = "extra_item";


    public DialogRebootTimerFragment() {
    }

    public static DialogRebootTimerFragment newInstance(boolean isAB) {
        DialogRebootTimerFragment f = new DialogRebootTimerFragment();

        Bundle args = new Bundle();

        args.putBoolean(EXTRA_ITEM, isAB);

        f.setArguments(args);

        return f;
    }

    /**
     * Shared between onCreateDialog, which seeds it with 10, and the timer ticks, which overwrite
     * it with the seconds left.
     */
    long countValue;
    /**
     * Assigned in onCreateDialog before the timer starts; onTick writes to it, so the timer must
     * not run before the view is inflated.
     */
    TextView txSubtitle;
    boolean isAb;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            isAb = getArguments().getBoolean(EXTRA_ITEM);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View binding = inflater.inflate(R.layout.dialog_reboot_timer, null);

        txSubtitle = binding.findViewById(R.id.subTitle1);
        countValue = 10;
        txSubtitle.setText(getString(R.string.update_done_message, countValue));


        Button btConfirma = binding.findViewById(R.id.btConfirm);
        btConfirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAb) {
                    PowerManager power = (PowerManager)
                            Update.getInstance().getSystemService(Context.POWER_SERVICE);
                    power.reboot("");
                } else {
                    SharedPreferences.clearRebootReasonUpdate();
                    Utils.reboot();
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert)
                .setView(binding)
                .create();

        // Started only after txSubtitle is bound, because the first tick arrives almost at once
        // and updates that view.
        timer.start();

        return dialog;
    }

    // A recreated dialog starts its own countdown.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from rebooting after the fragment is gone.
        timer.cancel();
    }

    /**
     * Runs 11 seconds with 1-second ticks; toSeconds truncates, so about 10,950 ms left shows as
     * 10, matching the value set in onCreateDialog, and the display counts down to 0 or 1 before
     * onFinish reboots.
     */
    CountDownTimer timer = new CountDownTimer(TimeUnit.SECONDS.toMillis(11), TimeUnit.SECONDS.toMillis(1)) {
        public void onTick(long millisUntilFinished) {

            countValue =
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
            txSubtitle.setText(getString(R.string.update_done_message, countValue));
        }

        public void onFinish() {
            if (isAb) {
                PowerManager power = (PowerManager)
                        Update.getInstance().getSystemService(Context.POWER_SERVICE);
                power.reboot("");
            } else {
                // Same order as the confirm button: the stored reboot reason is cleared before the
                // reboot call, since nothing runs after it.
                SharedPreferences.clearRebootReasonUpdate();
                Utils.reboot();
            }
        }

    };



}
