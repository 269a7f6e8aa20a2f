package com.belrito.android.common.calls.xsi;

/**
 * Told by XsiCallManager what became of the user's calls on another device. Called on the
 * manager's worker thread.
 */
public interface XsiCallEventsListener {

    /**
     * The current call was held or resumed, and nothing else changed.
     */
    void onHoldStateChanged(XsiCall call);

    /**
     * The calls changed; currentCall is null once no call is left.
     */
    void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

    /**
     * The current call's clock, each second.
     */
    void onTimeChanged(String clockTime);

    void onWaitingCallTerminated();

    void updateToolbar();
}
