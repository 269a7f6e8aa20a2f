package com.belrito.android.common.calls;

/**
 * Hears the phone's own (mobile) call state; state is one of TelephonyManager.CALL_STATE_*.
 */
public interface TelephonyStateListener {

    void onCallStateChanged(int state, String incomingNumber);
}
