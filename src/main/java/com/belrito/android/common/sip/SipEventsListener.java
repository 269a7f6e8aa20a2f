package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * What SipCallManager reports about its calls to the one listener set through setUIListener.
 */
public interface SipEventsListener {

    void onClearVideoInvite();

    void onExecuteCurrentCallHold();

    void onExecuteCurrentCallResume();

    void onAcceptWaitingCallSuccess(Call oldCall, Call newCall);

    void onAcceptWaitingCallFailed();

    void onSwapSuccess(Call oldCall, Call newCall);

    void onSwapFailed();

    void onNewIncomingCall(Call call);

    void onCallUpdated(Call call);

    void onCallEstablished(Call call);

    void onCallInfoGathered(Call call);

    void onCallRinging();

    void onCallAdded(Call heldCall, Call newCall);

    void onNewOutgoingCall(Call call);

    void onEarlyMediaReceived(Call call);

    void onVideoInviteAnswered(Call call, boolean videoAccepted);

    /**
     * @param rejected true when the call was rejected, busy, ring splash or rejected for a mobile call
     */
    void onCallTerminated(boolean rejected, Call call);

    void onDowngradedToAudio();

    void askForVideoUpgrade(Call call, VideoUpgradeListener listener);

    void onRemoteHold();

    void onRemoteResume();

    void onCreateConferenceSuccess();

    void onCreateConferenceFailed();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();

    void onTransferFailed();

    void onVideoCallChangeDebugText(String text);

    void onCallQualityChanged(int quality);

    void onMobileCallEnded();

    void onStartHandover();

    void onHandoverCompleted();
}
