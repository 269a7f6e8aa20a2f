/*
 * Keeps the app-side record of SIP calls and routes user actions and VoIP engine events between
 * the UI listener, the VoIPManager and that record. Calls live in a CallInfoHolder keyed by id,
 * and currentCallId marks the foreground one; most actions act on it, and ending a call or
 * creating a conference moves it. Hold, swap, waiting-call accept and outgoing-while-busy flows
 * first ask VoIPManager to hold the current call, then continue in a new thread once the engine
 * reports the hold result. Mobile phone state changes arrive through an inner listener and reject,
 * hang up or hold SIP calls. Methods that read or change the holder are mostly synchronized on
 * this instance.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.util.SipUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPCall.HoldResumeFinish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.belrito.android.calling.R;

public class SipCallManager {

	public static final String TAG = Log.getTagClient(SipCallManager.class);

	/**
	 * Maps mobile telephony states to the three handlers below and ignores any other state value.
	 * It is registered with the PhoneCallStateHandler in the constructor and works on this
	 * manager's fields through the outer class.
	 */
	private class SipPhoneStateListener implements TelephonyStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				onMobileCallRinging();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				onMobileCallAnswered();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				onMobileCallEnded();
			}
		}
	}

	/**
	 * Upper bound used by hasReachedMaxNumberOfCalls: once the holder has two calls,
	 * onIncomingCall rejects any further call.
	 */
	private static final int MAX_SUPPORTED_CALLS_COUNT = 2;
	/**
	 * Delay in milliseconds before each queued DTMF string is sent. With three strings, the last
	 * one goes out about 9 seconds after the call is answered.
	 */
	private static final int CONFERENCE_PIN_WAIT = 3000;

	private VoIPManager voipManager;

	private Context ctx;

	/**
	 * Only one UI listener at a time. Every callback checks it for null because it can be removed
	 * at any moment.
	 */
	private SipEventsListener sipEventsListener;

	/**
	 * Single store of calls by id. Every lookup and state check in this class goes through it.
	 */
	private CallInfoHolder callHolder = new CallInfoHolder();

	private AudioManager audioManager;

	/**
	 * Id of the foreground call, or -1 when there is none; getCurrentCall, mute, hold, DTMF and
	 * transfer all use it. It is set on accept, when an outgoing call starts, on swap and on
	 * conference creation, and changeCurrentCallId recomputes it when the current call ends.
	 */
	private int currentCallId = -1;

	private ICallInfoLoader callInfoLoader;

	/**
	 * Receives aspect ratio changes through the setters near the end of the class. While it is
	 * null those changes are dropped.
	 */
	private VideoViewsAspectRatioListener mediaListener;

	private CallController controller;

	/**
	 * Once setRejectOnNativeCallAnswered sets it, nothing here clears it. From then on an answered
	 * mobile call hangs up the current SIP call instead of holding it.
	 */
	private boolean rejectOnNativeCallAnswered = false;

	/**
	 * True when Build.MODEL is one of the listed models. onMobileCallEnded then cycles the audio
	 * mode through MODE_NORMAL and back to MODE_IN_COMMUNICATION.
	 */
	private boolean mustResetAudioManager = false;

	public SipCallManager(Context ctx, CallController controller,
			VoIPManager voipManager, PhoneCallStateHandler phoneStateHandler,
			ICallInfoLoader callInfoLoader) {
		super();
		this.ctx = ctx;
		this.controller = controller;
		this.callInfoLoader = callInfoLoader;
		this.voipManager = voipManager;
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// From here on, mobile call state changes drive onMobileCallRinging, onMobileCallAnswered
		// and onMobileCallEnded.
		phoneStateHandler.addListener(new SipPhoneStateListener());
		String [] resMods = {"SM-G870A", "SM-G900A", "SM-G900F", "SM-G900FD",
				"SM-G900H", "SM-G900P", "SM-G900T", "SM-G900V", "SM-G900W8",
				"SM-G900S", "SM-G906S", "SM-G900K", "SM-G906K", "SM-G900L",
				"SM-G906L", "SM-G903F"};
		// Exact, case-sensitive equals match of the device model against the list.
		mustResetAudioManager = Arrays.asList(resMods).contains(Build.MODEL);
	}

	public synchronized boolean isCurrentlyCalling() {
		// True while the holder has any call in any state, ringing and waiting included.
		return !callHolder.getCallsList().isEmpty();
	}

	public void setUIListener(SipEventsListener sipEventsListener) {
		this.sipEventsListener = sipEventsListener;
	}

	public void removeUIListener(SipEventsListener sipEventsListener) {
		// The listener is cleared only if the caller passes the one currently set. A stale screen
		// that removes itself after a newer one registered leaves the newer listener in place.
		if (this.sipEventsListener != null && this.sipEventsListener.equals(sipEventsListener)) {
			Log.d(TAG, "[videocall] removeUIListener hash: " + sipEventsListener.hashCode());
			this.sipEventsListener = null;
		}
	}

	/**
	 * Removes the call from the holder and marks it terminated first only if it was accepted or in
	 * handover; the engine is not told here. If it was the foreground call, the UI clears any
	 * pending video invite and the first remaining call, if any, becomes current. Removal runs
	 * even when the id is unknown.
	 */
	public synchronized void endCall(int callId) {
		Call endedCall = getCall(callId);
		if (endedCall != null) {
			if (endedCall.isAcceptedOrHandover()) {
				endedCall.terminateCall();
				callHolder.removeCall(callId);
			} else {
				callHolder.removeCall(callId);				
			}
		} else {
			callHolder.removeCall(callId);
		}
		if (currentCallId == callId) {
			if (sipEventsListener != null) {
				sipEventsListener.onClearVideoInvite();
			}
			changeCurrentCallId();
		}
	}

	/**
	 * Blind transfer of the foreground call. When currentCallId is -1, that value is passed
	 * through unchanged.
	 */
	public void transferCurrentCall(String sipUri) {
		voipManager.transferCall(currentCallId, sipUri);
	}
	
	/**
	 * Tells the engine first, marks the local call terminated, then drops it through endCall,
	 * which also moves the current call if needed.
	 */
	public void rejectCall(int callId) {
		Log.d(TAG, "2call rejectCall");
		voipManager.rejectCall(callId);
		Call rejectedCall = getCall(callId);
		if (rejectedCall != null) {
			rejectedCall.terminateCall();
		}
		endCall(callId);
	}

	public void addVideo() {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.addVideo(call.getId());
		}
	}

	public void removeVideo() {
		Call call = getCurrentCall();
		if (call != null) {
			// The local record switches to audio before the engine is asked, so later reads of
			// isVideo change right away.
			videoToAudio(currentCallId);
			voipManager.removeVideo(call.getId());
		}
	}

	public void hangupCall() {
		Call call = getCurrentCall();
		// The isTerminated check skips calls already marked ended, and the local mark is set
		// before the engine request.
		if (call != null && !call.isTerminated()) {
			call.terminateCall();
			voipManager.hangupCall(call.getId());
		}
	}

	/**
	 * Same as hangupCall() but for any call id, foreground or background.
	 */
	public void hangupCall(int callId) {
		Call call = getCall(callId);
		if (call != null && !call.isTerminated()) {
			call.terminateCall();
			voipManager.hangupCall(callId);
		}
	}

	/**
	 * Picks the direction from the local hold flag. The flag itself only changes once the engine
	 * reports a result to the listener.
	 */
	public void toggleHold() {
		Call call = getCurrentCall();
		if (call != null) {
			if (call.isOnHold()) {
				resumeCurrentCall();
			} else {
				holdCurrentCall();
			}
		}
	}

	/**
	 * Requests hold from the engine. Results 0 and 1 mark the current call held and notify the UI;
	 * result 2 marks it resumed and sends a resume event instead; any other result does nothing.
	 * Each branch runs in a new thread and reads the current call when that thread runs, not when
	 * the hold was requested.
	 */
	private void holdCurrentCall() {
		HoldResumeFinish holdListener = new HoldResumeFinish() {

			@Override
			public void Complete(int resultType) {
				switch (resultType) {
				case 0:
				case 1:
					Thread t = new Thread("ExplicitHoldOperationSuccessThread") {
						public void run() {
							Call call = getCurrentCall();
							if (call != null) {
								call.holdCall();
								if (sipEventsListener != null) {
									sipEventsListener.onExecuteCurrentCallHold();
								}
							}
						}
					};
					t.start();
					break;

				case 2:
					Thread t2 = new Thread("ExplicitHoldOperationFailedThread") {
						public void run() {
							Call call = getCurrentCall();
							if (call != null) {
								call.resumeCall();
								if (sipEventsListener != null) {
									sipEventsListener.onExecuteCurrentCallResume();
								}
							}
						}
					};
					t2.start();
					break;
				}
			}
		};
		explicitHoldCurrentCall(holdListener);
	}

	private void resumeCurrentCall() {
		// A SIP call is not resumed while a mobile call is active. The user only gets a toast and
		// the call stays on hold.
		if (CallController.getInstance().isNativeCallInProgress()) {
			BackgroundToast.show(ctx, ctx.getString(R.string.autohold_by_mobile_call_in_progress));
		} else {
			HoldResumeFinish resumeListener = new HoldResumeFinish() {

				@Override
				public void Complete(int resultType) {
					switch (resultType) {
					case 0:
					case 1:
						Thread successThread = new Thread("ExplicitHoldOperationSuccessThread") {
							public void run() {
								Call call = getCurrentCall();
								if (call != null) {
									// Set audiomode to audio call
									audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
									// On the resumed path MODE_IN_COMMUNICATION is restored
									// because onMobileCallAnswered switches to MODE_NORMAL when it
									// holds the call.
									call.resumeCall();
									if (sipEventsListener != null) {
										sipEventsListener.onExecuteCurrentCallResume();
									}
								}
							}
						}; 
						successThread.start();
						break;

					case 2:
						Thread failedThread = new Thread("ExplicitHoldOperationFailedThread") {
							public void run() {
								Call call = getCurrentCall();
								if (call != null) {
									// Result 2 sets the local state back to held, so the UI shows
									// that the call did not resume.
									call.holdCall();
									if (sipEventsListener != null) {
										sipEventsListener.onExecuteCurrentCallHold();
									}
								}
							}
						};
						failedThread.start();
						break;
					}
				}
			};
			// Without a current call the engine is not asked, so the listener never fires and no
			// thread starts.
			Call call = getCurrentCall();
			if (call != null) {
				voipManager.resumeCall(currentCallId, resumeListener);
			}
		}
	}

	public void muteCall() {
		Call call = getCurrentCall();
		if (call != null) {
			// Local flag first, then the engine, both for the same foreground call.
			call.muteCall();
			voipManager.muteCall(currentCallId);
		}
	}

	public void unmuteCall() {
		Call call = getCurrentCall();
		if (call != null) {
			call.unmuteCall();
			voipManager.unmuteCall(currentCallId);
		}
	}

	public synchronized Call getCurrentCall() {
		return callHolder.getCall(currentCallId);
	}

	public synchronized boolean hasBackgroundCalls() {
		ArrayList<Call> callList = callHolder.getCallsList();
		// Counts all stored calls. With a single call this is false even when that call is not the
		// current one.
		return callList.size() > 1;
	}

	public synchronized boolean isBackgroundCall(int id) {
		// Pure id comparison: an id not in the holder also counts as background, and every id
		// counts when currentCallId is -1.
		return currentCallId != id;
	}

	public synchronized ArrayList<Call> getAllCalls() {
		return callHolder.getCallsList();
	}

	public synchronized ArrayList<Call> getBackgroundCalls() {
		// Every call except the current one. When there is no current call, all calls are
		// returned.
		ArrayList<Call> backgroundCalls = new ArrayList<Call>();
		ArrayList<Call> callList = callHolder.getCallsList();
		Call current = getCurrentCall();
		for (Call call : callList) {
			if (current != null && current.getId() == call.getId())
				continue;
			backgroundCalls.add(call);
		}
		return backgroundCalls;
	}

	/**
	 * Checks the current call first, then the other stored calls, skipping null entries and the
	 * current id.
	 */
	public synchronized boolean hasTransferTalkFirstCalls() {
		if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
			return true;
		} else if (hasBackgroundCalls()) {
			ArrayList<Call> callList = callHolder.getCallsList();
			for (int i = 0, len = callList.size(); i < len; i++) {
				Call next = callList.get(i);
				if (next == null || next.getId() == currentCallId)
					continue;
				if (next.isTransferTalkFirst())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first call flagged as a conference in holder order, or null if there is none.
	 */
	public synchronized Call getConfCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, len = callList.size(); i < len; i++) {
			Call call = callList.get(i);
			if (call == null)
				continue;
			if (call.isConference()) {
				return call;
			}
		}
		return null;
	}

	/**
	 * The call becomes current before the engine accepts it, so the audio mode switch and later
	 * events refer to it. A call offered as video is switched to audio locally before acceptance.
	 */
	public void acceptIncomingAudioCall(int callid) {
		Log.e(TAG, "[videocall] 2call acceptIncoming " + callid);
		CallController.getInstance().notifyInCall();
		currentCallId = callid;
		// Set audiomode to audio call
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Call call = getCurrentCall();
		if (call != null && call.isVideo()) {
			videoToAudio(callid);
		}
		voipManager.acceptIncomingAudioCall(callid);
		Log.e(TAG, "[videocall] 2call after acceptIncoming ");
	}

	/**
	 * Same order as the audio accept, but keeps the video flag and asks the engine for a video
	 * answer.
	 */
	public void acceptIncomingVideoCall(int callid) {
		Log.d(TAG, "[videocall] acceptIncomingVideoCall");
		CallController.getInstance().notifyInCall();
		currentCallId = callid;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		voipManager.acceptIncomingVideoCall(callid);
	}

	public synchronized void sendDTMF(char c) {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.sendDTMF(call.getId(), c);
		}
	}

	public boolean rotateCamera(int degrees) {
		// Short-circuits to false without a current call, so getCurrentCall is only dereferenced
		// when one exists.
		return hasCurrentCall() && voipManager.rotateCamera(getCurrentCall().getId(), degrees);
	}

	/**
	 * Holds the current call, then accepts the waiting call as video or audio, which makes it
	 * current. Result 0 marks the old call held locally and falls through into result 1; result 1
	 * alone skips that local mark. On result 2 the UI gets a failure callback. Without a current
	 * call nothing happens, because the hold request is never sent.
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId) {
		Log.d(TAG, "[videocall] acceptWaitingCall");
		HoldResumeFinish holdListener = new HoldResumeFinish() {

			@Override
			public void Complete(int resultType) {
				switch (resultType) {
				case 0:
					Call call = getCurrentCall();
					if (call != null) {
						call.holdCall();
					}
				case 1:
					Thread t = new Thread("ExplicitHoldOperationSuccessThread") {
						public void run() {
							// Read before accepting, because acceptIncomingVideoCall and
							// acceptIncomingAudioCall replace currentCallId with callId.
							Call oldCall = getCurrentCall();
							Log.d(TAG, "[videocall] operationSuccessed");
							if (isVideo) {
								acceptIncomingVideoCall(callId);
							} else {
								acceptIncomingAudioCall(callId);
							}
							Call newCall = getCurrentCall();
							if (newCall != null && sipEventsListener != null) {
								sipEventsListener.onAcceptWaitingCallSuccess(oldCall, newCall);
							}
						}
					};
					t.start();
					break;

				case 2:
					Thread t2 = new Thread("ExplicitHoldOperationFailedThread") {
						public void run() {
							if (sipEventsListener != null) {
								sipEventsListener.onAcceptWaitingCallFailed();
							}
						}
					};
					t2.start();
					break;
				}
			}
		};
		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * Common entry for every hold-first flow. Without a current call the listener is dropped and
	 * none of its branches run.
	 */
	private void explicitHoldCurrentCall(HoldResumeFinish operationListener) {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.holdCallWithListener(currentCallId, operationListener);
		}
	}

	/**
	 * Holds the current call, then makes newCall current and resumes it. Result 0 marks the old
	 * call held and falls through to result 1. The swap is skipped if newCall is null or no longer
	 * stored. When security classification is enabled, the classification level of newCall is
	 * applied.
	 */
	public void swapCall(final Call newCall) {
		HoldResumeFinish holdListener = new HoldResumeFinish() {

			@Override
			public void Complete(int resultType) {
				switch (resultType) {
				case 0:
					Call call = getCurrentCall();
					if (call != null) {
						call.holdCall();
					}
				case 1:
					Thread t = new Thread("ExplicitHoldOperationSuccessThread") {
						public void run() {
							Log.d(TAG,"[videocall] operationSuccessed is called holdListener");
							if (newCall != null && getCall(newCall.getId()) != null) {
								Call oldCall = getCurrentCall();
								currentCallId = newCall.getId();
								// A call the remote side holds becomes current without a resume
								// request.
								if (!getCurrentCall().isRemoteHold()) {
									resumeCurrentCall();
								}
								if (sipEventsListener != null) {
									sipEventsListener.onSwapSuccess(oldCall, newCall);
								}
								SecurityClassificationManager secManager = controller.getSecurityClassificationManager();
								if (secManager.isSecurityClassificationEnabled()) {
									// Apply the security classification level of the call swapped to
									secManager.inCallSecurityClassificationLevelModified(newCall.getSecurityLevel());
								}
							}
						}
					};
					t.start();
					break;
				case 2:
					Thread t2 = new Thread("ExplicitHoldOperationFailedThread") {
						public void run() {
							Log.d(TAG, "[videocall] onExplicitHoldFail is called");
							if (sipEventsListener != null) {
								sipEventsListener.onSwapFailed();
							}
						}
					};
					t2.start();
					break;
				}
			}
		};
		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * Creates the local call for an incoming engine call, or turns it away. With SIP inactive,
	 * only a missed-call notification is shown, and the call is neither rejected nor stored.
	 * Otherwise the call is rejected when a ringing or waiting call exists, a mobile or Xsi call
	 * is active, two calls are stored, or VoIP permissions are missing. An accepted offer starts
	 * as waiting if there is a current call and as ringing if not.
	 */
	public void onIncomingCall(IVoIPCall voipCall, boolean isVideo) {
		IUri callerUri = voipCall.callUri();
		// A call without a caller URI is ignored entirely: it is not stored, rejected or reported.
		if (callerUri == null) {
			Log.d(TAG,"[videocall] onIncomingCall uri is null no meaningful info to display");
			return;
		}
		int callid = voipCall.getCallID();
		Log.d(TAG, "[videocall] onIncomingCall " + callid);
		String displayName = callerUri.getDisplayName();
		String userName = callerUri.getUserName();
		String domain = callerUri.getDomain();

		if (!CallController.getInstance().isSipActive()) {
			controller.getAppNotificationManager()
					.showMissedCallsNotification(displayName);
		} else if (hasRingingCall() || hasWaitingCall()
				|| CallController.getInstance().isNativeCallInProgress()
				|| CallController.getInstance().getXsiCallManager().hasCall()
				|| hasReachedMaxNumberOfCalls()
				|| !PermissionManager.hasVoipCallPermissions()) {
			// Reject the new call: another call is in progress, the call limit is reached or permissions are missing
			if (!PermissionManager.hasVoipCallPermissions()) {
				BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), ctx.getString(R.string.permission_group_audio)));
			}
			rejectCall(callid);
			controller.getAppNotificationManager()
					.showMissedCallsNotification(displayName);

		} else {
			if (CallController.getInstance().shouldShowVoipCallWarning()) {
				BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_warn));
			}
			ContactInfo remoteContact = new ContactInfo();
			Call call;
			int incomingState = Call.STATE_RINGING;
			// Only a ringing first call, not a waiting one, initialises the recording manager.
			if (hasCurrentCall()) {
				incomingState = Call.STATE_WAITING;
				call = new Call(callid, remoteContact, incomingState, isVideo,
						controller.getSecurityClassificationManager().getLowestSecurityLevel());	
			} else {
				call = new Call(callid, remoteContact, incomingState, isVideo,
						controller.getSecurityClassificationManager().getLowestSecurityLevel());
				CallRecordingManager.getInstance().init();
				
			}
			// Stored under the lock before display info is filled in, so hasRingingCall and
			// similar checks see the call as soon as it exists.
			synchronized (this) {
				callHolder.addCall(call);
			}
			call.setPaiName(displayName);
			call.setPaiNumber(userName);
			call.updateDisplayInformation();
			// Example: user 1234 on domain d looks up 1234@d, and an empty domain looks up just
			// 1234. With no user name no lookup starts and the contact stays blank.
			if (!TextUtils.isEmpty(userName)) {
				String remoteParty = TextUtils.isEmpty(domain) ? userName : userName + "@" + domain;
				startContactInfoLookup(remoteParty, remoteContact, callid);
			}
			if (sipEventsListener != null) {
				sipEventsListener.onNewIncomingCall(call);
			}
			Log.finished(TAG, "onIncomingCall()#finished");
		}
	}

	/**
	 * Applies caller identity received for an existing call. A number replaces both name and
	 * number, clears the display name of a single-party call's contact and looks that contact up
	 * again; the UI then gets updated and established events. A name alone only updates the name.
	 * With neither, nothing changes.
	 */
	public void onReplaceCallInfo(int callId, String paiNumber, String paiName) {
		Call call = null;
		synchronized (this) {
			call = callHolder.getCall(callId);
		}
		if (call == null) {
			return;
		}
		boolean hasNumber = !TextUtils.isEmpty(paiNumber);
		boolean hasName = !TextUtils.isEmpty(paiName);
		if (hasNumber) {
			call.setPaiName(paiName);
			call.setPaiNumber(paiNumber);
			ContactInfo remoteContact = null;
			// Only single-party calls are looked up again; a conference keeps its participants'
			// contacts.
			if (call.getRemoteContactInfosList().size() == 1) {
				remoteContact = call.getCallContactInfo();
				// Reset in case contact couldn't be loaded
				remoteContact.setDisplayName("");
			}
			call.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onCallUpdated(call);
				sipEventsListener.onCallEstablished(call);
			}
			if (remoteContact != null) {
				startContactInfoLookup(paiNumber, remoteContact, callId);
			}
		} else if (hasName) {
			call.setPaiName(paiName);
			call.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onCallInfoGathered(call);
			}
		}
	}

	/**
	 * Fills the contact's number from the identity part of remoteParty and reports the call at
	 * once through callInfoUpdated. An empty identity sets both number and display name to the
	 * unknown-caller string. FAC numbers get no lookup. Otherwise the loader fills in the names
	 * and reports the call again when it answers.
	 */
	private void startContactInfoLookup(String remoteParty, final ContactInfo contact, final int callId) {
		final String number = SipUtils.getContactIdentity(remoteParty);
		Log.v(TAG, "[lookup] extract info for number: " + number);
		boolean isEmptyNumber = TextUtils.isEmpty(number);
		contact.setNumber(number);
		if (isEmptyNumber) {
			String unknown = ctx.getString(R.string.call_unknown);
			contact.setNumber(unknown);
			contact.setDisplayName(unknown);
		} else if (!CallHelper.isFACNumber(number)) {
			callInfoLoader.extractInfoForNumber(remoteParty,
					new CallInfoUpdateListener() {
						@Override
						public void onCallInfoUpdated(String displayName,
								String firstName, String lastName) {
							contact.setDisplayName(displayName);
							contact.setFirstName(firstName);
							contact.setLastName(lastName);
							callInfoUpdated(callId);
						}
					});
		}
		// Runs for every branch, so the UI shows the number before any names come back.
		callInfoUpdated(callId);
	}

	/**
	 * Display data is refreshed under the lock and the listener is called outside it, so it runs
	 * without holding this monitor. A call that ended in the meantime is skipped.
	 */
	private void callInfoUpdated(int callId) {
		Call call;
		synchronized (this) {
			call = callHolder.getCall(callId);
			if (call == null) {
				return;
			}
			call.updateDisplayInformation();
		}
		if (sipEventsListener != null) {
			sipEventsListener.onCallInfoGathered(call);
		}
	}

	public synchronized HashMap<Integer, Call> getCalls() {
		return callHolder.getCallsMap();
	}

	public synchronized Call getCall(int id) {
		return callHolder.getCall(id);
	}
	

	public synchronized boolean hasRingingCall() {
		return hasCallFromType(Call.STATE_RINGING);
	}

	public synchronized boolean hasWaitingCall() {
		return hasCallFromType(Call.STATE_WAITING);
	}

	/**
	 * (!)We are using a synchronized method here, consequently this method must not make any calls to processes we want
	 * to synchronize in the listener.
	 */
	private synchronized boolean hasCallFromType(int type) {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, len = callList.size(); i < len; i++) {
			Call call = callList.get(i);
			if (call == null)
				continue;
			if (call.getState() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves the currently ringing call.
	 * 
	 * @return the ringing call or null if there is no call ringing
	 */
	private Call getRingingCall() {
		return getCallByType(Call.STATE_RINGING);
	}

	/**
	 * Retrieves the currently waiting call.
	 * 
	 * @return the waiting call or null if there is no call waiting
	 */
	private Call getWaitingCall() {
		return getCallByType(Call.STATE_WAITING);
	}

	/**
	 * Retrieves the first call in the given state.
	 * 
	 * @return the call or null if there is no call in that state
	 */
	private synchronized Call getCallByType(int type) {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, len = callList.size(); i < len; i++) {
			Call call = callList.get(i);
			if (call == null)
				continue;
			if (call.getState() == type) {
				return call;
			}
		}
		return null;
	}

	/**
	 * Counts every stored call regardless of state, so a ringing or waiting call counts toward the
	 * limit.
	 */
	public synchronized boolean hasReachedMaxNumberOfCalls() {
		ArrayList<Call> calls = callHolder.getCallsList();
		return calls.size() >= MAX_SUPPORTED_CALLS_COUNT;
	}

	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	/**
	 * Passes -1 as the transfer id, the value finalizeTransferTalkFirst treats as unset.
	 */
	public void onOutgoingCall(boolean isVideo, String nameOrAddress, boolean isFAC, ArrayList<String> waitingDTMF,
			boolean isTestCall, String originalNumber) {
		onOutgoingCall(isVideo, nameOrAddress, -1, isFAC, waitingDTMF, isTestCall, originalNumber);
	}

	/**
	 * With a current call, it holds that call first and starts the new one from a new thread on
	 * result 0 or 1; result 0 also marks the old call held. Result 2 only shows a failure toast
	 * and places no call. Without a current call, the new call starts at once on the caller's
	 * thread.
	 */
	public void onOutgoingCall(final boolean isVideo,
			final String remoteContactUri, final int transferTalkFirstCallId,
			final boolean isFAC, final ArrayList<String> waitingDTMF, 
			final boolean isTestCall, final String originalNumber) {
		if (CallController.getInstance().shouldShowVoipCallWarning()) {
			BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_warn));
		}
		final Call currentCall = getCurrentCall();
		if (currentCall != null) {
			HoldResumeFinish holdListener = new HoldResumeFinish() {

				@Override
				public void Complete(int resultType) {
					switch (resultType) {
					case 0:
						Call call = getCurrentCall();
						if (call != null) {
							call.holdCall();
						}
					case 1:
						Thread t = new Thread("ExplicitHoldOperationSuccessThread") {
							public void run() {
								Log.d(TAG,"[videocall] operationSuccessed is called holdListener");
								startNewCall(isVideo, remoteContactUri,
										currentCall, transferTalkFirstCallId,
										isFAC, waitingDTMF, isTestCall, originalNumber);
							}
						};
						t.start();
						break;

					case 2:
						Thread t2 = new Thread("ExplicitHoldOperationFailedThread") {
							public void run() {
								Log.d(TAG, "[videocall] onExplicitHoldFail is called");
								BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
							}
						};
						t2.start();
						break;
					}
				}
			};
			explicitHoldCurrentCall(holdListener);
		} else {
			startNewCall(isVideo, remoteContactUri, null,
					transferTalkFirstCallId, isFAC, waitingDTMF, isTestCall,
					originalNumber);
		}
	}

	/**
	 * Places the call through the engine under this monitor. On failure a toast shows, and the
	 * controller hears there is no call only if nothing is current. On success the new call
	 * becomes current in the calling state. If another call was held first, the UI gets
	 * onCallAdded unless this is a FAC call; otherwise the audio mode is set, recording is
	 * initialised and onNewOutgoingCall fires.
	 */
	private synchronized void startNewCall(boolean isVideo,
			String remoteContactUri, Call waitingCall,
			int transferTalkFirstCallId, boolean isFAC,
			ArrayList<String> waitingDTMF,  boolean isTestCall,
			String originalNumber) {

		String sipUri = SipUtils.createSipUriWithDefaultDomain(remoteContactUri);

		IVoIPCall voipCall = voipManager.startOutgoingCall(sipUri, isVideo);
		if (voipCall == null) {
			BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
			if (!hasCurrentCall()) {
				CallController.getInstance().notifyNoCall();
			}
		} else {
			CallController.getInstance().notifyInCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallRinging();
			}

			ContactInfo remoteContactInfo = new ContactInfo();
			int callId = voipCall.getCallID();
			// Set before the listeners below run, so getCurrentCall inside them already returns
			// the new call.
			currentCallId = callId;
			Call call = new Call(callId, remoteContactInfo,
					Call.STATE_CALLING, isVideo,
					transferTalkFirstCallId, isFAC, 
					controller.getSecurityClassificationManager().getLowestSecurityLevel(), waitingDTMF, isTestCall, originalNumber);
			callHolder.addCall(call);
			if (waitingCall != null) {
				if (!call.isFAC() && sipEventsListener != null) {
					sipEventsListener.onCallAdded(waitingCall, call);
				}
			} else {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				CallRecordingManager.getInstance().init();
				if (sipEventsListener != null) {
					sipEventsListener.onNewOutgoingCall(call);
				}
			}
			// The lookup uses the completed SIP URI, not the raw input.
			startContactInfoLookup(sipUri, remoteContactInfo, callId);
		}
	}

	/**
	 * Completes a consultative transfer with the current call as destination. The source is the id
	 * stored on the current call. When that id is -1, it is the first other transfer-talk-first
	 * call whose stored id points at the current call. If none matches, -1 goes to the engine as
	 * the source.
	 */
	public synchronized void finalizeTransferTalkFirst() {
		Call current = getCurrentCall();
		if (current != null) {
			int destId = currentCallId;
			int sourceId = current.getTransferTalkFirstId();
			if (sourceId == -1) {
				ArrayList<Call> callsList = callHolder.getCallsList();
				for (int i = 0, len = callsList.size(); i < len; i++) {
					Call call = callsList.get(i);
					if (call == null || call.getId() == currentCallId 
							|| !call.isTransferTalkFirst())
						continue;
					if (call.getTransferTalkFirstId() == currentCallId) {
						sourceId = call.getId();
						break;
					}
				}
			}
			current.transferCompleted();
			voipManager.transferCall(sourceId, destId);
		}
	}

	/**
	 * Picks the first non-current call in holder order. With no other call, nothing is sent.
	 */
	public synchronized void transferToBackgroundCall() {
		Call current = getCurrentCall();
		if (current != null) {
			int destId = -1;
			int sourceId = current.getId();
			ArrayList<Call> callsList = callHolder.getCallsList();
			for (int i = 0, len = callsList.size(); i < len; i++) {
				Call call = callsList.get(i);
				if (call == null || call.getId() == currentCallId)
					continue;
				destId = call.getId();
				break;
			}
			if (destId != -1) {
				voipManager.transferCall(destId, sourceId);
			}
		}
	}
	
	private synchronized void videoToAudio(int callid) {
		Call call = callHolder.getCall(callid);
		if (call != null) {
			call.setVideo(false);
		}
	}

	private synchronized void audioToVideo(int callid) {
		Call call = callHolder.getCall(callid);
		if (call != null) {
			call.setVideo(true);
		}
	}

	private synchronized boolean isOutgoingCall(int callid) {
		Call call = callHolder.getCall(callid);
		return call != null && call.isOutgoing();
	}

	/**
	 * @return true if the current call, or the first call when there is no current call, is a video call
	 */
	public synchronized boolean isVideoCall() {
		// Before any accept, currentCallId is -1, so a ringing video call still makes this return
		// true.
		if (currentCallId == -1) {
			ArrayList<Call> callsList = callHolder.getCallsList();
			if (!callsList.isEmpty()) {
				Call incomingCall = callsList.get(0);
				return incomingCall.isVideo();
			}
		} else {
			return isVideoCall(currentCallId);
		}
		return false;
	}

	/**
	 * Starts a conference from the current call and one new URI. The participant is recorded on
	 * the current call and the call enters conference setup before the engine request. The outcome
	 * arrives in onConferenceCreateSuccess or onConferenceCreateFailed.
	 */
	public void createConference(String remoteContactUri, boolean UVS) {
		Log.d(TAG, "conf: addConfParticipant");
		Call current = getCurrentCall();
		if (current != null) {
			String sipUri = SipUtils
					.createSipUriWithDefaultDomain(remoteContactUri);
			IUri destination = voipManager.createUri(sipUri);
			ContactInfo contactInfo = new ContactInfo();
			contactInfo.setNumber(SipUtils
					.getContactIdentity(remoteContactUri));
			current.addRemoteContactInfo(contactInfo);
			current.initConference();
			voipManager.startConferenceCallWithUris(currentCallId,
					new IUri[] { destination }, UVS);
		}
	}

	/**
	 * Merges every background call into the current one. Each is marked pending and its contact
	 * copied onto the current call, then all ids go to the engine in one request. Nothing happens
	 * with fewer than two stored calls or with no current call.
	 */
	public void createConferenceWithBackgroundCalls(boolean UVS) {
		Log.d(TAG, "conf: addConfParticipant");
		Call current = getCurrentCall();
		if (hasBackgroundCalls() && current != null) {
			ArrayList<Call> bgCalls = getBackgroundCalls();
			int[] callIds = new int[bgCalls.size()];
			for (int i = 0; i < callIds.length; i++) {
				Call next = bgCalls.get(i);
				next.setPendingParticipant();
				callIds[i] = next.getId();
				current.addRemoteContactInfo(next.getCallContactInfo());
			}
			current.initConference();
			voipManager.startConferenceCallWithCalls(currentCallId, callIds, UVS);
		}
	}

	/**
	 * Adds a URI to the conference call found by getConfCall. The lookup for the new contact uses
	 * its identity number and reports under the conference call id.
	 */
	public void addConfParticipant(String remoteContactUri) {
		Log.d(TAG, "conf: addConfParticipant");
		Call confCall = getConfCall();
		if (confCall != null) {
			ContactInfo contactInfo = new ContactInfo();
			contactInfo.setNumber(SipUtils
					.getContactIdentity(remoteContactUri));
			confCall.addRemoteContactInfo(contactInfo);
			startContactInfoLookup(contactInfo.getDefaultNumber(), contactInfo,
					confCall.getId());
			String sipUri = SipUtils
					.createSipUriWithDefaultDomain(remoteContactUri);
			IUri destination = voipManager.createUri(sipUri);
			Log.d(TAG, "Trying to conference: " + destination);
			voipManager.addParticipantToConferenceWithURI(confCall.getId(),
					new IUri[] { destination });
		}
	}

	/**
	 * Each listed call's contact is looked up again and reported under the conference id, then the
	 * engine adds all ids in one request.
	 */
	public void addConfParticipantWithCalls(int[] callIds) {
		Log.d(TAG, "conf: addConfParticipantWithID");
		Call confCall = getConfCall();
		if (confCall != null) {
			int confId = confCall.getId();
			for (int id : callIds) {
				Call next = getCall(id);
				ContactInfo contact = next.getCallContactInfo();
				String remoteParty = contact.getDefaultNumber();
				startContactInfoLookup(remoteParty, contact, confId);
			}
			voipManager.addParticipantToConferenceWithID(confId, callIds);
		}
	}

	/**
	 * is the call with the given id a video call or not
	 * 
	 * @return true if the call exists and is a video call
	 */
	private synchronized boolean isVideoCall(int callid) {
		Call call = callHolder.getCall(callid);
		return call != null && call.isVideo();
	}

	private boolean isVideoOutgoingCall(int callid) {
		return isOutgoingCall(callid) && isVideoCall(callid);
	}

	/**
	 * Example: current call 5 ends while call 7 remains, so 7 becomes current even if it is on
	 * hold; no resume is requested.
	 */
	private synchronized void changeCurrentCallId() {
		// fall back to the first remaining call, if any
		ArrayList<Call> callsList = callHolder.getCallsList();
		if (callsList.isEmpty()) {
			currentCallId = -1;
		} else {
			Call next = callsList.get(0);
			currentCallId = next.getId();
		}
	}

	/**
	 * Early media is only recorded for outgoing calls not yet accepted; other calls ignore the
	 * event.
	 */
	public synchronized void onEarlyMediaReceived(int callid) {
		Call call = callHolder.getCall(callid);
		if (call != null && call.isOutgoing() && !call.isAccepted()) {
			call.startEarlyMedia();
			if (sipEventsListener != null) {
				sipEventsListener.onEarlyMediaReceived(call);
			}
		}
	}

	public synchronized void onIncomingCallAccepted(IVoIPCall voIPCall) {
		int callId = voIPCall.getCallID();
		Call call = getCall(callId);
		if (call != null) {
			call.startCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
		}
	}

	public synchronized void onOutgoingCallAccepted(IVoIPCall voIPCall) {
		int callid = voIPCall.getCallID();
		Log.v(TAG, "CallEventDispatcher#onOutgoingCallAccepted#");
		final Call call = callHolder.getCall(callid);
		if (call != null) {
			boolean isVideo = voIPCall.isStartedVideo();
			// Update call with newly received info
			IUri remoteUri = voIPCall.callUri();
			// Identity from the answer goes through onReplaceCallInfo, which re-enters this
			// monitor and can notify the UI before startCall below.
			if (remoteUri != null) {
				String phone = remoteUri.getUserName();
				String name = remoteUri.getDisplayName();
				onReplaceCallInfo(callid, phone, name);
			}
			call.startCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
			// Only outgoing calls offered as video are reconciled. An answer without video
			// switches the local call to audio, and the UI learns whether video was kept.
			if (isVideoOutgoingCall(callid)) {
				if (!isVideo) {
					videoToAudio(callid);
				}
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, isVideo);
				}
			}
			if (call.hasWaitingDTMFs()) {
				final ArrayList<String> waitingDTMFs = call.getWaitingDTMFs();
				// Runs on its own thread because dialDTMFSequence sleeps between strings, and this
				// method holds the monitor that sendDTMF also needs.
				Thread dialDtmfs = new Thread("DialPinsThread") {
					public void run() {
						dialDTMFSequence(call, waitingDTMFs);
					}
				};
				dialDtmfs.start();
			}
		}
	}

	/**
	 * Sends each queued string one character at a time, each after a wait. It stops once this call
	 * is no longer current or no call is current, so swapping or ending drops the remaining
	 * strings. Example: strings 12# and 99 send 1, 2, # after 3 seconds and 9, 9 after 6 seconds.
	 */
	private void dialDTMFSequence(Call call, ArrayList<String> waitingDTMFs) {
		int id = call.getId();
		for (String nextPin : waitingDTMFs) {
			// wait before sending each pin
			try {
				Thread.sleep(CONFERENCE_PIN_WAIT);
			} catch (InterruptedException e) {
			}
			Call current = getCurrentCall();
			if (current == null || id != currentCallId) {
				return;
			}
			for (int i = 0, len = nextPin.length(); i < len; i++) {
				char next = nextPin.charAt(i);
				sendDTMF(next);
			}
		}
	}

	/**
	 * The call is removed before the UI is told. The first listener argument is true here, as for
	 * busy, ring-splash and mobile-call rejection, and false for normal termination and completed
	 * elsewhere.
	 */
	public void onOutgoingCallRejected(int callid) {
		Log.v(TAG, "onOutgoingCallRejected#");
		Call call = getCall(callid);
		if (call != null) {
			endCall(callid);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, call);
			}
		}
	}
	
	/**
	 * Adds a busy toast, then takes the same path as a rejection.
	 */
	public void onOutgoingCallBusyHere(int callid) {
		Log.v(TAG, "onOutgoingCallRejected#");
		BackgroundToast.show(ctx, ctx.getString(R.string.user_busy));
		onOutgoingCallRejected(callid);
	}

	public void onCallCompletedElsewhere(int callid) {
		Log.v(TAG, "onCallCompletedElsewhere#");
		Call call = getCall(callid);
		if (call != null) {
			// The call is removed first and marked completed elsewhere afterwards; the local
			// reference stays usable for the listener.
			endCall(callid);
			call.completeElsewhere();
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(false, call);
			}
			BackgroundToast.show(ctx, ctx.getString(R.string.call_completed_elsewhere));
		}
	}

	public void onCallRingSplash(int callid) {
		Log.v(TAG, "onCallRingSplash#");
		Call call = getCall(callid);
		if (call != null) {
			endCall(callid);
			call.completeElsewhere();
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, call);
			}
		}
	}

	/**
	 * Called under this monitor, so endCall and the listener also run while it is held.
	 */
	public synchronized void onCallTerminated(int callid) {
		Log.v(TAG, "[videocall] onCallTerminated " + callid);
		Call call = callHolder.getCall(callid);
		if (call != null) {
			endCall(callid);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(false, call);
			}
		}
	}

	/**
	 * Keeps local hold state in line after a remote hold or resume. A call not held locally is put
	 * on hold if it is in the background or a mobile call is active. A background call is only
	 * marked held locally, while the current call goes through the engine hold flow. Example: the
	 * remote side resumes background call 7 while 5 is current, so 7 is marked held again.
	 */
	public void onCallHoldUpdated(int callid) {
		Log.d(TAG, "onCallHoldUpdated#"+callid);
		Call call = getCall(callid);
		if (call == null) {
			return;
		}
		boolean isGsmOnHold = CallController.getInstance().isNativeCallInProgress();
		if (!call.isOnHold() 
				&& (isGsmOnHold || callid != currentCallId)) {
			Log.d(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
			Log.d(TAG, "onCallHoldUpdated# currentCall "+currentCallId+" bgCall "+callid);
			if (callid != currentCallId) {						
				call.holdCall();
			} else {
				holdCurrentCall();
			}
			if (isGsmOnHold) {
				BackgroundToast.show(ctx, ctx.getString(R.string.autohold_by_mobile_call_in_progress));
			}
		}
	}

	/**
	 * While the mobile phone rings, a waiting SIP call is rejected, a current call not yet
	 * accepted is hung up, and any ringing SIP call is rejected. Accepted calls keep running until
	 * the mobile call is answered.
	 */
	private void onMobileCallRinging() {
		if (hasCurrentCall()) {
			if (hasWaitingCall()) {
				rejectCallWhileOnMobile(getWaitingCall());
			}
			Call current = getCurrentCall();
			if (current != null && !current.isAcceptedOrHandover()) {
				hangupCall();
			}
		}
		if (hasRingingCall()) {
			rejectCallWhileOnMobile(getRingingCall());
		}
	}
	
	/**
	 * When the mobile call is answered, a waiting call is rejected. An accepted current call has
	 * its audio mode reset and is held, unless rejectOnNativeCallAnswered is set; any other
	 * current call is hung up.
	 */
	private void onMobileCallAnswered() {
		if (hasCurrentCall()) {
			if (hasWaitingCall()) {
				rejectCallWhileOnMobile(getWaitingCall());
			}
			Call current = getCurrentCall();
			if (current != null && current.isAcceptedOrHandover() && !rejectOnNativeCallAnswered) {
				// Reset the audio mode while the mobile call is active
				audioManager.setMode(AudioManager.MODE_NORMAL);
				// automatically put the call on hold
				if (!current.isOnHold()){
					holdCurrentCall();
				}
				
			} else {
				hangupCall();
			}
		}
		// Checked separately from the current-call handling, since a ringing call can exist
		// without a current one.
		if (hasRingingCall()) {
			rejectCallWhileOnMobile(getRingingCall());
		}
	}

	public void setRejectOnNativeCallAnswered() {
		rejectOnNativeCallAnswered = true;
	}
	
	/**
	 * Unlike rejectCall, this does not mark the local call terminated before removing it.
	 */
	private void rejectCallWhileOnMobile(Call call) {
		if (call != null) {
			int callid = call.getId();
			voipManager.rejectCall(callid);
			endCall(callid);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, call);
			}
		}
	}

	/**
	 * Upgrade answers reach the UI for any call, but the call-updated refresh goes out only for
	 * the current one.
	 */
	public void onUpgradeToVideoAccepted(int callid) {
		Call call = getCall(callid);
		if (call != null) {
			audioToVideo(callid);
			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(call, true);
			}
			if (sipEventsListener != null && callid == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * A video call here means the remote side downgraded. An audio call means our upgrade request
	 * was refused, so its flag stays as it is.
	 */
	public void onDowngradeToAudio(int callid) {
		Call call = getCall(callid);
		if (call != null) {
			// downgrading incoming video call
			if (call.isVideo()) {
				videoToAudio(callid);
				if (sipEventsListener != null) {
					sipEventsListener.onDowngradedToAudio();
				}
			} else {
				// response for outgoing call upgrade request
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, false);
				}
			}
			if (sipEventsListener != null && callid == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * With video disabled in the controller, the invite is refused at once. Otherwise the UI
	 * decides through VideoUpgradeListener, and without a UI listener nothing here answers the
	 * invite.
	 */
	public void onVideoInvite(final int callid) {
		final Call call = getCall(callid);
		if (call != null) {
			if (!CallController.getInstance().isVideoEnabled()) {
				Log.v(TAG, "reject upgrade to video");
				voipManager.rejectVideoInvite(callid);
			} else {
				if (sipEventsListener != null) {
					sipEventsListener.askForVideoUpgrade(call,
							new VideoUpgradeListener() {
								@Override
								public void rejectVideoUpgrade() {
									videoToAudio(callid);
									voipManager.rejectVideoInvite(callid);
								}

								@Override
								public void acceptVideoUpgrade() {
									audioToVideo(callid);
									voipManager.acceptVideoInvite(callid);
								}
							});
				}
			}
		}
	}

	/**
	 * Called when the remote party has put the call on hold
	 */
	public synchronized void onRemoteHold(int callid) {
		Call call = callHolder.getCall(callid);
		if (call != null) {
			call.remoteHoldCall();
			if (sipEventsListener != null) {
				sipEventsListener.onRemoteHold();
			}
			onCallHoldUpdated(callid);
		}
	}

	/**
	 * Called when the remote party has resumed the call
	 */
	public synchronized void onRemoteResume(int callid) {
		Call call = callHolder.getCall(callid);
		if (call != null) {
			call.resumeCall();
			if (sipEventsListener != null && callid == currentCallId && !CallController.getInstance().isNativeCallInProgress()) {
				sipEventsListener.onRemoteResume();
			}
			onCallHoldUpdated(callid);
		}
	}

	/**
	 * The conference gets a new id, so the current call is re-keyed. It is removed under its old
	 * id, switched to conference, stored under confId, and confId becomes current. The last added
	 * participant is then looked up.
	 */
	public synchronized void onConferenceCreateSuccess(int confId) {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		Call current = getCurrentCall();
		if (current != null) {
			callHolder.removeCall(current.getId());
			current.startConference(confId);
			currentCallId = confId;
			callHolder.addCall(current);
			current.unmuteCall();
			ContactInfo contactInfo = current.getLastConferenceContact();
			String remoteParty = contactInfo.getDefaultNumber();
			startContactInfoLookup(remoteParty, current.getLastConferenceContact(), currentCallId);
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceSuccess();
			}
		}
	}

	/**
	 * Clears the pending flags set by createConferenceWithBackgroundCalls, takes the current call
	 * out of conference setup and requests its resume.
	 */
	public synchronized void onConferenceCreateFailed() {
		for (Call call : getBackgroundCalls()) {
			call.resetPendingParticipant();
		}
		Call current = getCurrentCall();
		if (current != null) {
			current.initConferenceFailed();
			resumeCurrentCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceFailed();
			}
		}
	}

	public void onConferenceParticipantAddSuccess() {
		Call confCall = getConfCall();
		if (confCall != null && sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantSuccess();
		}
	}

	/**
	 * removeRemoteContactInfo matches recipient against the stored contacts, then the refreshed
	 * conference call goes to the UI.
	 */
	public void onConferenceParticipantAddFailed(String recipient) {
		for (Call call : getBackgroundCalls()) {
			call.resetPendingParticipant();
		}
		Call confCall = getConfCall();
		if (confCall != null) {
			confCall.removeRemoteContactInfo(recipient);
			confCall.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onAddConferenceParticipantFailed();
				sipEventsListener.onCallInfoGathered(confCall);
			}
		}
	}

	public void onTransferFailed() {
		if (hasCurrentCall() && sipEventsListener != null) {
			sipEventsListener.onTransferFailed();
		}
	}

	public void onTransferSuccess() {
		Log.d(TAG, "transfer is successful");
	}

	public void onVideoCallChangeDebugText(String txt) {
		if (sipEventsListener != null) {
			sipEventsListener.onVideoCallChangeDebugText(txt);
		}
	}
	
	/**
	 * The level is stored on the call if it is known, and passed to the classification manager
	 * only when that call is current.
	 */
	public void securityClassificationLevelModified(int callId, String scLevel) {
		Call callWithSc = getCall(callId);
		if (callWithSc != null) {
			callWithSc.setSecurityLevel(scLevel);
		}
		if (currentCallId == callId) {
			CallController.getInstance().getSecurityClassificationManager().inCallSecurityClassificationLevelModified(scLevel);
		}
	}
	
	public void onCallQualityChanged(int quality) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallQualityChanged(quality);
		}
	}

	private void onMobileCallEnded() {
		// On the listed device models the audio mode is reset after a mobile call
		if (mustResetAudioManager) {
			Call current = getCurrentCall();
			// Only reset the audio mode while there is a current call
			if (current != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}
		// The UI is told in every case, with or without a current call.
		if (sipEventsListener != null) {
			sipEventsListener.onMobileCallEnded();
		}
	}

	/**
	 * Compares identity with every configured test number through StringUtils.isPhoneMatch. An
	 * empty list gives false.
	 */
	public boolean isTestCall(String identity) {
		ArrayList<TestNumber> testNumbers = controller
				.getUCConfiguration().getTestNumberList();
		for (TestNumber number : testNumbers) {
			if (StringUtils
					.isPhoneMatch(number.getNumber(), identity)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * WebRtcMedia related methods
	 */
	public void removeWebRtcMediaListener() {
		mediaListener = null;
	}

	/**
	 * When a new aspect-ratio listener takes over, the engine clears the current call's video
	 * views.
	 */
	public void setWebRtcMediaListener(VideoViewsAspectRatioListener listener) {
		this.mediaListener = listener;
		Call current = getCurrentCall();
		if (current != null) {
			voipManager.clearVideoViews(current.getId());
		}
	}

	/**
	 * Views are bound only to the current call; with none, the request is dropped.
	 */
	public void setVideoViews(RelativeLayout localView, RelativeLayout remoteView,
			View.OnClickListener videoViewListener) {
		Call current = getCurrentCall();
		if (current != null) {
			voipManager.setVideoViews(current.getId(), localView, remoteView,
					videoViewListener);
		}
	}

	public void setLocalVideoViewAspectRatio(float aspectRatio) {
		if (mediaListener != null) {
			mediaListener.setLocalVideoViewAspectRatio(aspectRatio);
		}
	}

	public void setRemoteVideoViewAspectRatio(float aspectRatio) {
		if (mediaListener != null) {
			mediaListener.setRemoteVideoViewAspectRatio(aspectRatio);
		}
	}

	/**
	 * Hands the push data to the engine and returns its answer.
	 */
	public boolean onPushNotification(HashMap<String, String> data) {
		return voipManager.onPushNotification(data);
	}

	/**
	 * A held current call is not handed over; the user only gets a toast. Otherwise background
	 * calls trigger a warning toast, but the handover still starts for the current call alone.
	 */
	public void onCallHandoverStarted() {
		Call current = getCurrentCall();
		if (current != null) {
			if (current.isOnHold()) {
				BackgroundToast.show(ctx, ctx.getString(R.string.handover_error_all_calls));
			} else {
				if (hasBackgroundCalls()) {
					BackgroundToast.show(ctx, ctx.getString(R.string.handover_error_bg_call));
				}
				current.startHandover();
				if (sipEventsListener != null) {
					sipEventsListener.onStartHandover();
				}
			}
		}
	}

	/**
	 * The UI hears that the handover completed whether or not it succeeded; a failure only adds a
	 * toast.
	 */
	public void onCallHandoverCompleted(boolean success) {
		if (!success) {
			BackgroundToast.show(ctx, ctx.getString(R.string.handover_error_failed));
		}
		if (sipEventsListener != null) {
			sipEventsListener.onHandoverCompleted();
		}
	}
}
