/*
 * Holds one XSI call: its id, the caller name and address, display strings derived from them,
 * answer time, a state code and a call-control flag. Every change to the name or address rebuilds
 * the display strings, and setState turns XSI state text into one of the internal codes. Equality
 * and hashing use only the call id, so instances can be matched and replaced in collections by id.
 */
package com.belrito.android.common.calls.xsi;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.SipUtils;

import org.belrito.android.calling.R;

public class XsiCall {
	/**
	 * setState matches these texts ignoring case; any other text leaves the current state
	 * unchanged.
	 */
	private static final String CALL_STATE_ACTIVE = "active";
	private static final String CALL_STATE_ALERTING = "alerting";
	private static final String CALL_STATE_HELD = "held";
	private static final String CALL_STATE_REMOTE_HELD = "remote held";

	/**
	 * Internal state codes; no state text maps to WAITING, so only waiting() sets it.
	 */
	private static final int ACTIVE = 1;
	private static final int HELD = 2;
	private static final int REMOTE_HOLD = 3;
	private static final int ALERTING = 4;
	private static final int WAITING = 5;

	private String callId = "";

	private String name = "";
	private String address = "";
	private String displayName = "";
	private String displayNumber = "";
	/**
	 * Stays at Long.MAX_VALUE until setAnswerTime is called.
	 */
	private long answerTime = Long.MAX_VALUE;

	private int state = ACTIVE;

	private boolean hasCallControl;
	
	public XsiCall(String id) {
		this.callId = id;
	}
	
	public void setName(String name) {
		this.name = name;

		// Each setter passes the other field's current value, so the display strings always
		// reflect the latest name and address together.
		updateDisplayInfo(name, address);
	}

	public void setAddress(String address) {
		this.address = address;

		updateDisplayInfo(name, address);
	}

	/**
	 * Name wins, then number, then the unknown label: name "" with address "1234" gives
	 * displayName from "1234" and an empty displayNumber. A conference swaps the number for the
	 * conference string, and the unknown case reads a resource through the CallController
	 * instance.
	 */
	private void updateDisplayInfo(String contactName, String phoneNumber) {
		if (this.isConference()) {
			phoneNumber = CallController.getInstance().getContext().getString(R.string.conference);
		}
		if (!TextUtils.isEmpty(contactName)) {
			displayName = SipUtils.getXsiIdentity(contactName);
			displayNumber = SipUtils.getXsiIdentity(phoneNumber);
		} else if (!TextUtils.isEmpty(phoneNumber)) {
			displayName = SipUtils.getXsiIdentity(phoneNumber);
			displayNumber = "";
		} else {
			displayName = CallController.getInstance().getContext().getString(R.string.call_unknown);
			displayNumber = "";
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setState(String state) {
		if (CALL_STATE_ACTIVE.equalsIgnoreCase(state)) {
			resume();
		} else if (CALL_STATE_HELD.equalsIgnoreCase(state)) {
			hold();
		} else if (CALL_STATE_REMOTE_HELD.equalsIgnoreCase(state)) {
			remoteHold();
		} else if (CALL_STATE_ALERTING.equalsIgnoreCase(state)) {
			alerting();
		}
	}

	public long getAnswerTime() {
		return answerTime;
	}

	public void setAnswerTime(long answerTime) {
		this.answerTime = answerTime;
	}

	public String getCallId() {
		return callId;
	}

	public boolean isHeld() {
		// True for both local and remote hold; isRemotelyHeld tells them apart.
		return state == REMOTE_HOLD || state == HELD;
	}

	public boolean isRemotelyHeld() {
		return state == REMOTE_HOLD;
	}

	public boolean isAlerting() {
		return state == ALERTING;
	}

	public boolean isActive() {
		return state == ACTIVE;
	}

	public boolean isWaiting() {
		return state == WAITING;
	}

	public void hold() {
		state = HELD;
	}

	public void resume() {
		state = ACTIVE;
	}

	public void alerting() {
		state = ALERTING;
	}

	public void remoteHold() {
		state = REMOTE_HOLD;
	}

	public void waiting() {
		state = WAITING;
	}

	public boolean isConference() {
		return false;
	}

	public void setCallControl(boolean enabled) {
		this.hasCallControl = enabled;
	}

	public boolean hasCallControl() {
		return this.hasCallControl;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof XsiCall)) {
			return false;
		} else {
			XsiCall call = (XsiCall) o;
			// Compares only callId; isFieldEqual treats null and "" as equal.
			return isFieldEqual(this.callId, call.callId) ? true : false;
		}
	}

	private boolean isFieldEqual(String oldValue, String newValue) {
		// First check if both of the values are empty
		if (TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(newValue)) {
			return true;
		}

		// Second check if at least one value is not empty before calling -
		// equals()
		if (!TextUtils.isEmpty(oldValue) && oldValue.equals(newValue)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Built from callId only, like equals; a null id hashes as an empty one.
	 */
	@Override
	public int hashCode() {
		int rval = 6887;

		rval += callId == null ? 0 : callId.hashCode();
		return rval;
	}
}
