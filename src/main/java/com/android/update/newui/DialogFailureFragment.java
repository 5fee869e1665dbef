/*
 * Shows an error dialog built from the dialog_update_info layout, with a fixed title, a subtitle
 * taken from an optional string resource, and retry and cancel buttons. Callers create it through
 * newInstance, which packs the current UI status and the message resource into the argument
 * bundle, and must call setListener before retry is pressed. Retry dismisses the dialog and
 * reports to the listener: onConfirmationClicked(false) when the status was PROGRESS, onFailed
 * otherwise. Cancel dismisses and hands a back press to the host activity.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.update.R;

public class DialogFailureFragment extends DialogFragment {
    private static String EXTRA_ITEM = "extra_item";
    private static String EXTRA_MESSAGE = "extra_message";
    /**
     * Defaults to INITIAL_UI and is replaced in onCreateDialog whenever arguments are present; the
     * retry handler reads it to choose the listener call.
     */
    private int currentStatus = UpdateActivity.INITIAL_UI;
    /**
     * -1 marks no custom message, so the subtitle falls back to subtitle_wrong; any other value is
     * used as a string resource id.
     */
    private int customErrorMessage = -1;

    /**
     * Set through setListener, not restored from arguments, so a dialog recreated by the framework
     * has no listener until the caller sets it again.
     */
    private ICheckUpdateListener listener;

    public void setListener(ICheckUpdateListener listener) {
        this.listener = listener;
    }


    public DialogFailureFragment() {
    }

    /**
     * Values go into the argument bundle, not fields, so they survive when the framework rebuilds
     * the fragment through the empty constructor.
     */
    public static DialogFailureFragment newInstance(int currentStatus, int customErrorMessage) {
        DialogFailureFragment f = new DialogFailureFragment();

        Bundle args = new Bundle();

        args.putInt(EXTRA_ITEM, currentStatus);
        args.putInt(EXTRA_MESSAGE, customErrorMessage);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            currentStatus = getArguments().getInt(EXTRA_ITEM);
            customErrorMessage = getArguments().getInt(EXTRA_MESSAGE);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View binding = inflater.inflate(R.layout.dialog_update_info, null);

        TextView title = binding.findViewById(R.id.title);
        title.setText(R.string.title_wrong);

        TextView subTitle = binding.findViewById(R.id.subTitle1);

        if (customErrorMessage != -1)
            subTitle.setText(customErrorMessage);
        else
            subTitle.setText(R.string.subtitle_wrong);
        TextView info = binding.findViewById(R.id.label_info);
        // The info label in the shared layout is hidden because the failure dialog only shows a
        // title and subtitle.
        info.setVisibility(View.GONE);

        Button btConfirma = binding.findViewById(R.id.btConfirm);
        btConfirma.setText(R.string.try_again_label);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert)
                .setView(binding)
                .create();

        btConfirma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestW", "currentStatus: " + currentStatus);
                // a failed download is confirmed again instead of reporting a failure
                if (currentStatus == UpdateActivity.PROGRESS) {
                    dialog.dismiss();
                    listener.onConfirmationClicked(false);
                } else {
                    dialog.dismiss();
                    listener.onFailed();
                }
            }
        });

        // Cancel leaves the failure flow by forwarding a back press; the null check covers a
        // fragment already detached from its activity.
        View btnCanc = binding.findViewById(R.id.btCancel);

        btnCanc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Gives the retry button initial focus so it is selected when the dialog opens.
        btConfirma.requestFocus();

        return dialog;
    }

}
