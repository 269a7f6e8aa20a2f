/*
 * A horizontal bar holding a name that takes the spare width and a status at its end. It is filled
 * either from a Call or from a separate name, number and state. Both fillers set the content
 * description to the name and status joined by a space, so accessibility services read the pair.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.util.DynamicBranding;

import org.belrito.android.calling.R;

/**
 * The bar of a background call: its name and its state. Tapping it swaps to that call; the bar's
 * tag holds the call id.
 */
public class BackgroundCall extends LinearLayout {

    private final TextView name;
    private final TextView status;

    public BackgroundCall(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setClickable(true);
        setBackground(DynamicBranding.getCallBarBackground(context));
        int padding = getResources().getDimensionPixelSize(R.dimen.viewOffsetMedium);
        setPadding(padding, padding, padding, padding);
        name = new TextView(context);
        status = new TextView(context);
        name.setTextColor(ContextCompat.getColor(context, R.color.call_white));
        status.setTextColor(ContextCompat.getColor(context, R.color.CallSecondaryText));
        // Width 0 with weight 1 lets the name take all the room that the status leaves.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(status, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCall(Call call) {
        // Only setCall sets the tag; setCurrentInfo leaves any earlier call id in place.
        setTag(Integer.valueOf(call.getId()));
        name.setText(call.getDisplayName());
        status.setText(call.isOnHold() || call.isRemoteHold() ? R.string.onhold_uppercase : R.string.ongoing_call);
        setContentDescription(name.getText() + " " + status.getText());
    }

    /**
     * State 1 is alerting, 2 active, anything else held.
     */
    public void setCurrentInfo(String displayName, String number, int state) {
        // A null or empty name falls back to the number: with name "" and number "1001", the bar
        // shows 1001.
        name.setText(displayName != null && !displayName.isEmpty() ? displayName : number);
        status.setText(state == 1 ? R.string.ringing : state == 2 ? R.string.ongoing_call : R.string.onhold_uppercase);
        setContentDescription(name.getText() + " " + status.getText());
    }
}
