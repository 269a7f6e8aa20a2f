/*
 * Feeds a navigation drawer whose entries are integer codes: 2 dial-in, 3 end meeting, 4 about, 5
 * troubleshooting, 6 help and 10 a separator. Each row's icon, title and grey overlay are set from
 * its code, while isEnabled decides which rows can be picked. Both read the current meeting from
 * MeetingsManager on every call, so dial-in and end meeting availability follows the live call
 * state. Rows are recycled through a ViewHolder kept in the view tag, and separators get their own
 * view type.
 */
package org.belrito.livemeeting.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

public class LeftDrawerAdapter extends BaseAdapter {


    /**
     * Entry codes in display order; getItem returns the code itself rather than a model object.
     */
    private final List<Integer> mList;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public LeftDrawerAdapter(Context context, List<Integer> content) {
        mList = content;
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and cache the child lookups only when no recycled row is supplied.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.drawer_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.content = (LinearLayout) convertView.findViewById(R.id.content);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.textView = (TextView) convertView.findViewById(R.id.title);
            holder.overlay = convertView.findViewById(R.id.disabled_tint_overlay);
            holder.separator = convertView.findViewById(R.id.separator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // populate UI Element
        populateNameField(holder, getItem(position));

        // Only enabled, non-separator rows are exposed to accessibility services, so separators
        // and greyed-out entries are skipped.
        if (isEnabled(position) && getItemViewType(position) == 1) {
            convertView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            convertView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Code 10 maps to type 0 and every other code to type 1, so ListView keeps separate recycled
     * views for separators, whose content is hidden, and for normal rows.
     */
    @Override
    public int getItemViewType(int position) {
        // 10 marks a separator row
        if(mList.get(position)!=10) {
            return 1;
        }
        return 0;
    }

    /**
     * Sets the icon, title and overlay for one code. A VISIBLE overlay marks a row unavailable
     * under the same conditions as isEnabled: dial-in needs a started meeting with at least one
     * PSTN locale, and end meeting needs a started meeting owned by the current user.
     */
    private void populateNameField(ViewHolder holder, int type) {
        String title;
        Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        // The && short-circuit keeps the later getPstnLocales and getSelf calls from running on a
        // null meeting.
        boolean isOnActiveCall = currentMeeting != null && currentMeeting.isStarted();
        switch (type) {
            case 2:
                holder.imageView.setImageResource(R.drawable.side_menu_dial_in);
                title = mContext.getString(R.string.dial_in);
                holder.textView.setText(title);
                holder.overlay.setVisibility(isOnActiveCall && currentMeeting.getPstnLocales().length >0 ? View.INVISIBLE : View.VISIBLE);
                break;
            case 3:
                holder.imageView.setImageResource(R.drawable.side_menu_end_meeting);
                title = mContext.getString(R.string.end_meeting);
                holder.textView.setText(title);
                holder.overlay.setVisibility(isOnActiveCall && currentMeeting.getSelf().getProfile().getIsOwner() ? View.INVISIBLE : View.VISIBLE);
                break;
            case 4:
                holder.imageView.setImageResource(R.drawable.side_menu_about);
                title = mContext.getString(R.string.about);
                holder.textView.setText(title);
                holder.overlay.setVisibility(View.INVISIBLE);
                break;
            case 5:
                holder.imageView.setImageResource(R.drawable.side_menu_troubleshooting);
                title = mContext.getString(R.string.troubleshooting);
                holder.textView.setText(title);
                holder.overlay.setVisibility(View.INVISIBLE);
                break;
            case 6:
                holder.imageView.setImageResource(R.drawable.side_menu_help);
                title = mContext.getString(R.string.help);
                holder.textView.setText(title);
                holder.overlay.setVisibility(View.INVISIBLE);
                break;
            // A separator hides the icon-and-title content and shows only the separator view.
            case 10:
                holder.content.setVisibility(View.GONE);
                holder.separator.setVisibility(View.VISIBLE);
                holder.overlay.setVisibility(View.INVISIBLE);
            default:
                break;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView consult isEnabled row by row.
        return false;
    }

    /**
     * Without a started meeting, dial-in (2) and end meeting (3) are disabled. During a call, end
     * meeting follows the user's owner flag, and dial-in is disabled when the meeting has no PSTN
     * locales. Every other code, including separator 10, is enabled. Example: a non-owner in a
     * started meeting with two PSTN locales gets dial-in enabled and end meeting disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        boolean isOnActiveCall = currentMeeting != null && currentMeeting.isStarted();
        if (!isOnActiveCall && (getItem(position) == 2 ||
                                getItem(position) == 3)) {
            return false;
        } else if(isOnActiveCall && getItem(position) == 3){
            return currentMeeting.getSelf().getProfile().getIsOwner();
        } else if(isOnActiveCall && getItem(position) == 2){
            if (currentMeeting.getPstnLocales().length == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Integer getItem(int position) {
        return mList.get(position);
    }

    /**
     * Caches the row's child views; content and separator are toggled only for code 10.
     */
    private static class ViewHolder {
        LinearLayout content;
        ImageView imageView;
        TextView textView;
        View overlay;
        View separator;
    }
}
