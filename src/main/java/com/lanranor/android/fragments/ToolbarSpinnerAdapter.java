package com.lanranor.android.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Entries of the toolbar spinner the lists are filtered with.
 */
public class ToolbarSpinnerAdapter extends ArrayAdapter<String> {

    public ToolbarSpinnerAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
