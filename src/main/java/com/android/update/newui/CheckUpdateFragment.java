/*
 * Shows the state of an update check and the actions that follow it. One flag, checking, is read
 * from the arguments and decides the screen: a checking title with a progress bar, or a no-update
 * title with the option list. onTryAgain is reached from the first option, or from UpdateActivity
 * through IFailedListener; it switches the screen back to checking and asks the activity to check.
 * Every request goes to the activity attached in onAttach, so the fragment has to be hosted by
 * UpdateActivity.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The check screen: a progress indicator while checking, otherwise "no update" with the options
 * to check again and, when local updates are allowed, to install a zip from the device.
 */
public class CheckUpdateFragment extends Fragment implements IFailedListener {
    /**
     * Argument keys; the values live in the arguments Bundle, so a fragment the system recreates
     * gets the same ones back.
     */
    private static final String ARG_LOCAL_ALLOWED = "is_local_allowed";
    private static final String ARG_CHECKING = "checking";

    TextView txStatusTitle;
    ProgressBar progressBar;
    ListView lvItems;
    ICheckUpdateListener mListener;
    /**
     * Starts from the argument in onCreateView and becomes true in onTryAgain; showChecking
     * renders whatever it holds.
     */
    private boolean checking;

    public CheckUpdateFragment() {
    }

    public static CheckUpdateFragment newInstance(boolean isLocalAllowed, boolean checking) {
        CheckUpdateFragment fragment = new CheckUpdateFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOCAL_ALLOWED, isLocalAllowed);
        args.putBoolean(ARG_CHECKING, checking);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        txStatusTitle = view.findViewById(R.id.status_title);
        progressBar = view.findViewById(R.id.progress);
        lvItems = view.findViewById(R.id.lv_options);
        checking = getArguments().getBoolean(ARG_CHECKING);

        List<String> options = new ArrayList<>();
        options.add(getString(R.string.check_updates));
        // The list index is the action: index 0 is always the check, and index 1 exists only when
        // local updates are allowed.
        if (getArguments().getBoolean(ARG_LOCAL_ALLOWED)) {
            options.add(getString(R.string.local_update));
        }
        lvItems.setAdapter(new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, options));
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 can only be the local option, because the list has one
                // entry when local updates are not allowed.
                if (position == 0) {
                    onTryAgain();
                } else {
                    mListener.checkLocalUpdates();
                }
            }
        });
        showChecking();
        return view;
    }

    private void showChecking() {
        // A single flag drives all three views, so the progress bar and the option list are never
        // shown together.
        txStatusTitle.setText(checking ? R.string.checking_update : R.string.no_update);
        progressBar.setVisibility(checking ? View.VISIBLE : View.GONE);
        lvItems.setVisibility(checking ? View.GONE : View.VISIBLE);
        // The list only takes focus when it is visible; while checking, focus is left where it is.
        if (!checking) {
            lvItems.requestFocus();
        }
    }

    /**
     * The screen switches to checking before the activity is asked, so the progress bar shows for
     * the whole check.
     */
    @Override
    public void onTryAgain() {
        checking = true;
        showChecking();
        mListener.checkUpdates();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any host that is not UpdateActivity.
        mListener = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
