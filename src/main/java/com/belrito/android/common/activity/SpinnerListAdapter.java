/*
 * Shows SpinnerListItems in the platform's single-choice row layout, taking each row's tick from
 * its item's checked flag rather than from the list's own choice state.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * A single-choice list of SpinnerListItems, each row ticked when its item is checked.
 */
public class SpinnerListAdapter extends ArrayAdapter<SpinnerListItem> {

    public SpinnerListAdapter(Activity activity, ArrayList<SpinnerListItem> items) {
        super(activity, android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the CheckedTextView row, and its text and tick are
        // then set from the item.
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        SpinnerListItem item = getItem(position);
        row.setText(item.getText());
        row.setChecked(item.isChecked());
        return row;
    }
}
