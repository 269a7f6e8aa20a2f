/*
 * Lists the controller's current calls for a ListView, one CallItem per row. Each bind looks up
 * the live Call by the item's id and sets the row's status text and its hold, mute and end buttons
 * from that call. Whether the row's call is the controller's current call decides if hold and a
 * row tap swap calls or act on that call. updateCalls swaps in a fresh list, and onSelectCall and
 * removeSelection move the highlighted row, each followed by a redraw.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.activity.view.CurrentCallMuteButton;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.DynamicBranding;

import java.util.ArrayList;

import org.belrito.android.calling.R;

public class CurrentCallsAdapter extends BaseAdapter {

    private Context context;
    /**
     * The adapter keeps the list reference it gets from the controller and does not copy it
     * itself; getItems returns that same reference.
     */
    private ArrayList<CallItem> items;
    private LayoutInflater mInflater;
    /**
     * Compared with equals in getView; null means no row is highlighted.
     */
    private Call selectedCall;

    public CurrentCallsAdapter(Context context) {
        this.context = context;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = CallController.getInstance().getCurrentCalls();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CallItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the call id, so a row's id changes when the list changes
        // order.
        return position;
    }

    /**
     * Cached in the row's tag, so recycled rows skip findViewById.
     */
    private static class Holder {
        TextView name;
        TextView mobile;
        TintableImageView hold;
        CurrentCallMuteButton mute;
        TintableImageView end;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.call_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.mobile = (TextView) convertView.findViewById(R.id.mobile);

            holder.hold = (TintableImageView) convertView.findViewById(R.id.hold);
            // The tint is set only when a row is inflated; recycled rows keep it.
            holder.hold.setColorFilter(DynamicBranding.getTintableStateColor(context));

            holder.mute = (CurrentCallMuteButton) convertView.findViewById(R.id.mute);
            holder.end = (TintableImageView) convertView.findViewById(R.id.end);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CallItem item = getItem(position);

        holder.name.setText(item.getCurrentName());

        // The live call is looked up by id on every bind; currentCall decides below whether this
        // row's buttons swap calls or act on this call.
        final Call call = CallController.getInstance().getCall(item.getCallId());
        Call currentCall = CallController.getInstance().getCurrentCall();

        if (call != null) {
            // Local hold wins over the outgoing check: a held outgoing call shows
            // onhold_uppercase. An unaccepted outgoing call shows callingnull. Anything else shows
            // ongoing_call.
            int stringId = R.string.ongoing_call;

            if (call.isOnHold()) {
                stringId = R.string.onhold_uppercase;
            } else if (call.isOutgoing() && !call.isAccepted()) {
                stringId = R.string.callingnull;
            }

            holder.mobile.setText(context.getString(stringId));

            // The icon shows resume when either side holds the call.
            if (call.isOnHold() || call.isRemoteHold()) {
                holder.hold.setImageResource(R.drawable.active_call_btn_resume_pressed);
            } else {
                holder.hold.setImageResource(R.drawable.active_call_btn_hold_pressed);
            }

            // Hold is enabled only for an accepted call that is not held remotely while no video
            // is being added.
            holder.hold.setEnabled(call.isAccepted()
                    && !call.isRemoteHold()
                    && !CallController.getInstance().isAddingVideo());

            // If the row is not the current call, hold swaps to it; if it is, hold toggles hold.
            // With no current call, the button gets no listener.
            if (currentCall != null) {
                if (currentCall.getId() != call.getId()) {
                    holder.hold.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallController.getInstance().swapCalls(call);
                        }
                    });
                } else {
                    holder.hold.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallController.getInstance().toggleHold();
                        }
                    });
                }

                // The description follows only local hold, while the icon also counts remote hold.
                holder.hold.setContentDescription(call.isOnHold() ? context.getString(R.string.btn_call_resume_value)
                        : context.getString(R.string.btn_call_hold_value));
            } else {
                holder.hold.setOnClickListener(null);
            }

            holder.mute.setToggle(call.isMuted());
            // Mute is usable only on an accepted call that neither side holds.
            holder.mute.setEnabled(call.isAccepted() && !call.isOnHold() && !call.isRemoteHold());
            holder.mute.setContentDescription(call.isMuted() ? context.getString(R.string.btn_call_unmute_value)
                    : context.getString(R.string.btn_call_mute_value));

            holder.mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallController.getInstance().executeMute();
                }
            });

            holder.end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallController.getInstance().endCall(call.getId());
                }
            });

            // Tapping another call's row swaps to it. Tapping the current call's row sends a
            // call-selected intent, which CallUIHelper handles as the selected action.
            if (currentCall != null) {
                if (currentCall.getId() != call.getId()) {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallController.getInstance().swapCalls(call);
                        }
                    });
                } else {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallController.getInstance().getCallIntentHelper().sendCallSelectedIntent(call.getId());
                        }
                    });
                }
            } else {
                convertView.setOnClickListener(null);
            }

            // Only the row whose call equals selectedCall gets the selected background; all others
            // are reset, since recycled views may carry it.
            if (call.equals(selectedCall)) {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background_selected));
            } else {
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.listitem_background));
            }
        } else {
            // The controller no longer has the call (it has just ended): the row keeps no status,
            // usable button or listener of the call it showed before.
            holder.mobile.setText("");
            // The name text, hold icon, mute toggle and background are left as the previous bind
            // set them.
            holder.hold.setEnabled(false);
            holder.hold.setOnClickListener(null);
            holder.mute.setEnabled(false);
            holder.mute.setOnClickListener(null);
            holder.end.setOnClickListener(null);
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Fetches the list again rather than relying on changes to the old one, then redraws.
     */
    public void updateCalls() {
        items = CallController.getInstance().getCurrentCalls();

        notifyDataSetChanged();
    }

    public ArrayList<CallItem> getItems() {
        return items;
    }

    /**
     * Redraws every row so the highlight moves to this call.
     */
    public void onSelectCall(Call call) {
        selectedCall = call;
        notifyDataSetChanged();
    }

    public void removeSelection() {
        selectedCall = null;
        notifyDataSetChanged();
    }

}
