/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * delegate: it delivers the engine's events to the registered handlers on the delegate's Looper.
 */
package com.belrito.voipclient;

import android.os.Looper;

/**
 * Delivers a client's events, on the Looper the delegate was made with, to every registered handler that
 * implements the event's handler interface below.
 */
public interface IVoIPDelegate
{
    class Factory
    {
        public static IVoIPDelegate createDelegate(final Looper looper)
        {
            return new VoIPDelegate(looper);
        }
    }

    /**
     * @param handler an object implementing any of the handler interfaces below
     */
    void registerHandler(Object handler);

    /** A call arrived at the signed-in client (after onCallStarted). */
    interface IncomingCallHandler
    {
        void onIncomingCall(IVoIPCall call, boolean isVideo);
    }

    /** The client's connection state changed; states as {@link IVoIPClient#getConnectionState()}. */
    interface ConnectionStateChangedHandler
    {
        void onConnectionStateChanged(IVoIPClient client, int state);
    }

    interface CallStartedHandler
    {
        void onIncomingCallAccepted(IVoIPCall call);

        void onOutgoingCallAccepted(IVoIPCall call);

        void onCallStarted(IVoIPCall call);
    }

    interface CallClosedHandler
    {
        /**
         * @param reason 0 ended here, 1 ended by the other side, 2 rejected, 3 busy, 4 answered elsewhere,
         *               5 ring splash
         */
        void onCallClosed(IVoIPCall call, int reason);
    }

    interface EarlyMediaHandler
    {
        void onEarlyMediaReceived(IVoIPCall call);
    }

    interface RingBackHandler
    {
        void onStartRingBack(IVoIPClient client);

        void onStopRingBack(IVoIPClient client);
    }

    interface CallHasBeenHeldByTheOtherSideHandler
    {
        void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
    }

    interface CallHasBeenResumedByTheOtherSideHandler
    {
        void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
    }

    interface UpgradeToVideoRequestedHandler
    {
        void onUpgradeToVideoRequested(IVoIPCall call);
    }

    interface UpgradedToVideoHandler
    {
        void onUpgradedToVideo(IVoIPCall call);
    }

    /** Video was removed by the other side, or the other side refused our video offer. */
    interface DowngradedToAudioHandler
    {
        void onDowngradedToAudio(IVoIPCall call);
    }

    interface VideoRatioChangedHandler
    {
        /** @param ratio width / height of the local (camera) or remote video */
        void onVideoRatioChanged(IVoIPCall call, boolean isLocalView, float ratio);
    }

    interface IncomingVideoStreamHandler
    {
        void onIncomingVideoStreamStarted(IVoIPCall call);

        void onIncomingVideoStreamStopped(IVoIPCall call);
    }

    interface TransferHandler
    {
        void onVoipCallHasBeenTransferred(IVoIPCall call);

        void onVoipCallHasNotBeenTransferred(IVoIPCall call);
    }

    interface ConferenceHandler
    {
        void onConferenceCallHasBeenCreated(IVoIPConferenceCall call);

        void onConferenceCallHasFailed(IVoIPConferenceCall call);

        void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, IUri participant);

        void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, IUri participant);
    }

    /** The other side's identity changed (for example after a transfer). */
    interface CallInfoUpdatedHandler
    {
        void onCallInfoUpdated(IVoIPCall call, String newName, String newDisplayName, String domain);
    }

    interface DebugHandler
    {
        void onVideoCallDebugTextChanged(String info);

        /** @param signalLevel 0 to 2 */
        void onSignalLevelChanged(IVoIPCall call, int signalLevel);
    }

    interface MessageWaitingIndicationHandler
    {
        /** @param messageType 0 voice mail */
        void onMessageWaitingIndication(IVoIPClient client, int messageType, MWIMessagesInfo info);
    }

    interface CallHandoverHandler
    {
        void onCallHandoverStarted(IVoIPClient client);

        void onCallHandoverCompleted(IVoIPClient client, boolean success);
    }

    interface InCallRecordingStateChangedHandler
    {
        void onInCallRecordingStateChanged(IVoIPCall call);
    }

    interface CallRecordingModeChangedHandler
    {
        /** @param mode 0 never, 1 always, 2 always with pause and resume, 3 on demand, 4 on demand started by the user */
        void onCallRecordingModeChanged(int mode);
    }

    interface InCallSecurityClassificationChangedHandler
    {
        void onInCallSecurityClassificationChanged(IVoIPCall call);
    }

    interface SecurityClassificationUpdatedHandler
    {
        void onSecurityClassificationUpdated();
    }

    interface SecurityClassificationDisabledHandler
    {
        void onSecurityClassificationDisabled();
    }

    interface SecurityClassificationIndicationFailedHandler
    {
        void onSecurityClassificationIndicationFailed();
    }

    interface NetworkChangeHandler
    {
        void onNetworkAvailabilityChanged(int[] networkTypes, String[] networkIds);
    }
}
