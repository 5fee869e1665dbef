/*
 * Shows update progress as a status title, a percentage text and a progress bar. UpdateActivity
 * creates it, keeps it as its IProgressListener and calls it to post download percentages or
 * switch the bar to a spinning state while an A/B installation is prepared. The views are looked
 * up in onCreateView, so the listener calls need the view to exist first.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.R;
import com.brimevia.services.newapiretrofit.models.Rom;

public class UpdateProgressFragment extends Fragment implements IProgressListener {
    private static final String ARG_PARAM1 = "found_rom";
    private static final String TAG = "UpdateFoundFragment";

    ICheckUpdateListener mListener;
    public static final String EXTRA_ROM_ITEM = "EXTRA_ROM_ITEM";

    TextView txStatusTitle;

    TextView txSubtitle;

    TextView txPerc;

    ProgressBar progressBar;

    private Rom rom;

    public UpdateProgressFragment() {
        // Required empty public constructor
    }

    public static UpdateProgressFragment newInstance() {
        return new UpdateProgressFragment();
    }

    /**
     * Stores the Rom as a fragment argument under ARG_PARAM1; nothing here reads it back into the
     * rom field.
     */
    public static UpdateProgressFragment newInstance(Rom rom) {
        UpdateProgressFragment fragment = new UpdateProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, rom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_progress_update, container, false);
        txStatusTitle = view.findViewById(R.id.status_title);
        txSubtitle = view.findViewById(R.id.subtitle);
        txPerc = view.findViewById(R.id.tx_perc);
        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be UpdateActivity; any other host throws
        // ClassCastException.
        mListener = (UpdateActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onProgressUpdate(int progress, String msg) {
        // Turning indeterminate off lets a bar left spinning by onChangeABInstallation show the
        // value again; for example 42 sets the bar to 42 and the text to "42%".
        txStatusTitle.setText(msg);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        txPerc.setText(progress+"%");
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    @Override
    public void onChangeABInstallation() {
        // Stays spinning with the preparing title until the next onProgressUpdate call.
        txStatusTitle.setText(R.string.preparing_update);
        progressBar.setIndeterminate(true);
    }
}
