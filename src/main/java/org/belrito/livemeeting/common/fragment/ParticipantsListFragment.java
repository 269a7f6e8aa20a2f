/*
 * Shows the current meeting's participants under a styled header with the meeting name, an
 * optional dial-in number and the meeting ID. onResume refreshes from MeetingsManager and
 * registers this fragment as the participants listener, and onPause unregisters it, so updates
 * arrive only while the fragment is resumed. An update can come from any thread and is posted to
 * the UI thread, but only while the fragment is attached. For a meeting owner, tapping a row opens
 * a dialog to mute, unmute or dismiss that participant.
 */
package org.belrito.livemeeting.common.fragment;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.util.SipUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.adapter.DialogListAdapter;
import org.belrito.livemeeting.common.adapter.ParticipantsListAdapter;
import org.belrito.livemeeting.common.listener.ParticipantUpdatedListener;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingParticipant;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;

public class ParticipantsListFragment extends BaseFragment implements ParticipantUpdatedListener {
	
	private ListView participantsList;
	private TextView participantsListTitle;
	private ParticipantsListAdapter adapter;
	private ThemedAlertDialog adminControlDialog;
	private Toolbar toolbar;
	private TextView toolbarTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.participants_list_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View parent, Bundle savedInstanceState) {
		super.onViewCreated(parent, savedInstanceState);
		
		// On tablets from Lollipop on, the panel gets its own background and its content is
		// clipped to that background's outline.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isTablet()) {
			parent.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.notification_view));
			parent.setClipToOutline(true);
		}
		
		participantsList = (ListView) parent.findViewById(R.id.participants_list);
		participantsListTitle = (TextView) parent.findViewById(R.id.participants_list_title);
		
		final Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
		// Only the meeting owner gets row taps; for everyone else the list ignores clicks.
		if (currentMeeting != null && currentMeeting.getSelf().getProfile().getIsOwner()) {
			participantsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MeetingParticipant participant = (MeetingParticipant) adapter.getItem(position);
					// Comparing ids tells whether the owner tapped their own row, which hides the
					// dismiss action.
					boolean isSelf = participant.getParticipantId().equals(currentMeeting.getSelf().getParticipantId());
					showAdminControls(participant, isSelf);
				}
			});
		} else {
			participantsList.setOnItemClickListener(null);
			participantsList.setClickable(false);
		}
		
		toolbar = (Toolbar) parent.findViewById(R.id.participants_list_toolbar);
		toolbarTextView = (TextView) parent.findViewById(R.id.toolbar_textview);
		
		// Phones show a back arrow that acts like the back key; tablets instead get a toolbar
		// background and a hidden spacer on Lollipop and later.
		if (!LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isTablet()) {
			toolbar.setNavigationIcon(SipUtils.generateReusableTintedDrawable(getContext(), R.drawable.back, R.color.PrimaryText));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				toolbar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.notification_actionbar));
				toolbar.findViewById(R.id.space).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing before registering shows current data at once; later changes come through
		// onParticipantsUpdated.
		updateMeetingParticipants();
		
		MeetingsManager.getInstance().registerParticipantsListener(this);
	}
	
	@Override
	public void onPause() {
		MeetingsManager.getInstance().unregisterParticipantsListener();
		
		super.onPause();
	}
	
	/**
	 * Does nothing when there is no current meeting. Otherwise it sets the toolbar title to the
	 * participant count and rebuilds the header text. It creates the adapter on the first call and
	 * hands it the new list on later calls, so the list keeps one adapter across refreshes.
	 */
	private void updateMeetingParticipants() {
		Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
		
		if (currentMeeting != null) {
			
			ArrayList<MeetingParticipant> participants = currentMeeting.getParticipants();
			
			if (toolbar != null) {
				toolbarTextView.setText(getString(R.string.participants_title, participants.size() + ""));
			}
			
			populateMeetingInformation(participantsListTitle, MeetingsManager.getInstance().getMeetingName(),
					currentMeeting.getPstnDefaultNumber(getContext(), LMSharedPreference.getDefaultNumber()),
					currentMeeting.getConfId());
			
			if (adapter == null) {
				adapter = new ParticipantsListAdapter(participants, getContext());
				participantsList.setAdapter(adapter);
			} else adapter.updateParticipants(participants);
		}
	}
	
	@Override
	public void updateToolbar() {
	}
	
	/**
	 * Builds the owner's action list. Mute or unmute, matching the current state, appears only
	 * when the participant is in the call, and dismiss appears only for someone other than the
	 * owner. If the list is empty, for instance when the owner taps their own row while not in the
	 * call, no dialog appears.
	 */
	private void showAdminControls(final MeetingParticipant participant, boolean isSelf) {
		List<DialogListItem> actionItems = new ArrayList<>();
		
		if (participant.isInCall()) {
			if (participant.isMuted()) {
				actionItems.add(new DialogListItem(getString(R.string.unmute_audio), DialogListAdapter.ACTION_MUTE, true, R.id.action_mute));
			} else {
				actionItems.add(new DialogListItem(getString(R.string.mute_audio), DialogListAdapter.ACTION_MUTE, true, R.id.action_mute));
			}
		}
		
		if (!isSelf) {
			actionItems.add(new DialogListItem(getString(R.string.dismiss_participant), DialogListAdapter.ACTION_DISMISS, true, R.id.action_dismiss));
		}
		
		if (!actionItems.isEmpty()) {
			final DialogListAdapter adapter = new DialogListAdapter(getActivity(), actionItems);
			final ListView listView = new ListView(getActivity());
			listView.setDividerHeight(0);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The mute action reads isMuted again at tap time to choose between mute and
					// unmute.
					int command = adapter.getItem(position).getCommand();
					
					if (DialogListAdapter.ACTION_MUTE == command) {
						if (participant.isMuted()) {
							MeetingsManager.getInstance().unmuteParticipant(participant.getParticipantId());
						} else {
							MeetingsManager.getInstance().muteParticipant(participant.getParticipantId());
						}
						adminControlDialog.dismiss();
					} else if (DialogListAdapter.ACTION_DISMISS == command) {
						MeetingsManager.getInstance().dismissParticipant(participant.getParticipantId());
						adminControlDialog.dismiss();
					}
				}
			});
			
			adapter.notifyDataSetChanged();
			
			// The dialog is kept in a field because the item and cancel listeners dismiss it; they
			// run only after it has been built and shown.
			adminControlDialog = new ThemedAlertDialog.Builder(getActivity())
					.setContentView(listView)
					.setTitle(participant.getProfile().getName())
					.setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							adminControlDialog.dismiss();
						}
					})
					.build();
			adminControlDialog.show();
		}
	}
	
	/**
	 * Replaces the header text with the meeting name and a blank line, then appends a dial-in
	 * block if a PSTN number is given, and always a meeting ID block. In each block the label is
	 * small and in the tertiary color, and the value is larger, in the primary color and aligned
	 * to the opposite edge.
	 */
	private void populateMeetingInformation(TextView textView, String meetingName, String pstnNumber, String meetingId) {
		textView.setTextIsSelectable(true);
		
		Spannable meetingTitle = new SpannableString(meetingName + "\n\n");
		meetingTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.PrimaryContentText)), 0, meetingTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		meetingTitle.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.AdaptiveBodyStyle)), 0, meetingTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(meetingTitle);
		
		if (!TextUtils.isEmpty(pstnNumber)) {
			String dialInLabelString = getString(R.string.dial_in_number_uppercase);
			
			Spannable dialInNumber = new SpannableString(dialInLabelString + '\n' + pstnNumber + "\n\n");
			dialInNumber.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.TertiaryContentText)), 0, dialInLabelString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialInNumber.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)), 0, dialInLabelString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			dialInNumber.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.PrimaryContentText)), dialInLabelString.length(), dialInNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialInNumber.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.RestrictiveLabelStyle)), dialInLabelString.length(), dialInNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			dialInNumber.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), dialInLabelString.length(), dialInNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			//Set position of first element
			dialInNumber.setSpan(new SetLineOverlap(true), 1, dialInNumber.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The restoring span covers only the final character. The line holding it gets back
			// the metrics saved by the first overlapping line, and the saved flag is cleared for
			// the next block.
			dialInNumber.setSpan(new SetLineOverlap(false), dialInNumber.length() - 1, dialInNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			textView.append(dialInNumber);
		}
		
		String meetingIdLabelString = getString(R.string.meeting_id_uppercase);
		
		// Unlike the dial-in block, no trailing newlines follow the ID.
		Spannable meetingIdNumber = new SpannableString(meetingIdLabelString + '\n' + meetingId);
		meetingIdNumber.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.TertiaryContentText)), 0, meetingIdLabelString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		meetingIdNumber.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)), 0, meetingIdLabelString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		meetingIdNumber.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.PrimaryContentText)), meetingIdLabelString.length(), meetingIdNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		meetingIdNumber.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.RestrictiveLabelStyle)), meetingIdLabelString.length(), meetingIdNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		meetingIdNumber.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), meetingIdLabelString.length(), meetingIdNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		//Set position of first element
		meetingIdNumber.setSpan(new SetLineOverlap(true), 1, meetingIdNumber.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// With a label of 10 characters and an ID of 9, the string is 20 long: the overlap span
		// runs from index 1 up to 18 exclusive, and the restore span covers index 19, the ID's
		// last character.
		meetingIdNumber.setSpan(new SetLineOverlap(false), meetingIdNumber.length() - 1, meetingIdNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textView.append(meetingIdNumber);
	}
	
	/**
	 * A line-height span that either tightens a line or restores its height. An overlap span adds
	 * the font's top, a negative value, to bottom and descent: top -20 with bottom 6 and descent 5
	 * gives -14 and -15. The line then takes less room, and the text after it is drawn higher.
	 */
	private static class SetLineOverlap implements LineHeightSpan {
		/**
		 * Shared by all spans: an overlap-on span saves its line's metrics, and the overlap-off span
		 * after it puts them back (15 and 13 pixels before any are saved).
		 */
		private static int originalBottom = 15;
		private static int originalDescent = 13;
		private static Boolean overlapSaved = false;
		/**
		 * true for a tightening span, false for a restoring one.
		 */
		private final Boolean overlap;
		
		SetLineOverlap(Boolean doTheOverlap) {
			overlap = doTheOverlap;
		}
		
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
			if (overlap) {
				// Only the first overlapping line after a restore saves its metrics, so later
				// lines in the same block do not overwrite them.
				if (!overlapSaved) {
					originalBottom = fm.bottom;
					originalDescent = fm.descent;
					overlapSaved = true;
				}
				
				fm.bottom += fm.top;
				fm.descent += fm.top;
			} else {
				fm.bottom = originalBottom;
				fm.descent = originalDescent;
				// Clearing the flag lets the next block's first overlapping line save its metrics
				// again.
				overlapSaved = false;
			}
		}
	}
	
	/**
	 * May be called off the UI thread; the refresh runs there only if the fragment is still added
	 * when it arrives.
	 */
	@Override
	public void onParticipantsUpdated() {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				updateMeetingParticipants();
			}
		});
	}
}
