/*
 * Renders dialog rows, where each DialogListItem's command code picks the text colour and whether
 * a check mark appears. For the three audio-source commands, the check mark follows the route read
 * from the application's call controller each time a row is drawn. Rows are recycled through a
 * Holder kept in the view tag, and each item decides its own enabled state.
 */
package org.belrito.livemeeting.common.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.controller.ILiveMeetingCallController;

import java.util.List;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;

public class DialogListAdapter extends ArrayAdapter<DialogListItem> {
    /**
     * Codes compared against DialogListItem.getCommand() in getView: the SOURCE values mark audio
     * route rows and the ACTION values mark plain action rows.
     */
    public final static int SOURCE_SPEAKER = 0;
    public final static int SOURCE_HANDSET = 1;
    public final static int SOURCE_BLUETOOTH = 2;
    public final static int ACTION_MUTE = 4;
    public final static int ACTION_DISMISS = 8;

    /**
     * Same list handed to the ArrayAdapter superclass; getView, isEnabled, getCount and getItem
     * all index into it directly.
     */
    private final List<DialogListItem> items;

    public DialogListAdapter(Context context, List<DialogListItem> objects) {
        super(context, R.layout.dialog_list_item, objects);
        this.items = objects;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Holder holder;

        // A null convertView means no recycled row is available, so one is inflated and its
        // children are cached in a Holder tag; otherwise the cached Holder spares the findViewById
        // lookups.
        if (convertView == null) {
            holder = new Holder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_list_item, parent, false);
            holder.itemText = (TextView) convertView.findViewById(R.id.text);
            holder.checkbox = (TintableImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        DialogListItem listItem = items.get(position);
        holder.itemText.setText(listItem.getText());

        ILiveMeetingCallController callControllerBusinessLogic = LiveMeetingApplication.getInstance().getCallControllerBusinessLogic();

        // A source row shows its check only for the active route: speaker when getSpeakerOn is
        // true, Bluetooth when isAudioThroughBluetooth is true, handset when both are false. For
        // example, with speaker off and no Bluetooth, only the handset row is checked.
        switch (listItem.getCommand()) {
            case SOURCE_SPEAKER:
                holder.itemText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.dialog_list_item_text));
                holder.checkbox.setVisibility(callControllerBusinessLogic.getSpeakerOn() ? View.VISIBLE : View.INVISIBLE);
                break;
            case SOURCE_HANDSET:
                holder.itemText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.dialog_list_item_text));
                holder.checkbox.setVisibility(!callControllerBusinessLogic.isAudioThroughBluetooth() && !callControllerBusinessLogic.getSpeakerOn() ? View.VISIBLE : View.INVISIBLE);
                break;
            case SOURCE_BLUETOOTH:
                holder.itemText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.dialog_list_item_text));
                holder.checkbox.setVisibility(callControllerBusinessLogic.isAudioThroughBluetooth() ? View.VISIBLE : View.INVISIBLE);
                break;
            case ACTION_DISMISS:
                // Dismiss is the only command drawn with the dismiss colour list, and neither
                // action row shows a check.
                holder.itemText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.dialog_list_item_dismiss_text));
                holder.checkbox.setVisibility(View.INVISIBLE);
                break;
            case ACTION_MUTE:
                holder.itemText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.dialog_list_item_text));
                holder.checkbox.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // An id of 0 skips setId, so the row keeps whatever id it already had.
        if (listItem.getId() != 0)
            convertView.setId(listItem.getId());
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // ListView asks this per row, so an item whose isEnabled is false is drawn but cannot be
        // selected.
        return items.get(position).isEnabled();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DialogListItem getItem(int position) {
        return items.get(position);
    }

    private static class Holder {
        TextView itemText;
        TintableImageView checkbox;
    }
}
