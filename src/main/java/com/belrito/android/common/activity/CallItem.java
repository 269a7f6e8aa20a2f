/*
 * Holds one row of the current-calls list: a call id, an enabled flag, and the name and number
 * shown for the call. The name is stored as given, and the number is stored as
 * SipUtils.getContactIdentity returns it.
 */
package com.belrito.android.common.activity;

import com.belrito.android.util.SipUtils;

public class CallItem {

    private int callId = -1;
    private CharSequence currentName = "";
    private CharSequence currentNumber = "";
    private boolean enabled = true;

    public CallItem(int callId, boolean enabled) {
        this.callId = callId;
        this.enabled = enabled;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public CharSequence getCurrentName() {
        return currentName;
    }

    public CharSequence getCurrentNumber() {
        return currentNumber;
    }

    public void setCurrentNameAndNumber(CharSequence currentName, CharSequence currentNumber) {
        this.currentName = currentName;
        // The number must be non-null, because toString is called on it. The name is not passed
        // through SipUtils.
        this.currentNumber = SipUtils.getContactIdentity(currentNumber.toString());
    }

    public boolean isEnabled() {
        return enabled;
    }

}
