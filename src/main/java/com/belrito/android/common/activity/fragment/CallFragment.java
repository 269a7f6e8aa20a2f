/*
 * Drives the in-call screen: it inflates the voice-call layout and button grid, registers itself
 * with the CallController singleton as its call events listener, and turns each controller
 * callback into view changes posted through runOnUiThreadIfAttached. Taps on the grid, the call
 * bar buttons, the overflow menu and the call control fragment are routed to onCallFunctionEvent,
 * which calls back into the controller. Showing, detaching and removing the video fragment,
 * overflow menu, audio source chooser, call control and security fragment is mostly requested as
 * Message objects sent to an OnPauseHandler, which is paused in onPause and resumed in onResume.
 * The call control fragment goes into a container supplied by the parent fragment, so every call
 * control feature needs a parent that implements CallControlManagementEventListener.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import org.belrito.livemeeting.common.adapter.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ICallActivity;
import com.belrito.android.common.activity.ParticipantAdapter;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.view.BackgroundCall;
import com.belrito.android.common.activity.view.BrandableEditText;
import com.belrito.android.common.activity.view.DialpadPopupWindow;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.util.OnPauseHandler;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.android.calling.R;

public class CallFragment extends BaseFragment implements View.OnClickListener, DialpadPopupWindow.OnDialpadNumberEventListener, CallControlBase.OnCallControlEventListener,
		AudioSourcesFragment.OnAudioSourceSelectedEventListener, CallEventsListener, CallFunctionEventListener {
	/**
	 * Prefix put in front of most log messages from this class, so its lines can be filtered out
	 * of the shared UI tag.
	 */
	protected static final String SUB_TAG = "[call-fragment] ";
	protected static final String TAG = Log.getTagUI(CallFragment.class);

	/**
	 * Holds at most one BackgroundCall view at a time, because rebuildBackgroundCalls removes all
	 * children before adding the view for the current background call.
	 */
	private LinearLayout waiting_calls_layout;
	private TextView tv_displayName;
	private TextView tv_displayNumber;
	private TextView participantCount;

	private TextView tv_callStatus;
	private TextView tv_callClock;
	/**
	 * Shown only while updateDebugText has non-empty text; the text is parsed as HTML before it is
	 * set.
	 */
	private TextView debug_txt;
	private ImageView icon_avatar;
	private ImageView call_quality;
	/**
	 * Becomes clickable, with the participants view id, only while updateCallsUI is showing a
	 * conference call; otherwise it is disabled and its id and listener are cleared.
	 */
	private RelativeLayout call_bar;
	private TextView chat_badge;

	private IncallGrid incallGrid;
	private LinearLayout callControls;
	private RelativeLayout chat_layout;
	private View voiceCallLayout;
	private ImageButton callOverflowButton;

	// Transfer
	private LinearLayout transferCallControls;
	/**
	 * Enabled by updateCallFunctionsUIControls only when talk-first transfer calls exist, the
	 * current call is accepted, no handover is in progress and the call state is 2 or 3.
	 */
	private Button btn_transfer_complete;
	private View btn_call_hangup;
	private View btn_transfer_hangup;

	/**
	 * Message codes go into Message.what and are compared for equality in processMessage, so each
	 * one only has to differ from the other message codes.
	 */
	private static final int MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT = 0x20;

	/**
	 * Public so that code outside this class can name the call control message; the show, detach
	 * and remove requests differ only in the type sent with it.
	 */
	public static final int MESSAGE_CALL_CONTROL_FRAGMENT = 0x1;
	private static final int MESSAGE_VIDEO_CALL_FRAGMENT = 0x10;
	private static final int MESSAGE_OVERFLOW_MENU_FRAGMENT = 0x8;
	private static final int MESSAGE_AUDIO_SOURCES_FRAGMENT = 0x4;

	/**
	 * Request types go into Message.arg1; processMessage ignores any type that a given message
	 * code does not handle, for example TYPE_DETACH for the overflow menu.
	 */
	public static final int TYPE_SHOW = 0x1;
	public static final int TYPE_REMOVE = 0x4;
	public static final int TYPE_DETACH = 0x10;

	/**
	 * Fragment tags used both when adding fragments and when looking them up again with
	 * findFragmentByTag, so a tag must not be changed on one side only.
	 */
	public static final String CALL_OVERFLOW_FRAGMENT = "CALL_OVERFLOW_FRAGMENT";
	public static final String AUDIO_SOURCES_FRAGMENT = "AUDIO_SOURCES_FRAGMENT";
	public static final String VIDEO_CALL_FRAGMENT = "VIDEO_CALL_FRAGMENT";
	public static final String CALL_CONTROL_FRAGMENT = "CALL_CONTROL_FRAGMENT";
	public static final String INCALL_SECURITY_FRAGMENT = "INCALL_SECURITY_FRAGMENT";

	/**
	 * Non-null only while the matching popup fragment is shown: the show methods return early when
	 * the field is set and the remove methods dismiss it and reset the field to null.
	 */
	private CallOverflowFragment callOverflow;
	private AudioSourcesFragment audioSources;

	/**
	 * Shared controller singleton; every call action and every piece of call state read by this
	 * fragment goes through it.
	 */
	private CallController callControllerBusinessLogic = CallController.getInstance();

	/**
	 * Dialog handles kept so that a newer dialog can replace an older one and dismissCallDialogs
	 * can close whatever is still open.
	 */
	private ThemedAlertDialog upgradeWariningDialog;
	private ThemedAlertDialog downgradeWarningDialog;
	private ThemedAlertDialog transferOptionsDialog, transferToMobileDialog;

	/**
	 * Created on first use by showDialpad and then reused; set back to null on a configuration
	 * change so the next showDialpad builds a fresh popup.
	 */
	private DialpadPopupWindow dialpadPopupWindow;

	/**
	 * Command values stored in the DialogListItem entries of the transfer choice dialog and
	 * matched in its item click listener.
	 */
	protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
	protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;

	/**
	 * Last value received in onHiddenChanged; onStart reads it so proximity handling is only
	 * switched on while this fragment is visible.
	 */
	private boolean isHidden;

	/**
	 * A showing dialpad popup is dismissed and rebuilt for the new configuration, carrying over
	 * the digits typed so far; a popup that is not showing is just dropped.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, SUB_TAG + "onConfigurationChanged()# " + newConfig.orientation);
		if (dialpadPopupWindow != null) {
			if (dialpadPopupWindow.isShowing()) {
				final String digitsText = dialpadPopupWindow.getDigitsText();
				dialpadPopupWindow.dismiss();
				// Clearing the field before showDialpad makes it take the branch that creates a
				// new popup instead of re-showing the old one.
				dialpadPopupWindow = null;
				showDialpad(digitsText);
			}
			else
				dialpadPopupWindow = null;
		}
	}

	/**
	 * Proximity handling is on while the fragment is visible and off while hidden; the new state
	 * is also passed on to the video fragment before the superclass is told.
	 */
	@Override
	public void onHiddenChanged(final boolean hidden) {
		Log.d(TAG, "[proximity] CallFragment::onHiddenChanged::handleProximity(" + (!hidden) + ")");
		isHidden = hidden;
		// handleProximity gets the inverse of hidden: hidden true turns proximity handling off,
		// hidden false turns it on.
		callControllerBusinessLogic.handleProximity(!hidden);
		final VideoCallFragment videoCallFragment = getVideoCallFragment();
		if (videoCallFragment != null)
			videoCallFragment.onHiddenChanged(hidden);
		super.onHiddenChanged(hidden);
	}

	/**
	 * Posted to the UI thread because it is reached from the message handler; it ensures the video
	 * fragment exists, hides the voice layout and starts video only for a call that is accepted or
	 * in early media.
	 */
	private void showVideoCallFragment() {
		Log.d(TAG, SUB_TAG + "showVideoCallFragment()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// Do not change screen orientation for tablets
				if (!callControllerBusinessLogic.isTablet())
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				// Makes sure the video fragment exists before it is looked up; when it was just
				// added, prepareVideoCallFragment already executed the pending transaction so the
				// lookup finds it.
				prepareVideoCallFragment();
				// The voice layout and the video fragment share the screen, so the voice layout is
				// gone for as long as video is shown; removeVideoCallFragment makes it visible
				// again.
				voiceCallLayout.setVisibility(View.GONE);
				final VideoCallFragment videoFragment = getVideoCallFragment();
				final Call currentCall = callControllerBusinessLogic.getCurrentCall();
				// A call that is neither accepted nor in early media gets the video fragment but
				// no showVideo call yet.
				if (videoFragment != null && currentCall != null && currentCall.isAcceptedOrEarlyMedia())
					videoFragment.showVideo();
			}
		});
	}

	/**
	 * Adds the video fragment under VIDEO_CALL_FRAGMENT only when no fragment with that tag
	 * exists, so calling it repeatedly from onCreate and showVideoCallFragment adds at most one.
	 */
	private void prepareVideoCallFragment() {
		final FragmentManager fm = getChildFragmentManager();
		VideoCallFragment videoFragment = getVideoCallFragment();
		if (videoFragment == null) {
			videoFragment = new VideoCallFragment();
			final FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.callFragmentContainer, videoFragment, VIDEO_CALL_FRAGMENT);
			ft.commit();
			try {
				// Executing the pending transaction right away lets getVideoCallFragment find the
				// new fragment in the same pass; exceptions from this step are ignored, so callers
				// still check for null.
				fm.executePendingTransactions();
			}
			catch (final Exception e) {
			}
		}
	}

	/**
	 * Reverses showVideoCallFragment on the UI thread: restores the voice layout, locks phones
	 * back to portrait and removes the video fragment if one is found by tag.
	 */
	private void removeVideoCallFragment() {
		Log.d(TAG, SUB_TAG + "removeVideoCallFragment()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				voiceCallLayout.setVisibility(View.VISIBLE);
				// Tablets keep whatever orientation they had; only phones are switched between
				// user orientation for video and portrait for voice.
				if (!callControllerBusinessLogic.isTablet())
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				final FragmentManager fm = getChildFragmentManager();
				final Fragment videoFragment = fm.findFragmentByTag(VIDEO_CALL_FRAGMENT);
				if (videoFragment != null) {
					final FragmentTransaction ft = fm.beginTransaction();
					ft.remove(videoFragment).commit();
				}
			}
		});

	}

	/**
	 * The overflow menu and audio source chooser are dismissed before the handler is paused, so
	 * these popups do not stay open while the fragment is paused.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, SUB_TAG + "onPause");
		removeAudioSourcesFragment();
		removeOverflowMenu();
		// Pausing the handler here pairs with handler.resume in onResume; requests sent in between
		// go to the paused handler instead of straight to processMessage.
		handler.pause();
		super.onPause();
	}

	/**
	 * After super.onResume, a tablet that shows the chat fragment during a call gets its call
	 * control shown again without a hide timer, and then the handler is resumed.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, SUB_TAG + "onResume");
		super.onResume();
		// Uses getCurrentCall rather than the controller directly, so a call known only by the
		// intent's call id also counts here.
		if (callControllerBusinessLogic.isTabletSpecific() && isChatFragmentVisible() && getCurrentCall() != null) {
			showCallControl(false);
		}
		handler.resume();
		
	}

	/**
	 * The video fragment is added already at creation, so later video requests normally find an
	 * existing fragment.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, SUB_TAG + "onCreate hash: " + this.hashCode());
		prepareVideoCallFragment();
	}

	/**
	 * Removes this fragment as the controller's call events listener; onViewCreated is where it is
	 * registered, so the two must stay paired.
	 */
	@Override
	public void onDetach() {
	      callControllerBusinessLogic.removeCallEventsListener(this);
	      super.onDetach();
	}

	/**
	 * On tablets, selecting the call tab shows the call control with a hide timer for an accepted
	 * or early-media video call, and detaches it for any other current call; phones do nothing
	 * here.
	 */
	public void onCallFragmentSelected() {
		if (callControllerBusinessLogic.isTabletSpecific()) {
			final Call currentCall = getCurrentCall();
			if (currentCall != null) {

				if (currentCall.isVideo() && currentCall.isAcceptedOrEarlyMedia())
					showCallControl(true);
				else
					detachCallControl();
			}
		}
	}

	/**
	 * With a current call, tablets keep the call control visible with no hide timer while chat is
	 * selected, whereas phones detach it.
	 */
	public void onChatFragmentSelected() {
		if (getCurrentCall() != null) {

			if (callControllerBusinessLogic.isTabletSpecific())
				showCallControl(false);
			else
				detachCallControl();
		}
	}

	/**
	 * Sharing always asks for the call control with a hide timer; showCallControl itself still
	 * returns early without a call control container or an accepted or early-media call.
	 */
	public void onSharingFragmentSelected() {
		showCallControl(true);
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call, container, false);
	}

	/**
	 * Binds the views, applies branding, sets up the function grid for the enabled features, sets
	 * click tags, registers as the call events listener and finally starts the call whose id came
	 * in the activity intent.
	 */
	@Override
	public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, SUB_TAG + "onViewCreated()#started");

		// The parent is kept as listener only if it implements CallControlManagementEventListener;
		// otherwise this field stays null and call control features stay off.
		if (getParentFragment() instanceof CallControlManagementEventListener)
			callControlManagementEventListener = (CallControlManagementEventListener) getParentFragment();

		voiceCallLayout = view.findViewById(R.id.ll_voice_call_id);
		waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
		debug_txt = (TextView) view.findViewById(R.id.debug_txt);

		call_bar = (RelativeLayout) view.findViewById(R.id.call_bar);
		
		// Apply the branded call bar background
		call_bar.setBackground(DynamicBranding.getCallBarBackground(getContext()));

		tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
		tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
		participantCount = (TextView) view.findViewById(R.id.participant_count);
		tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
		tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
		icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);

		call_quality = (ImageView) view.findViewById(R.id.call_quality);

		incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
		incallGrid.initView(CallFunctionManager.getInstance());
		incallGrid.setCallFunctionEventListener(this);
		callControls = (LinearLayout) view.findViewById(R.id.callControls);

		final View leftMargin = view.findViewById(R.id.leftMargin);
		final View rightMargin = view.findViewById(R.id.rightMargin);
		final View paddingMobile = view.findViewById(R.id.paddingMobile);

		// Tablets show the side margins and hide the mobile padding; phones do the opposite.
		if (callControllerBusinessLogic.isTabletSpecific()) {
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		} else {
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}
		chat_layout = (RelativeLayout) view.findViewById(R.id.chat_layout);
		// Integer tags on these views are function codes that onClick forwards to
		// onCallFunctionEvent; 18 opens the chat.
		chat_layout.setTag(Integer.valueOf(18)); // chat
		chat_layout.setContentDescription(getString(R.string.accessibility_chatlist));

		chat_badge = (TextView) view.findViewById(R.id.badge);

		callOverflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
		callOverflowButton.setTag(Integer.valueOf(13)); // overflow menu
		callOverflowButton.setContentDescription(getString(R.string.accessibility_moreoptions));

		transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);

		btn_call_hangup = view.findViewById(R.id.btn_call_hangup);
		// Both hangup buttons carry the same code 14, so the normal and the transfer layout end
		// the call the same way.
		btn_call_hangup.setTag(Integer.valueOf(14)); // end call
		btn_call_hangup.setContentDescription(getString(R.string.accessibility_endcall));

		btn_transfer_hangup = view.findViewById(R.id.btn_transfer_hangup);
		btn_transfer_hangup.setTag(Integer.valueOf(14));
		btn_transfer_hangup.setContentDescription(getString(R.string.accessibility_endcall));

		btn_transfer_complete = (Button) view.findViewById(R.id.btn_transfer_complete);
		btn_transfer_complete.setTag(Integer.valueOf(9)); // transfer

		chat_layout.setOnClickListener(this);
		callOverflowButton.setOnClickListener(this);

		btn_call_hangup.setOnClickListener(this);
		btn_transfer_hangup.setOnClickListener(this);
		btn_transfer_complete.setOnClickListener(this);

		// Chat is hidden on tablets, which open chat as a separate fragment, and on devices where
		// the chat function is off.
		if (callControllerBusinessLogic.isTabletSpecific() || !callControllerBusinessLogic.hasFunctionChat()) {
			chat_layout.setVisibility(View.INVISIBLE);
		}

		// Button 3 is the video button, so it is removed from the grid when video is disabled.
		if (!callControllerBusinessLogic.isVideoEnabled())
			incallGrid.removeButton(3);

		// Buttons 5 and 9 are added or removed here first; the later checks for background calls
		// and disabled transfer only remove, so they win over the add in this branch.
		if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
			incallGrid.removeButton(5);
			incallGrid.removeButton(9);
			callControls.setVisibility(View.GONE);
			transferCallControls.setVisibility(View.VISIBLE);
		} else {
			incallGrid.addButton(5);
			incallGrid.addButton(9);
			callControls.setVisibility(View.VISIBLE);
			transferCallControls.setVisibility(View.GONE);
		}

		// With a background call already present, button 5 is taken out even if the branch above
		// added it.
		if (callControllerBusinessLogic.hasBackgroundCalls()) {
			incallGrid.removeButton(5);
		}

		if (!callControllerBusinessLogic.isTransferEnabled()) {
			incallGrid.removeButton(9);
		}

		if (!callControllerBusinessLogic.isConferenceEnabled()) {
			incallGrid.removeButton(10);
		}

		// Computed before any call is started, so at this point only the FAC flags or an existing
		// current call can make the overflow button visible.
		if (!hasEnabledOverflowFunctions())
			callOverflowButton.setVisibility(View.INVISIBLE);

		updateSecurityControls();
		updateMessageCount();

		// The listener is registered before startCall so callbacks caused by starting the call
		// already reach this fragment.
		callControllerBusinessLogic.setCallEventsListener(this);
		incallGrid.rebuild();

		final Intent intent = CallFragment.this.getActivity().getIntent();
		// A missing extra gives -1, which is passed to startCall as it is.
		final int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);

		callControllerBusinessLogic.startCall(callId);
		Log.d(TAG, SUB_TAG + "onViewCreated()#finished");
	}

	/**
	 * Proximity handling is switched on at start only when the fragment is not hidden, matching
	 * the state set in onHiddenChanged.
	 */
	@Override
	public void onStart() {
		Log.d(TAG, SUB_TAG + "onStart()");
		super.onStart();
		if (!isHidden) {
			Log.d(TAG, "[proximity] CallFragment::onStart::handleProximity(true)");
			callControllerBusinessLogic.handleProximity(true);
		}
	}

	/**
	 * Same popup clean-up as onPause, repeated here so the popups are also gone when the fragment
	 * stops.
	 */
	@Override
	public void onStop() {
		Log.d(TAG, SUB_TAG + "onStop()");
		removeAudioSourcesFragment();
		removeOverflowMenu();
		super.onStop();
	}

	/**
	 * Proximity handling is switched off before the superclass finishes destroying the fragment.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, SUB_TAG + "onDestroy()");

		Log.d(TAG, "[proximity] CallFragment::onDestroy::handleProximity(false)");
		callControllerBusinessLogic.handleProximity(false);
		super.onDestroy();
	}

	/**
	 * Manages the security fragment when call recording or security classification is on: it is
	 * added hidden the first time, shown on a later call, and hidden again once no current or
	 * background call is left; the controller is then told security is active.
	 */
	private void updateSecurityControls() {
		Log.d(TAG, SUB_TAG + "updateSecurityControls()");
        final CallRecordingManager callRecordingManager = CallRecordingManager.getInstance();

        // If neither feature is enabled, the fragment is not touched and the controller is told
        // call security is off.
        if (callRecordingManager.isCallRecordingEnabled()
                || callControllerBusinessLogic.getSecurityClassificationManager().isSecurityClassificationEnabled()) {
			final Activity a = getActivity();
			// Without an activity or while detached, nothing is changed and updateCallSecurity is
			// not called at all.
			if (a != null && !isDetached()) {
				final FragmentManager fm = getChildFragmentManager();
				Fragment incallSecurity = fm.findFragmentByTag(INCALL_SECURITY_FRAGMENT);
				// The first pass adds the fragment hidden, so it only becomes visible when
				// updateSecurityControls runs again, for example on the security message sent from
				// callEstablished.
				if (incallSecurity == null) {
					incallSecurity = new IncallSecurityFragment();

					final FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.incallSecurityFragmentContainer, incallSecurity, INCALL_SECURITY_FRAGMENT);
					ft.hide(incallSecurity);
					ft.commit();
				} else if (incallSecurity.isHidden()) {
					final FragmentTransaction ft = fm.beginTransaction();
					ft.show(incallSecurity).commit();
                } else if (callControllerBusinessLogic.getCurrentCall() == null
                        && !callControllerBusinessLogic.hasBackgroundCalls()) {
					// Reached only when the fragment is already visible and both the current call
					// and background calls are gone.
					final FragmentTransaction ft = fm.beginTransaction();
					ft.hide(incallSecurity).commit();
				}
				callControllerBusinessLogic.updateCallSecurity(true);
			}
		} else
			callControllerBusinessLogic.updateCallSecurity(false);
	}

	/**
	 * True when a FAC feature, circuit switch or call park, is enabled or when the overflow
	 * function list that matches the device and call type is not empty; with no current call only
	 * the FAC flags count.
	 */
	private boolean hasEnabledOverflowFunctions() {
		boolean hasFACs = false;
		boolean hasCallOverflowFunctions = false;
		if (callControllerBusinessLogic.isCircuitSwitchEnabled() || callControllerBusinessLogic.isCallParkEnabled())
			hasFACs = true;
		final Call currentCall = callControllerBusinessLogic.getCurrentCall();
		if (currentCall != null) {
			// Tablets use the call control overflow list; phones pick the voice or video list from
			// the current call type.
			if (callControllerBusinessLogic.isTabletSpecific())
				hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleCallControlOverflowFunctions().isEmpty();
			else {
				if (!currentCall.isVideo())
					hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions().isEmpty();
				else
					hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions().isEmpty();
			}
		}
		return hasFACs || hasCallOverflowFunctions;
	}

	private void dismissPopupWindows() {
		dismissPopupWindows(true);
	}

	/**
	 * Always queues removal of the overflow menu; the dialpad is closed only when dismissDialpad
	 * is true, onCallStatusIncall passes false for FAC calls.
	 */
	private void dismissPopupWindows(final boolean dismissDialpad) {
		Log.d(TAG, SUB_TAG + "dismissPopupWindows()");
		sendRemoveOverflowMenu();
		// The else-if below belongs to the external dialpad check: an external dialpad tab is
		// hidden, otherwise a showing popup is dismissed.
		if (dismissDialpad)
			if (callControllerBusinessLogic.useExternalDialpadImplementation())
				callControllerBusinessLogic.hideDialpadTab();
			else if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
				dialpadPopupWindow.dismiss();
			}
	}

	/**
	 * Chooses between the dialpad tab, which is used on tablets and with an external dialpad
	 * implementation, re-showing the existing popup, or creating a new popup anchored to the
	 * activity's decor view.
	 */
	private void showDialpad(final String digitsText) {
		Log.d(TAG, SUB_TAG + "showDialpad()");
		if (callControllerBusinessLogic.isTabletSpecific() || callControllerBusinessLogic.useExternalDialpadImplementation()) {
			callControllerBusinessLogic.showDialpadTab();
		} else if (dialpadPopupWindow != null) {
			dialpadPopupWindow.show(digitsText);
			dialpadPopupWindow.update();
		} else {
			// A new popup needs a live activity window; if the activity is gone or the fragment is
			// detached nothing is shown.
			final Activity a = getActivity();
			if (a != null && !isDetached()) {
				dialpadPopupWindow = new DialpadPopupWindow(a, a.getWindow().getDecorView(), this);

				dialpadPopupWindow.setOnDismissListener(dismissListener);
				dialpadPopupWindow.show(digitsText);
			}
		}
	}

	/**
	 * Clears the selected state of grid button 4 when the dialpad popup closes, however it was
	 * closed, and rebuilds the grid so the change is drawn.
	 */
	private final PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			incallGrid.setButtonSelected(4, false); // dialpad
			incallGrid.rebuild();
		}
	};

	/**
	 * Set in onViewCreated only when the parent fragment implements the interface; most methods
	 * query getParentFragment directly instead of this field.
	 */
	CallControlManagementEventListener callControlManagementEventListener;

	/**
	 * Implemented by the parent fragment that owns the call control container; it reports chat
	 * visibility, supplies the container id and is told when the call control is shown or
	 * detached.
	 */
	public interface CallControlManagementEventListener {
		public boolean isChatFragmentVisible();

		public void updateCallControlVisibility();

		public void onCallControlShown(boolean isVideoCall);

		public void onCallControlDetached();

		public int getCallControlViewId();
	}

	/**
	 * Only the four view tags set in onViewCreated are forwarded; views without an Integer tag and
	 * other tag values are ignored.
	 */
	@Override
	public void onClick(final View v) {
		Log.d(TAG, SUB_TAG + "onClick() " + v);
		final Object tag = v.getTag();
		if (tag != null && tag instanceof Integer) {
			final int function = ((Integer) tag).intValue();
			switch (function) {
			case 18:
			case 14:
			case 13:
			case 9:
				onCallFunctionEvent(function);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * For a first back press during an accepted call, closes the dialpad popup and overflow menu
	 * and asks for the call control to be shown again; returns true for every key code, including
	 * keys it does nothing with.
	 */
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			final Call currentCall = callControllerBusinessLogic.getCurrentCall();
			if (currentCall != null && currentCall.isAccepted()) {
				if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
					dialpadPopupWindow.dismiss();
				}
				sendRemoveOverflowMenu();
				sendShowCallControl();
			}
		}
		// Returning true tells the caller that the key was handled, even when no action was taken.
		return true;
	}

	/**
	 * Each dialpad key press is sent as a DTMF tone for that character right away.
	 */
	@Override
	public void onStartTouchDialpadNumber(final char keyPressed) {
		callControllerBusinessLogic.sendDTMF(keyPressed);
	}

	/**
	 * Enables or disables the speaker button on the grid and the call control; the selected state
	 * comes from the controller's current speaker setting, not from the enable flag.
	 */
	private void updateSpeakerphoneControls(final boolean enable) {
		Log.d(TAG, SUB_TAG + "updateSpeakerphoneControls() " + enable);
		incallGrid.setButtonEnabled(2, enable); // speaker
		incallGrid.setButtonSelected(2, callControllerBusinessLogic.getSpeakerOn());
		final CallControlBase callControl = getCallControl();
		if (callControl != null) {
			callControl.enableSpeaker(enable);
		}
	}

	/**
	 * Updates hold state on the video fragment, the call control and grid button 1; a textId above
	 * 0 changes the button title, so callers pass 0 or -1 to keep the current one.
	 */
	private void updateHoldUiControls(boolean enabledFlag, final int textId, final boolean selectedFlag) {
		Log.d(TAG, SUB_TAG + "updateHoldUiControls() enabledFlag=" + enabledFlag + " " + "selectedFlag=" + selectedFlag + " textId=" + textId);
		// A handover forces the controls off: enabledFlag true becomes false while isInHandover
		// returns true.
		enabledFlag &= !callControllerBusinessLogic.isInHandover();
		final Call currentCall = callControllerBusinessLogic.getCurrentCall();

		final VideoCallFragment videoFragment = getVideoCallFragment();
		if (videoFragment != null)
			videoFragment.setOnHold(enabledFlag, selectedFlag);
		final CallControlBase callControl = getCallControl();
		if (callControl != null) {
			callControl.toggleHold(selectedFlag);
			// Test calls get hold disabled on the call control whatever enabledFlag says.
			if (currentCall != null && currentCall.isTestCall()) {
				callControl.enableHold(false);
			} else {
				callControl.enableHold(enabledFlag);
			}
		}

		// hold button
		incallGrid.setButtonSelected(1, selectedFlag);
		// The grid hold button also needs a current call; with none it is disabled even for
		// enabledFlag true.
		incallGrid.setButtonEnabled(1, enabledFlag && currentCall != null && !currentCall.isTestCall());
		if (textId > 0) {
			incallGrid.setButtonTitle(1, textId);
		}
	}

	/**
	 * Sets which grid buttons and call control actions are usable from isEnabled, the handover
	 * flag, the controller's call state and the type of the current call; buttons 7 to 10 can stay
	 * on for call states 2 and 3 even when isEnabled is false.
	 */
	private void updateCallFunctionsUIControls(boolean isEnabled) {
		Log.d(TAG, SUB_TAG + "updateCallFunctionsUIControls() " + isEnabled);
		final boolean isHandover = callControllerBusinessLogic.isInHandover();
		isEnabled &= !isHandover;
		final int callState = callControllerBusinessLogic.getCallState();
		// Example: onCallStatusHold passes false; if getCallState returns 2 and no handover is
		// running, this is still true, so buttons 7, 8, 9 and 10 stay enabled while mute is
		// disabled.
		final boolean enableLocalHoldAvailableFunctions = !isHandover && (callState == 2 || callState == 3 || isEnabled);
		incallGrid.setButtonEnabled(0, isEnabled); // mute
		final Call currentCall = callControllerBusinessLogic.getCurrentCall();
		final boolean hasCurrentCall = currentCall != null;
		final boolean isTestCall = hasCurrentCall && currentCall.isTestCall();
		// Video is blocked for a conference call when unified video service audio is on but its
		// video is off.
		final boolean isUvsVideoDisabled = hasCurrentCall && currentCall.isConference() && callControllerBusinessLogic.isUvsAudioEnabled() && !callControllerBusinessLogic.isUvsVideoEnabled();
		final boolean isCurrentCallAccepted = hasCurrentCall && currentCall.isAccepted();
		final RoomBridgeData data = callControllerBusinessLogic.getMyRoomInfoData();
		final String roomNumber = data.getConferenceNumber();
		// Video is also blocked for an outgoing call to the user's own room number when that
		// service's video is disabled.
		final boolean isOwnRoomVideoDisabled = hasCurrentCall && currentCall.isOutgoing() && currentCall.getOriginalDialedNumber().equals(roomNumber) && !callControllerBusinessLogic.isUvsVideoEnabled();
		// video button
		if (isTestCall)
			incallGrid.setButtonEnabled(3, isEnabled && callControllerBusinessLogic.getUCConfiguration().isTestCallsAddRemoveVideoEnabled());
		else
			incallGrid.setButtonEnabled(3, isEnabled && !isUvsVideoDisabled && !isOwnRoomVideoDisabled);

		// The dialpad button stays usable during early media even when isEnabled is false, but not
		// during a handover.
		incallGrid.setButtonEnabled(4, !isHandover && (isEnabled || (hasCurrentCall && currentCall.isEarlyMedia())));
		// Button 5 is enabled for call state 4 as well, besides the cases of the local hold check,
		// except for test calls and handovers.
		incallGrid.setButtonEnabled(5, (callState == 4 || enableLocalHoldAvailableFunctions) && !isTestCall && !isHandover);
		incallGrid.setButtonEnabled(7, enableLocalHoldAvailableFunctions);
		incallGrid.setButtonEnabled(8, enableLocalHoldAvailableFunctions);
		incallGrid.setButtonEnabled(9, enableLocalHoldAvailableFunctions && !isTestCall);
		incallGrid.setButtonEnabled(10, enableLocalHoldAvailableFunctions && !isTestCall);
		// Button 6 depends only on the current call being accepted.
		incallGrid.setButtonEnabled(6, isCurrentCallAccepted);

		// The talk-first transfer completion needs such transfer calls, an accepted call, no
		// handover and call state 2 or 3; the same flag drives the complete transfer button and
		// the call control.
		boolean enableTransferTalkFirst = callControllerBusinessLogic.hasTransferTalkFirstCalls() && isCurrentCallAccepted && !isHandover
				&& (callState == 2 || callState == 3);
		btn_transfer_complete.setEnabled(enableTransferTalkFirst);
		final CallControlBase callControl = getCallControl();
		// A detached call control is skipped; it gets the current state through its arguments when
		// showCallControl attaches it again.
		if (callControl != null && !callControl.isDetached()) {
			callControl.enableMute(isEnabled);
			callControl.enableSpeaker(isEnabled);
			callControl.enableVideo(isEnabled && !isUvsVideoDisabled && !isOwnRoomVideoDisabled);
			callControl.enableVoiceOnly(isEnabled);
			callControl.enableSwapCamera(isEnabled);
			callControl.enableCompleteTransfer(enableTransferTalkFirst);
		}
	}

	/**
	 * Looks the video fragment up by tag in the child fragment manager; any exception during the
	 * lookup gives null, so every caller checks for null.
	 */
	private VideoCallFragment getVideoCallFragment() {
		VideoCallFragment result = null;
		try {
			result = (VideoCallFragment) getChildFragmentManager().findFragmentByTag(VIDEO_CALL_FRAGMENT);
		}
		catch (final Exception e) {
		}
		return result;
	}

	/**
	 * Code 0 from the call control asks for it to be detached, code 1 swaps the camera; other
	 * codes are ignored.
	 */
	@Override
	public void onCallControlEvent(final int controlId) {
		switch (controlId) {
		case 0:
			sendDetachCallControl();
			break;
		case 1:
			callControllerBusinessLogic.swapCamera();
			break;
		default:
			break;
		}
	}

	/**
	 * The call control lives in the same fragment manager as this fragment, not in its child
	 * manager, because it is added to the parent's container; without a call control view or
	 * fragment manager the result is null.
	 */
	private CallControlBase getCallControl() {
		final FragmentManager fm = getFragmentManager();
		CallControlBase result = null;
		if (hasCallControlView() && fm != null) {
			final Fragment callControllFragment = fm.findFragmentByTag(CALL_CONTROL_FRAGMENT);
			result = callControllFragment != null ? (CallControlBase) callControllFragment : null;
		}
		return result;
	}

	/**
	 * The swapped child view must carry the call id as an Integer tag; that id is resolved through
	 * the controller before swapping.
	 */
	@Override
	public void onCallControlSwapEvent(final View child) {
		if (child != null) {
			final int tag = ((Integer) child.getTag()).intValue();
			final Call call = callControllerBusinessLogic.getCall(tag);
			callControllerBusinessLogic.swapCalls(call);
		}
	}

	/**
	 * Only the phone call control shows a background call; tablet call controls are left alone.
	 */
	private void updateVideoBackgroundCalls(final Call bgCall) {
		Log.d(TAG, SUB_TAG + "updateVideoBackgroundCalls()");
		final CallControlBase callControl = getCallControl();
		if (callControl != null && callControl instanceof PhoneCallControlFragment)
			((PhoneCallControlFragment) callControl).updateBackgroundCall(bgCall);
	}

	/**
	 * Removes the chooser, shows the call control again for a video call while chat is hidden,
	 * routes audio by source and refreshes the audio button; with no current call nothing happens.
	 */
	@Override
	public void onAudioSourceSelected(final int source) {
		Log.d(TAG, SUB_TAG + "onAudioSourceSelected() " + source);
		final Call currentCall = callControllerBusinessLogic.getCurrentCall();
		if (currentCall != null) {
			sendRemoveAudioSourcesFragment();
			if (currentCall.isVideo() && !isChatFragmentVisible()) {
				showCallControl(true);
			}
			// Source 0 is speaker, 1 handset and 2 Bluetooth; other values change no route.
			switch (source) {
			case 0:
				callControllerBusinessLogic.audioThroughSpeaker();
				break;
			case 1:
				callControllerBusinessLogic.audioThroughHandset();
				break;
			case 2:
				callControllerBusinessLogic.audioThroughBluetooth();
				break;
			// Source 3 only asks for the call control to be shown again on video calls.
			case 3:
				if (currentCall.isVideo())
					sendShowCallControl();
				break;
			}
			// Runs after any route change so the audio button reflects the chosen source.
			updateAudioSourceUI();
		}
	}

	/**
	 * False when the parent does not implement the listener interface, so hosts without it are
	 * treated as having no chat fragment.
	 */
	private boolean isChatFragmentVisible() {
		boolean result = false;
		if (getParentFragment() instanceof CallControlManagementEventListener) {
			result = ((CallControlManagementEventListener) getParentFragment()).isChatFragmentVisible();
		}
		return result;
	}

	/**
	 * Acts as a toggle: an attached call control is detached; otherwise the call control is shown
	 * for an accepted or early-media call, with a hide timer only while chat is hidden, and the
	 * parent is asked to update its own visibility.
	 */
	public void updateCallControlVisibility() {
		Log.d(TAG, SUB_TAG + "updateCallControlVisibility() ");
		final CallControlBase callControl = getCallControl();
		if (callControl != null && !callControl.isDetached()) {
			detachCallControl();
		} else {
			final Call currentCall = getCurrentCall();
			if (currentCall != null && currentCall.isAcceptedOrEarlyMedia()) {
				showCallControl(!isChatFragmentVisible());
			}

			if (getParentFragment() instanceof CallControlManagementEventListener)
				((CallControlManagementEventListener) getParentFragment()).updateCallControlVisibility();

		}
	}

	/**
	 * Creates, reattaches or refreshes the call control for an accepted or early-media call;
	 * hasHideTimer is passed on to the fragment in every path.
	 */
	private void showCallControl(final boolean hasHideTimer) {
		Log.d(TAG, SUB_TAG + "showCallControl() ");
		final Call call = callControllerBusinessLogic.getCurrentCall();
		// The current call is read once here and captured by the runnable, so the posted code
		// works on this call even if the controller's current call changes in between.
		if (hasCallControlView() && call != null && call.isAcceptedOrEarlyMedia()) {
			runOnUiThreadIfAttached(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, SUB_TAG + "showCallControl() on UI");
					if (getParentFragment() instanceof CallControlManagementEventListener)
						((CallControlManagementEventListener) getParentFragment()).onCallControlShown(call.isVideo());

					final FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null) {
						CallControlBase callControl = getCallControl();
						// A new call control is a tablet or phone variant, gets its state in
						// arguments and this fragment as both listeners, and is added to the
						// parent's container under CALL_CONTROL_FRAGMENT.
						if (callControl == null) {
							final FragmentTransaction ft = fragmentManager.beginTransaction();
							callControl = callControllerBusinessLogic.isTabletSpecific() ? new TabletCallControlFragment() : new PhoneCallControlFragment();
							final Bundle args = new Bundle();
							updateCallControlArgs(call, args);
							args.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", Camera.getNumberOfCameras() > 1);
							callControl.setArguments(args);
							callControl.setHasHideTimer(hasHideTimer);
							callControl.setCallFunctionEventListener(CallFragment.this);
							callControl.setCallControlEventListener(CallFragment.this);
							ft.add(getCallControlViewId(), callControl, CALL_CONTROL_FRAGMENT);
							ft.commit();
							// Executing the transaction at once means later getCallControl calls,
							// such as the one inside updateVideoBackgroundCalls below, already
							// find the new fragment.
							fragmentManager.executePendingTransactions();
						} else if (callControl.isDetached()) {
							final FragmentTransaction ft = fragmentManager.beginTransaction();
							final Bundle args = callControl.getArguments();
							updateCallControlArgs(call, args);
							callControl.setHasHideTimer(hasHideTimer);
							callControl.setCallFunctionEventListener(CallFragment.this);
							callControl.setCallControlEventListener(CallFragment.this);
							ft.attach(callControl).commit();
						} else {
							final Bundle args = callControl.getArguments();
							updateCallControlArgs(call, args);
							callControl.setHasHideTimer(hasHideTimer);
							callControl.rebuildGrid();
							callControl.update();
						}
						// The swap camera action is shown only for video calls while chat is
						// hidden.
						callControl.setShowSwapCamera(call.isVideo() && !isChatFragmentVisible());
						if (!callControllerBusinessLogic.isTabletSpecific())
							updateVideoBackgroundCalls(callControllerBusinessLogic.getBackgroundCall());
					}
				}
			});
		}
	}

	/**
	 * Removes the call control fragment by tag from this fragment's manager; public so code
	 * outside this class can request it directly rather than by message.
	 */
	public void removeCallControl() {
		Log.d(TAG, SUB_TAG + "removeCallControl() ");
		if (hasCallControlView()) {
			runOnUiThreadIfAttached(new Runnable() {
				@Override
				public void run() {
					final FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null) {
						final Fragment callControl = fragmentManager.findFragmentByTag(CALL_CONTROL_FRAGMENT);
						if (callControl != null) {
							final FragmentTransaction ft = fragmentManager.beginTransaction();
							// commitAllowingStateLoss lets the removal go through even after the
							// activity state has been saved, where a plain commit would throw.
							ft.remove(callControl).commitAllowingStateLoss();
						}
					}
				}
			});
		}
	}

	/**
	 * Tells the parent first, then detaches an attached call control; on tablets with a current
	 * call and the chat fragment visible it is left attached.
	 */
	private void detachCallControl() {
		Log.d(TAG, SUB_TAG + "detachCallControl() ");

		if (hasCallControlView()) {
			runOnUiThreadIfAttached(new Runnable() {
				@Override
				public void run() {
					if (getParentFragment() instanceof CallControlManagementEventListener)
						((CallControlManagementEventListener) getParentFragment()).onCallControlDetached();

					final FragmentManager fragmentManager = getFragmentManager();
					// The fragment is detached when there is no current call, on phones, or while
					// chat is hidden.
					if (fragmentManager != null && (getCurrentCall() == null || !callControllerBusinessLogic.isTabletSpecific() || !isChatFragmentVisible())) {
						final Fragment callControl = fragmentManager.findFragmentByTag(CALL_CONTROL_FRAGMENT);
						if (callControl != null && !callControl.isDetached()) {
							final FragmentTransaction ft = fragmentManager.beginTransaction();
							ft.detach(callControl).commit();
						}
					}
				}
			});
		}
	}

	/**
	 * The parent fragment's type alone decides whether call control features are available.
	 */
	private boolean hasCallControlView() {
		return getParentFragment() instanceof CallControlManagementEventListener;
	}

	/**
	 * Returns -1 when the parent does not implement the listener interface; callers only reach
	 * this after hasCallControlView has returned true.
	 */
	private int getCallControlViewId() {
		return getParentFragment() instanceof CallControlManagementEventListener ? ((CallControlManagementEventListener) getParentFragment()).getCallControlViewId() : -1;
	}

	/**
	 * Writes the call and audio state into the bundle the call control reads its state from;
	 * calling it again overwrites the same keys.
	 */
	private void updateCallControlArgs(final Call call, final Bundle args) {
		args.putBoolean("isOnHold", call.isOnHold());
		args.putBoolean("isRemoteHold", call.isRemoteHold());
		args.putBoolean("isMuted", call.isMuted());
		args.putBoolean("isSpeakerOn", callControllerBusinessLogic.getSpeakerOn());
		args.putBoolean("hasBluetooth", callControllerBusinessLogic.isBluetoothDeviceAvailable());
		args.putBoolean("isBluetooth", callControllerBusinessLogic.isAudioThroughBluetooth());
		args.putBoolean("hasTransferTalkFirst", callControllerBusinessLogic.hasTransferTalkFirstCalls());
		args.putBoolean("isTestCall", call.isTestCall());
		args.putBoolean("isEarlyMEdia", call.isEarlyMedia());
		args.putBoolean("EXTRA_CAN_ADD_VIDEO", callControllerBusinessLogic.canAddVideo());
		args.putBoolean("EXTRA_HAS_CALL_SECURITY", callControllerBusinessLogic.hasCallSecurity());
		// The chat message count is added only on phones.
		if (!callControllerBusinessLogic.isTabletSpecific()) {
			args.putInt("EXTRA_CHAT_MESSAGE_COUNT", callControllerBusinessLogic.getMessageCount());
		}
	}

	/**
	 * Returns the current call; if there is none yet, looks the call up by the
	 * call id passed in the activity intent.
	 */
	private Call getCurrentCall() {
		Call result = callControllerBusinessLogic.getCurrentCall();
		if (result == null) {
			Activity activity = getActivity();
			// A finishing activity is not asked for its intent, so null is returned in that case.
			if (activity != null && !activity.isFinishing()) {
				int callId = activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1);
				result = callControllerBusinessLogic.getCall(callId);
			}
		}
		return result;
	}

	/**
	 * Handles each function code from the grid, tag buttons, overflow menu and call control;
	 * nothing runs without a current call, an activity and an attached fragment.
	 */
	@Override
	public void onCallFunctionEvent(final int command) {
		Log.d(TAG, SUB_TAG + "onCallFunctionEvent() " + command);
		final Call currentCall = callControllerBusinessLogic.getCurrentCall();
		final Activity activity = getActivity();
		if (currentCall != null && activity != null && !isDetached()) {
			// Any open overflow menu and audio source chooser is closed before the command runs,
			// for every code.
			sendRemoveOverflowMenu();
			sendRemoveAudioSourcesFragment();
			final CallControlBase callControl = getCallControl();
			final boolean isVideo = currentCall.isVideo();
			switch (command) {
			case 0:
				// Code 0 mutes; on a video call the call control is asked to show again first.
				if (isVideo)
					sendShowCallControl();
				callControllerBusinessLogic.executeMute();
				break;
			case 2:
				// With a Bluetooth device the speaker button opens the source chooser; without one
				// it flips the speakerphone directly.
				if (callControllerBusinessLogic.isBluetoothDeviceAvailable())
					sendShowAudioSourcesFragment();
				else {
					if (isVideo)
						sendShowCallControl();
					callControllerBusinessLogic.switchSpeakerphone(!callControllerBusinessLogic.getSpeakerOn());
				}
				break;
			case 1:
				callControllerBusinessLogic.toggleHold();
				break;
			case 3:
				// Code 3 adds video: the video buttons and hold controls are switched off before
				// addVideo, until later updates such as updateCallHoldAndVideoButtons turn them on
				// again.
				incallGrid.setButtonEnabled(3, false);
				if (callControl != null)
					callControl.enableVideo(false);
				updateHoldUiControls(false, -1, false);
				incallGrid.rebuild();
				callControllerBusinessLogic.addVideo();
				break;
			case 4:
				// For most codes below, a video call first gets its call control detached, queued
				// ahead of the controller action.
				if (isVideo)
					sendDetachCallControl();
				showDialpad(null);
				break;
			case 5:
				if (isVideo)
					sendDetachCallControl();
				callControllerBusinessLogic.requestNewSipCall();
				break;
			case 6:
				if (isVideo)
					sendDetachCallControl();
				callControllerBusinessLogic.swapCalls();
				break;
			case 7:
				if (isVideo)
					sendDetachCallControl();
				callControllerBusinessLogic.mergeCalls(getActivity());
				break;
			case 8:
				if (isVideo)
					sendDetachCallControl();
				callControllerBusinessLogic.requestSipConference(currentCall.getId());
				break;
			case 11:
				showParticipantsDialog();
				break;
			case 12:
				callControllerBusinessLogic.executeRemoveVideo();
				break;
			case 13:
				sendShowOverflowMenu();
				break;
			case 14:
				callControllerBusinessLogic.endCall();
				break;
			case 9:
				if (isVideo)
					sendDetachCallControl();
				// Transfer has three paths: finalize a talk-first transfer, offer a choice between
				// the background call and a new target, or transfer straight to a new target;
				// conference calls are not transferred.
				if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
					callControllerBusinessLogic.finalizeTransferTalkFirst(activity);
				} else if (!currentCall.isConference()) {
					if (callControllerBusinessLogic.hasBackgroundCalls()) {
						final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
						String transferToExisting;
						// If reading the background call's name fails, the option label falls back
						// to the string without a name.
						try {
							final String name = callControllerBusinessLogic.getBackgroundCall().getDisplayName();
							transferToExisting = getString(R.string.transfer_to_user, name);
						}
						catch (final Exception e) {
							transferToExisting = getString(R.string.transfer_to_user);
						}
						items.add(new DialogListItem(transferToExisting, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
						items.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));
						final DialogListAdapter adapter = new DialogListAdapter(activity, items);
						final ListView list = new ListView(activity);

						list.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
						list.setDividerHeight(1);
						list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));

						list.setAdapter(adapter);

						final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
						builder.setTitle(R.string.transfer).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
						// An earlier transfer dialog is dismissed before the new one is built, so
						// only one is open at a time.
						if (transferOptionsDialog != null)
							CallController.getInstance().dismissDialogWithProximityChange(transferOptionsDialog);
						transferOptionsDialog = builder.build();
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
								// Picking an option closes the dialog first, then starts the
								// chosen transfer.
								if (transferOptionsDialog != null)
									CallController.getInstance().dismissDialogWithProximityChange(transferOptionsDialog);
								final DialogListItem item = adapter.getItem(position);
								final int action = item.getCommand();
								switch (action) {
								case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
									callControllerBusinessLogic.startTransferToBackgroundCall(activity);
									break;
								case CALLOPTION_ITEM_TRANSFER_TO_NEW:
									callControllerBusinessLogic.requestSipTransfer(currentCall.getId());
									break;
								}
							}
						});
						// Cancelling goes through the same proximity-aware dismiss as the other
						// paths.
						transferOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								CallController.getInstance().dismissDialogWithProximityChange(dialog);
							}
						});
						CallController.getInstance().showDialogWithProximityChange(transferOptionsDialog);
					} else {
						// No background call means there is nothing to choose, so the transfer to
						// a new target starts at once.
						callControllerBusinessLogic.requestSipTransfer(currentCall.getId());
					}
				}
				break;
			case 10:
				if (isVideo)
					sendDetachCallControl();
				callControllerBusinessLogic.requestSipConference(currentCall.getId());
				break;
			case 16:
				if (isVideo)
					sendDetachCallControl();
				// Circuit switch asks for a target number in a dialog before transferring.
				handleCircuitSwitch();
				break;
			case 18:
				CallController.getInstance().showChatTab();
				break;
			case 15:
				if (isVideo)
					sendDetachCallControl();
				// Call park is only handled when the host activity is an ICallActivity.
				if (!isDetached() && activity instanceof ICallActivity)
					new CallHelper(activity).handleCallPark();
				break;
			// Code 100 only asks for the call control to be shown again, and only on video calls.
			case 100:
				if (isVideo)
					sendShowCallControl();
				break;
			}
		}

	}

	/**
	 * Lists the conference call's remote contacts by display name and default number in a
	 * dismissible dialog; no dialog is shown without a conference call or its contact list.
	 */
	private void showParticipantsDialog() {
		final Activity activity = getActivity();
		if (activity != null && !isDetached()) {
			final Call confCall = callControllerBusinessLogic.getConfCall();
			if (confCall != null) {
				final Vector<ContactInfo> confContacts = confCall.getRemoteContactInfosList();
				if (confContacts == null) {
					return;
				}
				final List<ParticipantData> participants = new ArrayList<ParticipantData>();
				for (final ContactInfo contact : confContacts) {
					participants.add(new ParticipantData(SipUtils.getDisplayName(contact), contact.getDefaultNumber()));
				}
				final ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(activity, participants);
				final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
				builder.setTitle(R.string.btn_manage_conference_value).setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				final ListView participantList = new ListView(activity);
				participantList.setAdapter(adapter);
				builder.setContentView(participantList);
				final ThemedAlertDialog dialog = builder.build();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}

	/**
	 * Prefills the circuit switch dialog with the user's own number; a number starting with 1 gets
	 * a plus sign, for example 12025550100 becomes +12025550100, while other numbers stay
	 * unchanged.
	 */
	private void handleCircuitSwitch() {
		Log.d(TAG, SUB_TAG + "handleCircuitSwitch()");
		String callingParty = CallSettings.getInstance().getOwnPhoneNumber();
		if (!TextUtils.isEmpty(callingParty)) {
			final char firstChar = callingParty.charAt(0);
			if (firstChar == '1')
				callingParty = '+' + callingParty;
		}
		createCircuitSwitchNumberDialog(callingParty);
	}

	/**
	 * Builds the dialog that asks for the number to transfer to; confirming applies the plus-sign
	 * rule again and starts a direct transfer, and every close path hides the keyboard.
	 */
	private void createCircuitSwitchNumberDialog(final String number) {
		final Activity activity = getActivity();
		if (activity != null && !isDetached()) {
			final BrandableEditText input = new BrandableEditText(activity);

			input.setInputType(InputType.TYPE_CLASS_PHONE);

			input.setHint(R.string.phonenumber);
			input.setText(number);
			final LinearLayout content = new LinearLayout(activity);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			final int offsetTopBottom = SipUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetMedium);
			final int offsetSides = SipUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetLarge);
			content.setPadding(offsetSides, 0, offsetSides, offsetTopBottom);
			content.addView(input, params);
			// An earlier transfer-to-mobile dialog is dismissed first so only one is open.
			if (transferToMobileDialog != null) {
				CallController.getInstance().dismissDialogWithProximityChange(transferToMobileDialog);
			}
			final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
			transferToMobileDialog = builder.setTitle(R.string.text_transfer_to_mobile).setMessage(R.string.text_call_will_be_transferred_to).setContentView(content).setCancelable(true)
					.setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							hideKeyboard(input);
							CallController.getInstance().dismissDialogWithProximityChange(dialog);
							String callingParty = input.getText().toString();
							// Empty input only closes the dialog; a typed number starting with 1
							// gets the same plus sign as the prefilled one.
							if (!TextUtils.isEmpty(callingParty)) {
								final char firstChar = callingParty.charAt(0);
								if (firstChar == '1')
									callingParty = '+' + callingParty;
								callControllerBusinessLogic.startDirectTransfer(activity, callingParty);
							}
						}
					}).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							hideKeyboard(input);
							CallController.getInstance().dismissDialogWithProximityChange(dialog);
						}
					}).build();
			transferToMobileDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					hideKeyboard(input);
					CallController.getInstance().dismissDialogWithProximityChange(dialog);
				}
			});
			CallController.getInstance().showDialogWithProximityChange(transferToMobileDialog);
			// The keyboard is opened after the dialog is shown so the input field can take focus.
			showKeyboard(input);
		}
	}

	/**
	 * Mirrors the speakerphone state on grid button 2 and on the call control.
	 */
	@Override
	public void onSpeakerPhoneSwitched(final boolean select) {
		Log.d(TAG, SUB_TAG + "onSpeakerPhoneSwitched()" + select);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				incallGrid.setButtonSelected(2, select);
				incallGrid.rebuild();
				final CallControlBase callControl = getCallControl();
				if (callControl != null)
					callControl.toggleSpeaker(select);
			}
		});
	}

	/**
	 * The clock text is shown in the call bar and on the call control.
	 */
	@Override
	public void onTimeChanged(final String clockTime) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				tv_callClock.setText(clockTime);
				final CallControlBase callControl = getCallControl();
				if (callControl != null)
					callControl.setCallClockTime(clockTime);
			}
		});
	}

	/**
	 * Removes the video layout, then refreshes hold and video buttons for the call that lost
	 * video.
	 */
	@Override
	public void onVideoRemoved(final Call currentCall) {
		Log.d(TAG, SUB_TAG + "onVideoRemoved()" + currentCall.getId());
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				removeVideoLayout();
				updateCallHoldAndVideoButtons(currentCall);
			}
		});
	}

	/**
	 * Tablets keep the call control, rebuild it for the updated function lists and then detach it;
	 * phones remove it; in both cases removal of the video fragment is queued.
	 */
	@Override
	public void removeVideoLayout() {
		Log.d(TAG, SUB_TAG + "removeVideoLayout()");
		final Call currentCall = callControllerBusinessLogic.getCurrentCall();
		sendRemoveOverflowMenu();
		if (callControllerBusinessLogic.isTabletSpecific() && currentCall != null) {
			CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall, callControllerBusinessLogic.hasBackgroundCalls());
			final CallControlBase callControlBase = getCallControl();
			if (callControlBase != null) {
				callControlBase.rebuildGrid();
				callControlBase.update();
			}
			sendDetachCallControl();
		} else {
			sendRemoveCallControl();
		}
		sendRemoveVideoCallFragmentMessage();
	}

	/**
	 * For a video call the video fragment is requested and the functions refreshed; the security
	 * update is queued only when there are no background calls.
	 */
	@Override
	public void callEstablished(final Call call, final boolean hasBackgroundCalls) {
		Log.d(TAG, SUB_TAG + "callEstablished()" + call.getId() + " hasBackgroundCalls:" + hasBackgroundCalls);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (call.isVideo()) {
					sendShowVideoCallFragmentMessage();
					refreshCallFunctions();
				}
				if (!hasBackgroundCalls)
					sendUpdateSecurityFragmentMessage();
			}
		});

	}

	/**
	 * Mirrors the mute state on grid button 0, the video fragment and the call control.
	 */
	@Override
	public void updateMuteUIControls(final boolean isMuted) {
		Log.d(TAG, SUB_TAG + "updateMuteUIControls() isMuted:" + isMuted);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				incallGrid.setButtonSelected(0, isMuted);
				incallGrid.rebuild();
				final VideoCallFragment videoFragment = getVideoCallFragment();
				if (videoFragment != null)
					videoFragment.setMuted(isMuted);
				final CallControlBase callControl = getCallControl();
				if (callControl != null)
					callControl.toggleMute(isMuted);
			}
		});

	}

	/**
	 * Background calls rebuild the background view; a foreground call in the waiting state is
	 * ignored; any other call refreshes the name, number, avatar and participant details.
	 */
	@Override
	public void updateCallsUI(final Call call, final boolean isBackground) {
		Log.d(TAG, SUB_TAG + "updateCallsUI()" + call.getId() + " isBackground:" + isBackground);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (isBackground) {
					rebuildBackgroundCalls(call);
				} else if (call.getState() != Call.STATE_WAITING) {
					populateCallParticipantInfo(call);
					if (call.isConference()) {
						// The participant count is the size of the remote contact list, for
						// example 3 contacts shows (3) with the plural participant string in the
						// accessibility text.
						final int occupantCount = call.getRemoteContactInfosList().size();
						participantCount.setVisibility(View.VISIBLE);
						participantCount.setText("(" + occupantCount + ")");
						participantCount.setContentDescription(occupantCount + " " + (occupantCount == 1 ? getString(R.string.accessibility_participant) : getString(R.string.accessibility_participants)));

						call_bar.setEnabled(true);
						// Giving the call bar the participants id and a click that sends code 11
						// makes the whole bar open the participants dialog.
						call_bar.setId(R.id.audio_call_control_participants);
						call_bar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								onCallFunctionEvent(11); // participants
							}
						});
					} else {
						participantCount.setVisibility(View.GONE);
						call_bar.setEnabled(false);
						call_bar.setId(View.NO_ID);
						call_bar.setOnClickListener(null);
					}
					if(call.isFAC()){
						final String callParkFAC = callControllerBusinessLogic.getFacCallPark();
						final String callParkRetrieveFAC = callControllerBusinessLogic.getFacCallRetrieve();
						// A FAC call whose dialed identity equals the call park or call retrieve
						// code opens the dialpad; both codes must be set for the check to run.
						if(!TextUtils.isEmpty(callParkFAC) && !TextUtils.isEmpty(callParkRetrieveFAC) && ((callParkFAC.contentEquals(SipUtils.getContactIdentity(call.getOriginalDialedNumber())))||(callParkRetrieveFAC.contentEquals(SipUtils.getContactIdentity(call.getOriginalDialedNumber())))))
							showDialpad(null);
					}
				}
			}
		});
	}

	/**
	 * Shows the background call and switches the video layout to match the foreground call.
	 */
	@Override
	public void updateBackgroundView(final Call backgroundCall, final Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "updateBackgroundView() bgCall: " + backgroundCall.getId() + " fgCall:" + foregroundCall.getId());
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				rebuildBackgroundCalls(backgroundCall);
				updateVideoLayout(foregroundCall);
			}
		});

	}

	/**
	 * Levels 0 to 2 choose among three quality images; any other level keeps the current image but
	 * still makes it visible.
	 */
	@Override
	public void updateCallQuality(final int level, final boolean isVideo) {
		Log.d(TAG, SUB_TAG + "updateCallQuality() level: " + level + " isVideo:" + isVideo);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				final CallControlBase callControl = getCallControl();
				if (callControl != null) {
					callControl.onCallQualityChanged(level);
				}
				switch (level) {
				case 0:
					call_quality.setImageResource(R.drawable.call_quality_1);
					break;
				case 1:
					call_quality.setImageResource(R.drawable.call_quality_2);
					break;
				case 2:
					call_quality.setImageResource(R.drawable.call_quality_3);
					break;
				}
				call_quality.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Does nothing unless the call is accepted; then sets hold state, title and the video buttons
	 * from the call's hold flags and the controller's canAddVideo check.
	 */
	@Override
	public void updateCallHoldAndVideoButtons(final Call call) {
		final boolean isAccepted = call.isAccepted();
		Log.d(TAG, SUB_TAG + "updateCallHoldAndVideoButtons() call: " + call.getId() + " isAccepted: " + isAccepted);
		if (isAccepted) {
			runOnUiThreadIfAttached(new Runnable() {
				@Override
				public void run() {
					// Remote hold shows the on-hold title with the button disabled; local hold
					// offers resume; otherwise the plain hold title is shown unselected.
					if (call.isRemoteHold())
						updateHoldUiControls(false, R.string.onhold_uppercase, true);
					else if (call.isOnHold())
						updateHoldUiControls(true, R.string.btn_call_resume_value, true);
					else
						updateHoldUiControls(true, R.string.btn_call_hold_value, false);

					// Video can be added only while the call is not on hold and the controller
					// allows it.
					incallGrid.setButtonEnabled(3, !call.isOnHold() && callControllerBusinessLogic.canAddVideo());
					incallGrid.rebuild();

					final CallControlBase callControl = getCallControl();
					if (callControl != null) {
						callControl.enableVideo(!call.isOnHold() && callControllerBusinessLogic.canAddVideo());
						callControl.enableVoiceOnly(!call.isOnHold());
					}
				}
			});
		}
	}

	/**
	 * Configures grid button 2 from the audio state and mirrors it on the call control for video
	 * calls.
	 */
	@Override
	public void updateAudioSourceUI() {
		Log.d(TAG, SUB_TAG + "updateAudioSourceUI()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				boolean enable;
				boolean sourceOptions;
				int buttonTitleId;
				int descriptionTitleId;
				int icon;
				// With a Bluetooth device the button opens the source chooser, is disabled while
				// an audio route change is pending and shows the current route as icon and
				// description.
				if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
					enable = !callControllerBusinessLogic.isWaitingForAudioRouteChange();
					sourceOptions = false;
					buttonTitleId = R.string.btn_call_audio_source;
					descriptionTitleId = -1;
					if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
						icon = R.drawable.call_btn_bluetooth;
						descriptionTitleId = R.string.btn_call_bluetooth;
					} else if (callControllerBusinessLogic.getSpeakerOn()) {
						icon = R.drawable.call_btn_speaker;
						descriptionTitleId = R.string.btn_call_speaker_value;
					} else {
						icon = R.drawable.call_btn_handset;
						descriptionTitleId = R.string.btn_call_handset;
					}
				} else {
					// Without Bluetooth the button is a plain speaker toggle with no description.
					enable = true;
					buttonTitleId = R.string.btn_call_speaker_value;
					descriptionTitleId = -1;
					sourceOptions = true;
					icon = R.drawable.call_btn_speaker;
				}

				incallGrid.setButtonIcon(2, icon);
				incallGrid.setButtonTitle(2, buttonTitleId);
				incallGrid.setButtonDescription(2, descriptionTitleId);
				incallGrid.setButtonEnabled(2, enable);
				incallGrid.setButtonToggle(2, sourceOptions);
				incallGrid.rebuild();

				// Only video calls push the audio state to the call control.
				final Call currentCall = callControllerBusinessLogic.getCurrentCall();
				if (currentCall != null && currentCall.isVideo()) {
					final CallControlBase callControl = getCallControl();
					if (callControl != null) {
						callControl.updateAudioSourceUI(icon, sourceOptions, enable, buttonTitleId, descriptionTitleId);
					}
				}
			}
		});
	}

	@Override
	public void updateDebugText(final String txt) {
		Log.d(TAG, SUB_TAG + "updateDebugText()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(txt)) {
					// The debug text is parsed as HTML, so tags in it are rendered rather than
					// shown as text.
					final Spanned text = Html.fromHtml(txt, null, null);
					debug_txt.setText(text);
					debug_txt.setVisibility(View.VISIBLE);
				} else
					debug_txt.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Cleans up after the last call: removes the call control, popups and video layout, disables
	 * hold, speaker and call functions, and shows rejected or ended in place of the clock.
	 */
	@Override
	public void onLastCallTerminated(final boolean isRejected) {
		Log.d(TAG, SUB_TAG + "onLastCallTerminated() isRejected: " + isRejected);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// Called inside a UI runnable; removeCallControl and the other helpers post their
				// own runnables, so their work may run after this method returns.
				removeCallControl();
				dismissPopupWindows();
				removeVideoLayout();
				updateHoldUiControls(false, R.string.btn_call_hold_value, false);
				if (isRejected)
					tv_callStatus.setText(R.string.call_rejected);
				else
					tv_callStatus.setText(R.string.call_ended);

				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Asks whether to accept a remote video upgrade; the overflow menu and call control are
	 * removed first, and the dialog cannot be cancelled, so one of the two buttons must be
	 * pressed.
	 */
	@Override
	public void createVideoAcceptDialog(final Call call, final VideoUpgradeListener videoUpgradeListener) {
		Log.d(TAG, SUB_TAG + "createVideoAcceptDialog() " + call.getId());
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				sendRemoveOverflowMenu();
				sendRemoveCallControl();
				final Activity activity = getActivity();
				if (activity != null && !isDetached()) {
					final int callId = call.getId();
					final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
					String message;
					final String title = getString(R.string.upgradetovideo_title);
					try {
						// If formatting the caller identity fails, the message falls back to the
						// string without a name.
						message = getString(R.string.upgradetovideo, SipUtils.getContactIdentity(call.getDisplayName()));
					}
					catch (final Exception e) {
						message = getString(R.string.upgradetovideo);
					}
					// Accepting requests the video fragment, tells the upgrade listener and the
					// controller, refreshes functions and closes the dialog.
					builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							sendShowVideoCallFragmentMessage();
							videoUpgradeListener.acceptVideoUpgrade();
							refreshCallFunctions();
							callControllerBusinessLogic.acceptVideoUpgrade();
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							videoUpgradeListener.rejectVideoUpgrade();
							// The call is looked up again by id because it may have ended while
							// the dialog was open; buttons are refreshed only if it still exists.
							final Call call = callControllerBusinessLogic.getCall(callId);
							if (call == null) {
								dialog.dismiss();
							} else {
								updateCallHoldAndVideoButtons(call);
								dialog.dismiss();
							}
						}
					});
					// Any earlier upgrade dialog is dismissed before the new one replaces it.
					removeVideoAcceptDialog();
					upgradeWariningDialog = builder.build();
					upgradeWariningDialog.show();
				}
			}
		});
	}

	/**
	 * Dismisses and forgets the upgrade dialog if one is open; safe to call repeatedly.
	 */
	@Override
	public void removeVideoAcceptDialog() {
		if (upgradeWariningDialog != null) {
			upgradeWariningDialog.dismiss();
			upgradeWariningDialog = null;
		}
	}

	/**
	 * After a downgrade the functions are refreshed before the video layout is removed.
	 */
	@Override
	public void downgradedToAudio() {
		Log.d(TAG, SUB_TAG + "downgradedToAudio()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				refreshCallFunctions();
				removeVideoLayout();
			}
		});

	}

	/**
	 * Rebuilds the grid much as onViewCreated does. Add call is enabled only for an accepted call
	 * that is not on remote hold, not a test call and not in handover. Transfer is re-added only
	 * for non-conference calls, and only while transfer is enabled.
	 */
	@Override
	public void refreshCallFunctions() {
		Log.d(TAG, SUB_TAG + "refreshCallFunctions()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				final Call currentCall = callControllerBusinessLogic.getCurrentCall();
				// Nothing is rebuilt without a current call or before the grid has been bound.
				if (currentCall != null && incallGrid != null) {
					if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
						incallGrid.removeButton(5);
						incallGrid.removeButton(9);
						callControls.setVisibility(View.GONE);
						transferCallControls.setVisibility(View.VISIBLE);
					} else {
						incallGrid.addButton(5);
						// The add-call button needs an accepted call that is not on remote hold,
						// not a test call and not in handover.
						if (!currentCall.isRemoteHold() && !currentCall.isTestCall() && currentCall.isAccepted() && !callControllerBusinessLogic.isInHandover()) {
							incallGrid.setButtonEnabled(5, true);
						} else {
							incallGrid.setButtonEnabled(5, false);
						}
						if (!currentCall.isConference() && callControllerBusinessLogic.isTransferEnabled())
							incallGrid.addButton(9);
						callControls.setVisibility(View.VISIBLE);
						transferCallControls.setVisibility(View.GONE);
					}

					final boolean hasBackgroundCalls = callControllerBusinessLogic.hasBackgroundCalls();
					// The controller's function lists are updated before the grid is rebuilt, so
					// the rebuild and the overflow check below use the new lists.
					CallFunctionManager.getInstance().updateVoiceFunctions(currentCall, hasBackgroundCalls);
					if (callControllerBusinessLogic.isTabletSpecific())
						CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall, hasBackgroundCalls);
					else
						CallFunctionManager.getInstance().updateVideoFunctions(currentCall, hasBackgroundCalls);

					incallGrid.rebuild();
					updateAudioSourceUI();

					// The overflow button is hidden rather than removed, keeping its place in the
					// layout.
					if (hasEnabledOverflowFunctions()) {
						callOverflowButton.setVisibility(View.VISIBLE);
					} else {
						callOverflowButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * A video call in accepted or early-media state gets the video fragment; anything else removes
	 * the video layout.
	 */
	@Override
	public void updateVideoLayout(final Call foregroundCall) {
		Log.d(TAG, SUB_TAG + "updateVideoLayout()" + foregroundCall.getId());
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (foregroundCall.isVideo() && foregroundCall.isAcceptedOrEarlyMedia()) {
					sendShowVideoCallFragmentMessage();
				} else {
					removeVideoLayout();
				}
			}
		});

	}

	/**
	 * Phones only: replaces the background call view, or hides the area when backgroundCall is
	 * null, and passes the call on to the phone call control.
	 */
	@Override
	public void rebuildBackgroundCalls(final Call backgroundCall) {
		Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (!callControllerBusinessLogic.isTabletSpecific()) {
					waiting_calls_layout.removeAllViews();
					if (backgroundCall == null)
						waiting_calls_layout.setVisibility(View.GONE);
					else {
						// Tapping the view swaps to the call whose id is the view's Integer tag.
						final BackgroundCall callView = new BackgroundCall(waiting_calls_layout.getContext());
						callView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								final Call call = callControllerBusinessLogic.getCall(((Integer) v.getTag()).intValue());
								callControllerBusinessLogic.swapCalls(call);
							}
						});
						callView.setCall(backgroundCall);
						waiting_calls_layout.addView(callView);
						waiting_calls_layout.setVisibility(View.VISIBLE);
					}
					// Update call control fragment background call
					updateVideoBackgroundCalls(backgroundCall);
				}
			}
		});
	}

	/**
	 * Queued as two messages: the overflow menu is removed first, then the call control is shown.
	 */
	@Override
	public void videoStarted() {
		Log.d(TAG, SUB_TAG + "videoStarted()");
		sendMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoStopped() {
	}

	/**
	 * Thread and Overflow logic
	 */
	private void sendShowOverflowMenu() {
		// Each send method only queues a message; processMessage does the work once the handler
		// delivers it.
		Log.d(TAG, SUB_TAG + "sendShowOverflowMenu()");
		sendMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_SHOW);
	}

	private void sendRemoveOverflowMenu() {
		Log.d(TAG, SUB_TAG + "sendRemoveOverflowMenu()");
		sendMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);
	}

	private void sendShowAudioSourcesFragment() {
		Log.d(TAG, SUB_TAG + "sendShowAudioSourcesFragment()");
		sendMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_SHOW);
	}

	private void sendRemoveAudioSourcesFragment() {
		Log.d(TAG, SUB_TAG + "sendRemoveAudioSourcesFragment()");
		sendMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_REMOVE);
	}

	/**
	 * Public so that callers outside this class can queue a request to show the call control.
	 */
	public void sendShowCallControl() {
		Log.d(TAG, SUB_TAG + "sendShowCallControl()");
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
	}

	private void sendDetachCallControl() {
		Log.d(TAG, SUB_TAG + "sendDetachCallControl()");
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_DETACH);
	}

	private void sendRemoveCallControl() {
		Log.d(TAG, SUB_TAG + "sendRemoveCallControlMessage()");
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_REMOVE);
	}

	private void sendShowVideoCallFragmentMessage() {
		Log.d(TAG, SUB_TAG + "sendShowVideoCallFragmentMessage()");
		sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, CallFragment.TYPE_SHOW);
	}

	private void sendRemoveVideoCallFragmentMessage() {
		Log.d(TAG, SUB_TAG + "sendRemoveVideoCallFragmentMessage()");
		sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, CallFragment.TYPE_REMOVE);
	}

	/**
	 * Routes the queued requests by message code and type to the show, detach, remove and update
	 * methods of this class.
	 */
	private final OnPauseHandler handler = new OnPauseHandler() {
		@Override
		protected boolean shouldStoreMessage(final Message msg) {
			return true;
		}

		@Override
		protected void processMessage(final Message msg) {
			Log.d(TAG, SUB_TAG + "processMessage() type " + msg.arg1 + " what " + msg.what);
			final int type = msg.arg1;

			// A type that a message code does not handle is ignored, for example TYPE_DETACH for
			// the video fragment.
			if (MESSAGE_VIDEO_CALL_FRAGMENT == msg.what) {
				if (TYPE_SHOW == type)
					showVideoCallFragment();
				else if (TYPE_REMOVE == type)
					removeVideoCallFragment();

			} else if (MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT == msg.what)
				updateSecurityControls();
			else if (MESSAGE_AUDIO_SOURCES_FRAGMENT == msg.what) {
				if (TYPE_SHOW == type)
					showAudioSourcesFragment();
				else if (TYPE_REMOVE == type)
					removeAudioSourcesFragment();
			} else if (MESSAGE_OVERFLOW_MENU_FRAGMENT == msg.what) {
				if (TYPE_SHOW == type)
					showOverflowMenu();
				else if (TYPE_REMOVE == type)
					removeOverflowMenu();
			} else if (MESSAGE_CALL_CONTROL_FRAGMENT == msg.what) {
				if (TYPE_DETACH == type)
					detachCallControl();
				else if (TYPE_REMOVE == type)
					removeCallControl();
				else if (TYPE_SHOW == type)
					showCallControl(!isChatFragmentVisible());
			}
		}
	};

	private void sendUpdateSecurityFragmentMessage() {
		Log.d(TAG, SUB_TAG + "sendUpdateSecurityFragmentMessage()");
		sendMessage(MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT, 0);
	}

	/**
	 * Message.obtain takes a message from the shared pool; the code goes in what and the type in
	 * arg1.
	 */
	private void sendMessage(final int message, final int type) {
		final Message msg = Message.obtain();
		msg.what = message;
		msg.arg1 = type;
		handler.sendMessage(msg);
	}

	/**
	 * Shows the audio source chooser once; while audioSources is set, further show requests are
	 * ignored.
	 */
	private void showAudioSourcesFragment() {
		Log.d(TAG, SUB_TAG + "showAudioSourcesFragment()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (audioSources == null) {
					final FragmentManager fragmentManager = getChildFragmentManager();
					audioSources = AudioSourcesFragment.newInstance(CallFragment.this);
					final Bundle bundle = new Bundle();
					// On tablets with an attached call control view, the chooser is placed
					// relative to that view; otherwise it is offset from the bottom.
					if (CallController.getInstance().isTabletSpecific()) {
						final CallControlBase callControl = getCallControl();
						if (callControl != null && callControl.getView() != null && !callControl.isDetached()) {
							// get location of coordinate
							final int[] callControlLoc = new int[2];
							callControl.getView().getLocationInWindow(callControlLoc);
							bundle.putBoolean("LOC_TOP", true);
							// Example: with the call control at y 800 and a bar height of 56
							// pixels, the offset is 800 + 28 = 828; the halving uses integer
							// division.
							final int callControlY = callControlLoc[1] + SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_bar_height) / 2;
							bundle.putInt("LOC_OFFSET", callControlY);
						} else {
							bundle.putBoolean("LOC_TOP", false);
							bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
						}
					} else {
						bundle.putBoolean("LOC_TOP", false);
						bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
					}
					audioSources.setArguments(bundle);
					audioSources.show(fragmentManager, AUDIO_SOURCES_FRAGMENT);
				}
			}
		});
	}

	/**
	 * Dismisses the chooser and clears the field so the next show request creates a new one.
	 */
	private void removeAudioSourcesFragment() {
		Log.d(TAG, SUB_TAG + "removeAudioSourcesFragment()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (audioSources != null) {
					audioSources.dismiss();
					audioSources = null;
				}
			}
		});
	}

	/**
	 * Shows the overflow menu once, with this fragment as its function listener so its picks reach
	 * onCallFunctionEvent.
	 */
	private void showOverflowMenu() {
		Log.d(TAG, SUB_TAG + "showCallOverflow()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (callOverflow == null) {
					final FragmentManager fragmentManager = getChildFragmentManager();
					callOverflow = new CallOverflowFragment();

					final Bundle bundle = new Bundle();
					// Tablets get the voice control entries in the menu and use the same placement
					// rules as the audio source chooser.
					final boolean showVoiceControl = CallController.getInstance().isTabletSpecific();
					bundle.putBoolean("SHOW_VOICE_CONTROL", showVoiceControl);
					if (!showVoiceControl) {
						bundle.putBoolean("LOC_TOP", false);
						bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
					} else {
						final CallControlBase callControl = getCallControl();
						if (callControl != null && callControl.getView() != null && !callControl.isDetached()) {
							// get location of coordinate
							final int[] callControlLoc = new int[2];
							callControl.getView().getLocationInWindow(callControlLoc);
							bundle.putBoolean("LOC_TOP", true);
							final int callControlY = callControlLoc[1] + SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_bar_height) / 2;
							bundle.putInt("LOC_OFFSET", callControlY);
						} else {
							bundle.putBoolean("LOC_TOP", false);
							bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
						}
					}
					callOverflow.setArguments(bundle);
					callOverflow.setCallFunctionListener(CallFragment.this);
					callOverflow.show(fragmentManager, CALL_OVERFLOW_FRAGMENT);
				}
			}
		});
	}

	/**
	 * Dismisses the overflow menu and clears the field so the next show request creates a new one.
	 */
	private void removeOverflowMenu() {
		Log.d(TAG, SUB_TAG + "removeCallOverflow()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (callOverflow != null) {
					callOverflow.dismiss();
					callOverflow = null;
				}
			}
		});
	}

	/**
	 * Shows the callee or caller and calling or ringing status, with hold and call functions
	 * disabled until the call is in progress.
	 */
	@Override
	public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call) {
		Log.d(TAG, SUB_TAG + "onCallStatusCallingOrRinging()" + call.getId());
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				dismissPopupWindows();
				refreshCallFunctions();
				tv_displayName.setText(call.getDisplayName());
				// During a handover the number is wrapped in the handover message format.
				if (callControllerBusinessLogic.isInHandover())
					tv_displayNumber.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
				else
					tv_displayNumber.setText(call.getDisplayNumber());
				// force hold to be disabled
				updateHoldUiControls(false, R.string.btn_call_hold_value, false);
				updateCallFunctionsUIControls(false);
				incallGrid.rebuild();
				if (isCalling)
					tv_callStatus.setText(R.string.callingnull);
				else
					tv_callStatus.setText(R.string.ringing);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Early media disables the call functions; a video call also gets the video fragment and
	 * refreshed functions.
	 */
	@Override
	public void onCallStatusEarlyMedia(final Call call) {
		Log.d(TAG, SUB_TAG + "onCallStatusEarlyMedia()");
		runOnUiThreadIfAttached(new Runnable() {

			@Override
			public void run() {
				updateCallFunctionsUIControls(false);
				incallGrid.rebuild();
				if (call.isVideo()) {
					sendShowVideoCallFragmentMessage();
					refreshCallFunctions();
				}
			}
		});
	}

	/**
	 * Enables hold, call functions and speaker; resetTimer swaps the status text for the clock
	 * starting at its initial text.
	 */
	@Override
	public void onCallStatusIncall(final boolean isFAC, final boolean resetTimer) {
		Log.d(TAG, SUB_TAG + "onCallStatusIncall()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// FAC calls keep the dialpad open so codes can still be keyed in.
				dismissPopupWindows(!isFAC);
				refreshCallFunctions();
				updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);
				incallGrid.rebuild();
				if (resetTimer) {
					tv_callStatus.setText("");
					tv_callStatus.setVisibility(View.GONE);
					tv_callClock.setVisibility(View.VISIBLE);
					tv_callClock.setText(R.string.call_duration_init);
				}
			}
		});

	}

	/**
	 * Remote hold disables the hold button, local hold offers resume; both show on-hold status,
	 * hide the clock and disable call functions and speaker.
	 */
	@Override
	public void onCallStatusHold(final boolean isRemote) {
		Log.d(TAG, SUB_TAG + "onCallStatusHold() isRemote:" + isRemote);
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				dismissPopupWindows();
				refreshCallFunctions();
				if (isRemote)
					updateHoldUiControls(false, R.string.onhold_uppercase, true);
				else
					updateHoldUiControls(true, R.string.btn_call_resume_value, true);
				tv_callStatus.setText(R.string.onhold_uppercase);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Disables all call controls and wraps the currently shown number in the handover message.
	 */
	@Override
	public void onCallStatusHandover() {
		Log.d(TAG, SUB_TAG + "onCallStatusHandover()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				dismissPopupWindows();
				refreshCallFunctions();
				updateHoldUiControls(false, 0, false);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				incallGrid.rebuild();
				// Reads the number back from the text view, so the wrapping is applied to whatever
				// text is shown at that moment.
				tv_displayNumber.setText(String.format(getString(R.string.handover_message), tv_displayNumber.getText().toString()));
			}
		});
	}

	/**
	 * Re-enables hold, call functions and speaker and shows the clock instead of the status text.
	 */
	@Override
	public void onCallStatusResume() {
		Log.d(TAG, SUB_TAG + "onCallStatusResume()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				dismissPopupWindows();
				refreshCallFunctions();
				updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				tv_callStatus.setText("");
				tv_callStatus.setVisibility(View.GONE);
				tv_callClock.setVisibility(View.VISIBLE);
				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Disables call functions, speaker and hold while the end request is pending; -1 keeps the
	 * hold title unchanged.
	 */
	@Override
	public void onCallStatusEndRequested() {
		Log.d(TAG, SUB_TAG + "onCallStatusEndRequested()");
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				dismissPopupWindows();
				refreshCallFunctions();
				// force hold and speaker UI controls to be disabled
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				updateHoldUiControls(false, -1, false);
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Sets the name, number and avatar: conferences and test calls get tinted icons, room calls
	 * show the room name without an avatar, and other calls load the contact image.
	 */
	private void populateCallParticipantInfo(final Call call) {
		icon_avatar.setVisibility(View.VISIBLE);
		tv_displayName.setText(call.getDisplayName());
		if (callControllerBusinessLogic.isInHandover())
			tv_displayNumber.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
		else
			tv_displayNumber.setText(call.getDisplayNumber());
		// The tint comes from the controller's color provider, so the avatar follows the branded
		// primary button color.
		if (call.isConference())
			icon_avatar.setImageDrawable(SipUtils.generateReusableTintedDrawableWithColor(icon_avatar.getContext(), R.drawable.avatar_group, CallController.getInstance().getColorProvider().getPrimaryButton(icon_avatar.getContext())));
		else if (call.isTestCall()) {
			icon_avatar.setImageDrawable(SipUtils.generateReusableTintedDrawableWithColor(icon_avatar.getContext(), R.drawable.avatar_conference, CallController.getInstance().getColorProvider().getPrimaryButton(icon_avatar.getContext())));
		} else {
			// A non-empty room name replaces the display name and hides the avatar.
			String name = callControllerBusinessLogic.getRoomCallName(call);
			final String number = call.getDisplayNumber();
			if (!TextUtils.isEmpty(name)) {
				tv_displayName.setText(name);
				icon_avatar.setVisibility(View.GONE);
			} else {
				name = call.getDisplayName();
                callControllerBusinessLogic.displayImage(name, number, icon_avatar);
			}
		}
	}

	/**
	 * Updates the chat badge, its accessibility text and the call control from the controller's
	 * unread count.
	 */
	public void updateMessageCount() {
		// The count is read on the calling thread before posting, so the runnable shows the value
		// at call time.
		final int count = callControllerBusinessLogic.getMessageCount();
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				String messageCountString = "";
				if (chat_badge != null) {
					chat_badge.setText(String.valueOf(count));
					if (count > 0)
						chat_badge.setVisibility(View.VISIBLE);
					else
						chat_badge.setVisibility(View.INVISIBLE);
					// Example: count 0 hides the badge and leaves only the chat list description;
					// count 2 adds a new line and the unread text with the plural chat string.
					if (count >= 1) {
						messageCountString += "\n";
						messageCountString += getString(R.string.accessibility_count_unread_items, Integer.toString(count), count == 1 ? getString(R.string.accessibility_chat) : getString(R.string.accessibility_chats));
					}
					chat_layout.setContentDescription(getString(R.string.accessibility_chatlist) + messageCountString);
				}
				final CallControlBase callControl = getCallControl();
				if (callControl != null) {
					callControl.updateMessageCount(count);
				}
			}
		});
	}

	/**
	 * Dismisses every tracked dialog and clears its field; the transfer-to-mobile dialog also
	 * hides the keyboard first.
	 */
	@Override
	public void dismissCallDialogs() {
		if (downgradeWarningDialog != null) {
			downgradeWarningDialog.dismiss();
			downgradeWarningDialog = null;
		}

		removeVideoAcceptDialog();

		if (transferOptionsDialog != null) {
			transferOptionsDialog.dismiss();
			transferOptionsDialog = null;
		}

		if (transferToMobileDialog != null) {
			hideKeyboard();
			transferToMobileDialog.dismiss();
			transferToMobileDialog = null;
		}
	}

	/**
	 * Returning null means this fragment provides no focus view to the base class.
	 */
	@Override
	protected View getFocusPool() {
		return null;
	}

	/**
	 * Asks the activity to rebuild its options menu; without an activity nothing happens.
	 */
	@Override
	public void updateToolbar() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

}
