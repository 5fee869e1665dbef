/*
 * Shows the screen that follows a finished update, reusing fragment_update with its progress bar
 * hidden and a two-entry list: reboot and reset. Choosing reboot restarts the device through
 * PowerManager; choosing reset asks the listener to reset the installation and, three seconds
 * later, rewrites the title and subtitle to the undone state. The listener is the host activity,
 * cast to UpdateActivity in onAttach and cleared in onDetach, so the host must be an
 * UpdateActivity.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.update.R;
import com.android.update.Update;

import java.util.ArrayList;
import java.util.List;

public class UpdateABDoneFragment extends Fragment {

    private static final String TAG = "UpdateABDoneFragment";

    ImageView icon;
    TextView txStatusTitle, txSubtitle;
    ListView lvItems;
    ProgressBar progressBar;

    public UpdateABDoneFragment() {

    }

    public static UpdateABDoneFragment newInstance() {
        return new UpdateABDoneFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_update, container, false);

        txStatusTitle = view.findViewById(R.id.status_title);
        txSubtitle = view.findViewById(R.id.subtitle);
        icon = view.findViewById(R.id.system_icon);
        icon.setImageResource(R.drawable.bitmap);
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        txStatusTitle.setAllCaps(false);
        txStatusTitle.setText(R.string.update_done);
        txSubtitle.setText(R.string.update_done_info);

        // The list order sets the positions: reboot is item 0 and reset item 1, though the click
        // handler matches by text, not position.
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.reboot));
        options.add(getString(R.string.reset));

        lvItems = view.findViewById(R.id.lv_options);
        OptionAdapter adapter = new OptionAdapter(getActivity(), R.layout.custom_preference_item_info, options);
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String itemSelected = (String) parent.getAdapter().getItem(position);


                // Items are matched by their displayed text against the same string resource, so
                // any entry that is not reboot falls through to the reset branch.
                if (TextUtils.equals(itemSelected, getString(R.string.reboot))) {
                    PowerManager power = (PowerManager)
                            Update.getInstance().getSystemService(Context.POWER_SERVICE);
                    power.reboot("");
                } else {

                    //reset
                    mListener.onInstallationReset();

                    // Posting on the title view runs the update on the UI thread after 3000 ms,
                    // giving the reset time before the undone texts appear.
                    txStatusTitle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txStatusTitle.setText(R.string.update_undone);
                            txSubtitle.setText(R.string.update_reset_2);
                        }
                    }, 3000);
                }

            }
        });

        // Gives the option list initial focus so an entry can be chosen without touching the
        // screen.
        lvItems.requestFocus();

        return view;
    }

    ICheckUpdateListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be UpdateActivity; any other host throws
        // ClassCastException on attach.
        mListener = (UpdateActivity) context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment drops its reference to the activity.
        mListener = null;
    }

}
