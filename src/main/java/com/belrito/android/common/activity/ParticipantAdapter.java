/*
 * Feeds ParticipantData to a list, reusing a recycled row when one is passed in and otherwise
 * inflating the platform's two-line item, then putting the participant's display name in the first
 * line and the number in the second.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;

import java.util.List;

/**
 * The rows of a conference's participants dialog: name above number.
 */
public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

    public ParticipantAdapter(Activity activity, List<ParticipantData> participants) {
        // The layout resource 0 is never used, because getView is overridden and inflates its own
        // row.
        super(activity, 0, participants);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        ParticipantData participant = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(participant.getDisplayName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(participant.getNumber());
        return row;
    }
}
