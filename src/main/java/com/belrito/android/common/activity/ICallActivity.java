package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * The host app's call activity. CallUIHelper and the call screens drive it through these calls.
 */
public interface ICallActivity {

    void showXsiCall();

    void showCallLogTab();

    /**
     * Shows the call screen for the call; selected is true when the user picked the call from the
     * ongoing-call notification or list.
     */
    void showCall(Call call, boolean selected);

    void updateCurrentCalls();

    void showChatTab();

    void showDialpadTab();

    void hideDialpadTab();
}
