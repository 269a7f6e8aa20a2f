/*
 * Lets a guest enter a display name and join the current meeting. The join button is enabled only
 * while the name field is non-empty, and its first state comes from the name saved in preferences.
 * Joining saves the name and hands it to MeetingsManager. It then starts a background thread that
 * marks the meeting's client configured and requests services, and finally restarts MainActivity
 * and closes this task's activities.
 */
package org.belrito.livemeeting.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.utils.Log;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.MainActivity;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;

public class LoginFragment extends BaseFragment {
	
	private static final String TAG = LoginFragment.class.getSimpleName();
	
	private EditText displayName;
	private TextView meetingTitle;
	private Button startMeeting;
	private Button cancelMeeting;
	private TextView termsPrivacyTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guest_login_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		displayName = (EditText) view.findViewById(R.id.login_meeting_display_name);
		meetingTitle = (TextView) view.findViewById(R.id.login_meeting_title);
		startMeeting = (Button) view.findViewById(R.id.login_meeting_join);
		cancelMeeting = (Button) view.findViewById(R.id.login_meeting_cancel);
		termsPrivacyTextView = (TextView) view.findViewById(R.id.terms_and_privacy_text_view);
		
		// Each link is wrapped in an HTML anchor and inserted into the agreement sentence. The
		// sentence is parsed with Html.fromHtml and made tappable by LinkMovementMethod.
		String terms = "<a href=\"" + getString(R.string.terms_link) + "\">" + getString(R.string.terms) + "</a>";
		String privacy = "<a href=\"" + getString(R.string.privacy_link) + "\">" + getString(R.string.privacy_policy) + "</a>";
		
		termsPrivacyTextView.setText(Html.fromHtml(getString(R.string.by_joining_this_meeting_you_agree, terms, privacy)));
		termsPrivacyTextView.setClickable(true);
		termsPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		final String name = LMSharedPreference.getGuestName();
		// TextUtils.isEmpty treats null as empty, so with no saved name the button starts
		// disabled.
		if (!TextUtils.isEmpty(name)) {
			displayName.setText(name);
			startMeeting.setEnabled(true);
		} else {
			startMeeting.setEnabled(false);
		}
		
		displayName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Checked after every edit, so clearing the field disables the button again.
				startMeeting.setEnabled(!TextUtils.isEmpty(s));
			}
		});
		
		meetingTitle.setText(MeetingsManager.getInstance().getMeetingName());
		
		startMeeting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String displayNameStr = displayName.getText().toString();
				// The name is stored first so that the next visit pre-fills the field with it.
				LMSharedPreference.setGuestName(displayNameStr);
				
				MeetingsManager.getInstance().updateGuestName(displayNameStr);
				
				// Runs off the UI thread; the activity switch below does not wait for it to
				// finish.
				new Thread() {
					@Override
					public void run() {
						Log.d(TAG, "setClientConfigured:true");
						MeetingsManager.getInstance().getCurrentMeeting().setClientConfigured(true);
						MeetingsManager.getInstance().getServicesWhenNeeded();
					}
				}.start();
				
				Intent intent = new Intent(getActivity(), MainActivity.class);
				// CLEAR_TOP removes activities above an existing MainActivity, and finishAffinity
				// then finishes this activity and those below it that share its affinity.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().finishAffinity();
			}
		});
		
		cancelMeeting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
	}
	
	/**
	 * Only asks the activity to rebuild its options menu, and only while attached.
	 */
	@Override
	public void updateToolbar() {
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
