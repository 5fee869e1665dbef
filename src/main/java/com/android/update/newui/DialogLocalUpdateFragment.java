/*
 * Builds the confirmation dialog for installing a zip found on the device. The path comes in
 * through the arguments and is shown in the dialog. Confirm dismisses the dialog and reports a
 * local install to the listener given by setListener, and cancel only dismisses.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.update.R;

/**
 * Asks before installing the zip found on the device; confirm installs it, cancel dismisses.
 */
public class DialogLocalUpdateFragment extends DialogFragment {
    /**
     * Key of the zip path inside the arguments Bundle.
     */
    private static String EXTRA_PATH = "extra_path";

    /**
     * Not kept in the arguments, so it has to be set through setListener before confirm can be
     * clicked.
     */
    private ICheckUpdateListener listener;

    public void setListener(ICheckUpdateListener listener) {
        this.listener = listener;
    }

    public DialogLocalUpdateFragment() {
    }

    public static DialogLocalUpdateFragment newInstance(String path) {
        DialogLocalUpdateFragment f = new DialogLocalUpdateFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PATH, path);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent; the view is attached to the dialog through setView.
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View binding = inflater.inflate(R.layout.dialog_update_info, null);

        ((TextView) binding.findViewById(R.id.title)).setText(R.string.local_update);
        ((TextView) binding.findViewById(R.id.subTitle1)).setText(R.string.install_local_update);
        ((TextView) binding.findViewById(R.id.label_info)).setText(getArguments().getString(EXTRA_PATH));

        // The layout's own buttons are used instead of the builder's buttons, so the click
        // handlers below dismiss the dialog themselves.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert)
                .setView(binding)
                .create();

        View btConfirm = binding.findViewById(R.id.btConfirm);
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener's next screen
                // does not appear under it.
                dialog.dismiss();
                // true selects installing the local zip rather than downloading the rom.
                listener.onConfirmationClicked(true);
            }
        });
        binding.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Focus starts on confirm.
        btConfirm.requestFocus();
        return dialog;
    }
}
