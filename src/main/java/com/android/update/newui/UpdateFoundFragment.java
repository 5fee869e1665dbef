/*
 * Shows a found release and lets the user start its download. The Rom is passed as a Parcelable
 * argument, its build fills the subtitle, and the progress bar of the shared fragment_update
 * layout is hidden. The single option calls onConfirmationClicked(false) on the UpdateActivity
 * attached in onAttach.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.R;
import com.brimevia.services.newapiretrofit.models.Rom;

import java.util.Collections;

/**
 * The found screen: the new rom's build and one option that starts the download.
 */
public class UpdateFoundFragment extends Fragment {
    /**
     * Key of the Rom inside the arguments.
     */
    private static final String ARG_PARAM1 = "found_rom";

    ICheckUpdateListener mListener;

    public UpdateFoundFragment() {
    }

    public static UpdateFoundFragment newInstance(Rom rom) {
        UpdateFoundFragment fragment = new UpdateFoundFragment();
        Bundle args = new Bundle();
        // Rom is Parcelable, so it can travel in the arguments and survive the fragment being
        // recreated.
        args.putParcelable(ARG_PARAM1, rom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        Rom rom = getArguments().getParcelable(ARG_PARAM1);
        ((TextView) view.findViewById(R.id.status_title)).setText(R.string.update_found);
        ((TextView) view.findViewById(R.id.subtitle)).setText(getString(R.string.update_found_info, rom.getBuild()));
        // The layout is shared with the check screen, so the spinner has to be hidden here.
        view.findViewById(R.id.progress).setVisibility(View.GONE);

        ListView lvItems = view.findViewById(R.id.lv_options);
        // There is a single option, so every click means download and install.
        lvItems.setAdapter(new OptionAdapter(getActivity(), R.layout.custom_preference_item_info,
                Collections.singletonList(getString(R.string.download_install))));
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // false: download the rom instead of installing a local zip.
                mListener.onConfirmationClicked(false);
            }
        });
        lvItems.requestFocus();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host other than UpdateActivity makes this cast throw.
        mListener = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
