package com.android.update.newui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The options of a screen, one text row each in the given layout.
 */
public class OptionAdapter extends ArrayAdapter<String> {

    public OptionAdapter(Context context, int resource, List<String> options) {
        super(context, resource, options);
    }
}
