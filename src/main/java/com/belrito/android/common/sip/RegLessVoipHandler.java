/*
 * Receives the VoIP library's callbacks for the registration-less client and turns each into a
 * call on the CallController singleton, one of the managers it exposes, or CallRecordingManager.
 * VoIPManager creates one instance and registers it on the regless delegate, which it builds on
 * its own looper thread and hands to the regless client. The handler keeps no state of its own;
 * every method looks up CallController.getInstance() afresh. Many call events pass only the call
 * ID onward, while a few pass the call object, a user name or nothing at all.
 */
package com.belrito.android.common.sip;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.utils.Log;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;

/**
 * RegLess VoIP handler 
 */
public class RegLessVoipHandler implements IVoIPDelegate.CallHandoverHandler,
        IVoIPDelegate.UpgradeToVideoRequestedHandler, IVoIPDelegate.SecurityClassificationIndicationFailedHandler,
        IVoIPDelegate.MessageWaitingIndicationHandler, IVoIPDelegate.CallClosedHandler,
        IVoIPDelegate.ConferenceHandler, IVoIPDelegate.EarlyMediaHandler, IVoIPDelegate.CallInfoUpdatedHandler,
        IVoIPDelegate.DebugHandler, IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
        IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler,
        IVoIPDelegate.UpgradedToVideoHandler, IVoIPDelegate.DowngradedToAudioHandler, IVoIPDelegate.TransferHandler,
        IVoIPDelegate.VideoRatioChangedHandler, IVoIPDelegate.CallStartedHandler,
        IVoIPDelegate.IncomingVideoStreamHandler, IVoIPDelegate.RingBackHandler,
        IVoIPDelegate.InCallRecordingStateChangedHandler, IVoIPDelegate.CallRecordingModeChangedHandler,
        IVoIPDelegate.InCallSecurityClassificationChangedHandler, IVoIPDelegate.NetworkChangeHandler,
        IVoIPDelegate.SecurityClassificationUpdatedHandler, IVoIPDelegate.SecurityClassificationDisabledHandler {
    /** Tag for logging */
    protected static final String TAG = "VoipHandler";

    /**
     * A video upgrade request from the far side reaches the call manager as a video invite keyed
     * by the call's ID.
     */
    @Override
    public void onUpgradeToVideoRequested(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoInvite(call.getCallID());
    }

    @Override
    public void onUpgradedToVideo(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onUpgradeToVideoAccepted(call.getCallID());
    }

    @Override
    public void onDowngradedToAudio(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onDowngradeToAudio(call.getCallID());
    }

    /**
     * isLocalView picks the local or the remote setter; the call itself is not passed on, so the
     * stored ratio is not tied to a call ID.
     */
    @Override
    public void onVideoRatioChanged(IVoIPCall call, boolean isLocalView, float aspectRatio) {
        if (isLocalView) {
            CallController.getInstance().getSipCallManager().setLocalVideoViewAspectRatio(aspectRatio);
        } else {
            CallController.getInstance().getSipCallManager().setRemoteVideoViewAspectRatio(aspectRatio);
        }
    }

    @Override
    public void onCallHandoverStarted(IVoIPClient clientInstance) {
        CallController.getInstance().onCallHandoverStarted();
    }

    /**
     * callAppropriate is forwarded unchanged; the client instance argument is ignored here and in
     * onCallHandoverStarted.
     */
    @Override
    public void onCallHandoverCompleted(IVoIPClient clientInstance, boolean callAppropriate) {
        CallController.getInstance().onCallHandoverCompleted(callAppropriate);
    }

    /**
     * Remote hold and resume are reported by call ID only, so the call manager must already know
     * that ID.
     */
    @Override
    public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteHold(call.getCallID());
    }

    @Override
    public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteResume(call.getCallID());
    }

    @Override
    public void onIncomingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onIncomingCallAccepted(call);
    }

    @Override
    public void onOutgoingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
    }

    /**
     * Left empty; the two accepted callbacks above are the ones that notify the call manager.
     */
    @Override
    public void onCallStarted(IVoIPCall call) {
        // nothing to do
    }

    @Override
    public void onMessageWaitingIndication(IVoIPClient clientInstance, int messageType,
            MWIMessagesInfo mwiMessagesInfo) {
        // Only message type 0 updates the voicemail count, and only its newMessages field is used;
        // any other type is dropped without a notification.
        if (messageType == 0) {
            CallController.getInstance().notifyVoiceMailMessageCountChanged(
                    mwiMessagesInfo.newMessages);
        }
    }

    @Override
    public void onCallClosed(IVoIPCall call, int reason) {
        // Reasons 0 and 1 both end as a plain termination, and 2 to 5 each reach their own call
        // manager callback. Any other value falls to default, so the call manager gets no close
        // event for that call.
        switch (reason) {
            case 0:
            case 1:
                CallController.getInstance().getSipCallManager()
                        .onCallTerminated(call.getCallID());
                break;
            case 2:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallRejected(call.getCallID());
                break;
            case 3:
                CallController.getInstance().getSipCallManager()
                        .onOutgoingCallBusyHere(call.getCallID());
                break;
            case 4:
                CallController.getInstance().getSipCallManager()
                        .onCallCompletedElsewhere(call.getCallID());
                break;
            case 5:
                CallController.getInstance().getSipCallManager()
                        .onCallRingSplash(call.getCallID());
                break;
            default:
                break;
        }
    }

    @Override
    public void onConferenceCallHasBeenCreated(IVoIPConferenceCall call) {
        CallController.getInstance().getSipCallManager().onConferenceCreateSuccess(call.getCallID());
    }

    /**
     * The failed conference object is not passed on, so the call manager learns only that creation
     * failed.
     */
    @Override
    public void onConferenceCallHasFailed(IVoIPConferenceCall call) {
        CallController.getInstance().getSipCallManager().onConferenceCreateFailed();
    }

    /**
     * Success is reported without the participant. On failure, below, only the participant's user
     * name is passed.
     */
    @Override
    public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri participant) {
        CallController.getInstance().getSipCallManager().onConferenceParticipantAddSuccess();
    }

    @Override
    public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri participant) {
        CallController.getInstance().getSipCallManager().onConferenceParticipantAddFailed(participant.getUserName());
    }

    @Override
    public void onVoipCallHasBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferSuccess();
    }

    @Override
    public void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferFailed();
    }

    @Override
    public void onEarlyMediaReceived(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onEarlyMediaReceived(call.getCallID());
    }

    @Override
    public void onCallInfoUpdated(IVoIPCall call, String newName, String newDisplayName, String domain) {
        Log.d(TAG, String.format(
                "[voipmanager] Call info updated for call with ID=%d, newName=%s, newDisplayName=%s, domain=%s",
                call.getCallID(), newName, newDisplayName, domain));

        // Builds the URI shown for the call. A newName of 1001 with domain d gives 1001@d, and
        // with an empty domain just 1001. With an empty newName the value stays null while
        // newDisplayName is still forwarded. TextUtils.isEmpty treats null and an empty string
        // alike.
        String displauFormatUri = null;

        if (!TextUtils.isEmpty(newName)) {
            if (TextUtils.isEmpty(domain)) {
                displauFormatUri = newName;
            } else {
                displauFormatUri = newName + "@" + domain;
            }
        }

        CallController.getInstance().getSipCallManager()
                .onReplaceCallInfo(call.getCallID(), displauFormatUri, newDisplayName);
    }

    @Override
    public void onVideoCallDebugTextChanged(String info) {
        CallController.getInstance().getSipCallManager().onVideoCallChangeDebugText(info);
    }

    /**
     * The call argument is dropped, so the level reaches the call manager as a single quality
     * value with no call ID.
     */
    @Override
    public void onSignalLevelChanged(IVoIPCall call, int signalLevel) {
        Log.d(TAG, "Signal level changed. level=" + signalLevel);
        CallController.getInstance().getSipCallManager().onCallQualityChanged(signalLevel);
    }

    /**
     * Incoming video start and stop go to CallController itself rather than the call manager, and
     * carry no call ID.
     */
    @Override
    public void onIncomingVideoStreamStarted(IVoIPCall call) {
        CallController.getInstance().onVideoStarted();
    }

    @Override
    public void onIncomingVideoStreamStopped(IVoIPCall call) {
        CallController.getInstance().onVideoStopped();
    }

    /**
     * Ring-back start and stop also go straight to CallController; the client instance argument is
     * unused.
     */
    @Override
    public void onStartRingBack(IVoIPClient clientInstance) {
        CallController.getInstance().startRingBack();
    }

    @Override
    public void onStopRingBack(IVoIPClient clientInstance) {
        CallController.getInstance().stopRingBack();
    }

    /**
     * Only the call CallController deems current may change the recording indicator. Events for
     * any other call return before its recording state is read.
     */
    @Override
    public void onInCallRecordingStateChanged(IVoIPCall call) {
        CallController callController = CallController.getInstance();
        if (!callController.isCurrentCall(call.getCallID())) {
            return;
        }

        int state = call.getCallRecordingState();
        CallRecordingManager callRecordingManager = CallRecordingManager.getInstance();

        // States 0 to 2 all count as stopped for CallRecordingManager, 3 as started and 4 as
        // paused; other values change nothing.
        switch (state) {
            case 0:
            case 1:
            case 2:
                callRecordingManager.onRecordingStopped();
                break;
            case 3:
                callRecordingManager.onRecordingStarted();
                break;
            case 4:
                callRecordingManager.onRecordingPaused();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallRecordingModeChanged(int operationMode) {
        CallRecordingManager.getInstance().onCallRecordingModeChanged(operationMode);
    }

    /**
     * Both arrays are ignored; the connection manager is simply asked to update its network state.
     */
    @Override
    public void onNetworkAvailabilityChanged(int[] networkTypes, String[] networkIds) {
        CallController.getInstance().getSipConnectionManager().updateNetworkState();
    }

    /**
     * Both the call ID and the call's new security level are read from the call and forwarded
     * together.
     */
    @Override
    public void onInCallSecurityClassificationChanged(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().securityClassificationLevelModified(call.getCallID(),
                call.getSecurityLevel());
    }

    /**
     * The levels are not carried by this callback. They are read through VoIPManager from
     * whichever client it currently marks active, and both reads happen before the pair is handed
     * to the security classification manager.
     */
    @Override
    public void onSecurityClassificationUpdated() {
        String[] allowedLevels = CallController.getInstance().getVoipManager()
                .getSecurityClassificationAllowedLevels();
        String securityClassificationLevel = CallController.getInstance().getVoipManager()
                .getSecurityClassificationLevel();

        CallController.getInstance().getSecurityClassificationManager()
                .setSecurityClassificationData(allowedLevels, securityClassificationLevel);
    }

    /**
     * Disable and indication-failure events carry no data and are forwarded as is.
     */
    @Override
    public void onSecurityClassificationDisabled() {
        CallController.getInstance().getSecurityClassificationManager().onSecurityClassificationDisabled();
    }

    @Override
    public void onSecurityClassificationIndicationFailed() {
        CallController.getInstance().getSecurityClassificationManager().onSecurityClassificationIndicationFailed();
    }

}
