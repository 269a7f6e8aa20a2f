/*
 * Renders meeting participants as rows with an avatar, a display name with a role suffix, an
 * optional phone-number subtext and a mute indicator. The list is supplied in the constructor and
 * swapped by updateParticipants, which triggers a redraw. Each getView reads the current meeting
 * from MeetingsManager. The meeting decides whether the mute control is clickable, which happens
 * only when the local user owns it, and supplies avatar bitmaps. Without a bitmap, an initials
 * tile or a conference icon is drawn. Clicking the control asks MeetingsManager to mute or unmute
 * that participant by id.
 */
package org.belrito.livemeeting.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.view.DrawableGenerator;

import java.util.ArrayList;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingParticipant;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

/**
 * Helper basic adapter class that populates the participant list.
 * This adapter class helps populate the list of participants for a given meeting in the UI
 */

public class ParticipantsListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context ctx;
    /**
     * Replaced by the constructor and by updateParticipants; getCount, getItem and getView index
     * into it.
     */
    private ArrayList<MeetingParticipant> participants = new ArrayList<>();
    /**
     * Two separately tinted copies of the mute drawable, built once and shared by every row.
     */
    private Drawable mutedImage;
    private Drawable unMutedImage;

    /**
     * Set the participants list and context.  Creates the layout inflater
     *  @param participants The list of participants
     * @param ctx          The context
     */
    public ParticipantsListAdapter(ArrayList<MeetingParticipant> participants, Context ctx) {
        this.participants = participants;
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
        mutedImage = ContextCompat.getDrawable(ctx, R.drawable.mute);
        // mutate gives this drawable its own state, so the colour filter set next does not carry
        // over to the unmuted copy or to other drawables loaded from the same resource.
        mutedImage  = mutedImage.mutate();
        mutedImage.setColorFilter(ContextCompat.getColor(ctx, R.color.SelectedListIcon), PorterDuff.Mode.SRC_ATOP);
        unMutedImage = ContextCompat.getDrawable(ctx, R.drawable.mute);
        unMutedImage = unMutedImage.mutate();
        unMutedImage.setColorFilter(ContextCompat.getColor(ctx, R.color.ListIcon), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set the list of participants and refresh the UI.
     *
     * @param participants The new list of participants
     */
    public void updateParticipants(ArrayList<MeetingParticipant> participants) {
        // Replaces the list reference without copying, then notifyDataSetChanged makes the list
        // call getView again for the visible rows.
        this.participants = participants;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Object getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        // Find the view from the cache or inflate it and add it to the cache
        if (convertView == null) {
            view = inflater.inflate(R.layout.participant_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.participant_avatar);
            holder.name = (TextView) view.findViewById(R.id.participant_name);
            holder.numberSubtext = (TextView) view.findViewById(R.id.number_subtext);
            holder.muteStatus = (ImageView) view.findViewById(R.id.participant_mute_status);
            holder.muteDash = view.findViewById(R.id.participant_mute_dash);
            holder.muteLayout = view.findViewById(R.id.mute_layout);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Position comes from the list widget and must be below getCount.
        final MeetingParticipant participant = participants.get(position);

        // Set the participant's name and phone number if he comes from PSTN
        String name = participant.getProfile().getName();
        String number = participant.getProfile().getPhoneNumber();
        // With no name, the phone number becomes the name and the subtext is hidden. A named PSTN
        // participant shows the number underneath when there is one, and everyone else hides the
        // subtext. Every branch sets the subtext visibility because the row may be recycled.
        if (TextUtils.isEmpty(name)) {
            name = number;
            holder.numberSubtext.setVisibility(View.GONE);
        } else if(MeetingParticipant.TYPE_PSTN.equals(participant.getType())) {
            if(TextUtils.isEmpty(number)) {
                holder.numberSubtext.setVisibility(View.GONE);
            } else {
                holder.numberSubtext.setText(number);
                holder.numberSubtext.setVisibility(View.VISIBLE);
            }
        } else {
            holder.numberSubtext.setVisibility(View.GONE);
        }
        // Owner takes precedence over guest. The PSTN label applies only when the name is still
        // empty, which means both name and number were empty. For example, a PSTN caller with no
        // name and no number who is not the owner is shown with the role_pstn string alone.
        if (participant.getProfile().getIsOwner()) {
            name = name + " " + ctx.getString(R.string.role_owner);
        } else if (MeetingParticipant.TYPE_GUEST.equals(participant.getType())) {
            name = name + " " + ctx.getString(R.string.role_guest);
        } else if(TextUtils.isEmpty(name) && MeetingParticipant.TYPE_PSTN.equals(participant.getType())) {
            name = ctx.getString(R.string.role_pstn);
        }

        holder.name.setText(name);
        // A muted participant gets the SelectedListIcon-tinted icon and the dash. The mute
        // control's description names the action a click would take: unmute when muted, mute
        // otherwise. A participant not in the call gets no icon, no dash and no row description.
        if (participant.isInCall()) {
            view.setContentDescription(name + " " + (participant.isMuted() ? ctx.getString(R.string.accessibility_participant_muted) : ctx.getString(R.string.accessibility_participant_unmuted)));
            holder.muteStatus.setVisibility(View.VISIBLE);
            if(participant.isMuted()) {
                holder.muteStatus.setImageDrawable(mutedImage);
                holder.muteLayout.setContentDescription(ctx.getString(R.string.accessibility_unmute_button));
                holder.muteDash.setVisibility(View.VISIBLE);
            } else {
                holder.muteStatus.setImageDrawable(unMutedImage);
                holder.muteLayout.setContentDescription(ctx.getString(R.string.accessibility_mute_button));
                holder.muteDash.setVisibility(View.INVISIBLE);
            }
        } else {
            view.setContentDescription(null);
            holder.muteStatus.setVisibility(View.GONE);
            holder.muteDash.setVisibility((View.GONE));
        }

        // Fetched once and used for both the owner check and the avatar lookup; it may be null.
        Meeting meeting = MeetingsManager.getInstance().getCurrentMeeting();
        // Only an owner gets a clickable mute control. The listener reads isMuted at click time,
        // so it toggles from the state at that moment. The else branch clears the listener and the
        // accessibility flag, which would otherwise carry over from a recycled owner row.
        if(meeting != null && meeting.getSelf().getProfile().getIsOwner()) {
            holder.muteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (participant.isMuted()) {
                        MeetingsManager.getInstance().unmuteParticipant(participant.getParticipantId());
                    } else {
                        MeetingsManager.getInstance().muteParticipant(participant.getParticipantId());
                    }
                }
            });
            holder.muteLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            holder.muteLayout.setOnClickListener(null);
            holder.muteLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        //Set the participant's avatar if is set; otherwise generate it
        Bitmap avatar = null;
        // Without a current meeting no bitmap lookup is made, so the generated avatar is used.
        if(meeting != null) {
            avatar = meeting.getAvatar(participant.getProfile().getAvatarUrl());
        }
        if (avatar != null) {
            holder.avatar.setImageBitmap(BitmapUtils.getCroppedBitmap(avatar));
        } else {
            // Checks the raw profile name, not the suffixed display name: an unnamed PSTN
            // participant gets the tinted conference icon, and anyone else gets an initials tile.
            if(TextUtils.isEmpty(participant.getProfile().getName()) && MeetingParticipant.TYPE_PSTN.equals(participant.getType())) {
                holder.avatar.setImageDrawable(SipUtils.generateReusableTintedDrawable(ctx,
                        R.drawable.avatar_conference, R.color.PrimaryButton));
            } else {
                Drawable tile = new DrawableGenerator(ctx).getRoundWithBorder(
                        SipUtils.extractInitials(participant.getProfile().getName()),
                        ContextCompat.getColor(ctx, R.color.PrimarySeparator),
                        ContextCompat.getColor(ctx, R.color.MeetingText), 1);
                holder.avatar.setImageDrawable(tile);
            }
        }
        return view;
    }

    /**
     * Child views looked up once per inflated row and reused on recycling.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView numberSubtext;
        ImageView muteStatus;
        View muteLayout;
        View muteDash;
    }
}
