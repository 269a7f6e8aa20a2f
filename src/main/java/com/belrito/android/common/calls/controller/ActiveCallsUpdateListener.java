package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Told by the controller about changes of the active calls that a host screen shows.
 */
public interface ActiveCallsUpdateListener {

    void onCallInfoUpdated(Call call);

    void onWaitingCallTerminated();

    void onIncomingCallTerminated();

    void onAnswerCallViaBluetooth();

    void onDeclineCallViaBluetooth();

    void updateCurrentCalls();

    void showChatTab();

    void showDialpadTab();

    void hideDialpadTab();
}
