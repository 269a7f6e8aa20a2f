/*
 * Inflates the meeting information page and fills its labels from a MeetingInformation object and
 * from the current meeting that MeetingsManager reports. The constructor builds the view, keeps
 * references to its five labels, and wires the alternate-numbers label to open DialInActivity.
 * updateMeetingInformation and updateParticipantCountMessage then refresh text, visibility and
 * click handling. Both methods change nothing while there is no current meeting. onLayoutChange
 * does nothing.
 */
package org.belrito.livemeeting.common.view.contoller;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.DialInActivity;
import org.belrito.livemeeting.common.adapter.ViewPagerAdapter;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingInformation;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

/**
 * Shows the meeting information: welcome text, dial-in number, meeting id and participant count.
 */
public class DefaultViewController extends ViewController {

    private final Context context;
    private final TextView welcomeLabelTextView;
    private final TextView participantMessageLabelTextView;
    private final TextView dialInLabelTextView;
    private final TextView meetingIdLabelTextView;
    private final TextView alternateNumbersLabelTextView;

    public DefaultViewController(final ViewGroup container, final Context context) {

        this.context = context;

        // attachToRoot is false, so container only supplies layout parameters and the view is not
        // added to it here.
        mainView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.meeting_information_wrapper, container, false);
        // Tags the page with ViewPagerAdapter.NORMAL_VIEW_ID so it can be found by that tag.
        mainView.setTag(ViewPagerAdapter.NORMAL_VIEW_ID);

        welcomeLabelTextView = (TextView) mainView.findViewById(R.id.welcome_label);
        participantMessageLabelTextView = (TextView) mainView.findViewById(R.id.participant_message_label);
        dialInLabelTextView = (TextView) mainView.findViewById(R.id.dial_in_label);
        meetingIdLabelTextView = (TextView) mainView.findViewById(R.id.meeting_id_label);
        alternateNumbersLabelTextView = (TextView) mainView.findViewById(R.id.alternate_dial_in_numbers_label);
        alternateNumbersLabelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Uses the context passed to the constructor to open the dial-in numbers screen.
                context.startActivity(new Intent(context, DialInActivity.class));
            }
        });
    }

    @Override
    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                               final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

    }

    public void updateMeetingInformation(final MeetingInformation meetingInformation) {

        // The click listener from MeetingInformation is set on the whole page, so taps outside
        // labels that have their own listeners reach it.
        final View.OnClickListener listener = meetingInformation.getOnTouchOutsideListener();
        mainView.setOnClickListener(listener);

        final Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        if (currentMeeting != null) {
            // An empty PSTN locale array hides both dial-in labels; their text and listener are
            // still set below, so they are ready if a later update shows them.
            if (currentMeeting.getPstnLocales().length == 0) {
                dialInLabelTextView.setVisibility(View.GONE);
                alternateNumbersLabelTextView.setVisibility(View.GONE);
            } else {
                dialInLabelTextView.setVisibility(View.VISIBLE);
                alternateNumbersLabelTextView.setVisibility(View.VISIBLE);
            }

            // setText followed by append builds the label as the prefix string followed by the
            // actual number.
            dialInLabelTextView.setText(meetingInformation.getDialInNumberString());
            dialInLabelTextView.append(meetingInformation.getActualNumber());
            dialInLabelTextView.setOnClickListener(meetingInformation.getDialInClickListener());

            welcomeLabelTextView.setText(meetingInformation.getDisplayName());
            meetingIdLabelTextView.setText(meetingInformation.getMeetingLabel());
        }
    }

    public void updateParticipantCountMessage() {

        final Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        if (currentMeeting != null) {
            final int participantCount = currentMeeting.getParticipants().size();
            // Exactly one participant shows the first-participant message; any other count,
            // including 0, uses the formatted message. For example, 3 participants pass "3" into
            // the string.
            if (participantCount == 1) {
                participantMessageLabelTextView.setText(R.string.you_are_the_first_participant);
            } else {
                participantMessageLabelTextView.setText(context.getString(R.string.meeting_has_x_participants,
                        "" + participantCount));
            }
        }
    }
}
