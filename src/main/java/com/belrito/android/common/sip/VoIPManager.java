package com.belrito.android.common.sip;

import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.util.ExternalStorage;
import com.belrito.android.util.LooperThread;
import com.belrito.android.utils.Log;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

/**
 * BelriTo VoIP manager.
 */
public final class VoIPManager {

    /** The TAG used for logging */
    private static final String TAG = "VoIPManager";

    /**
     * Registered client. FAC lookups, push notifications, accepting and rejecting incoming calls,
     * and network refresh always go through this client, whichever client is active.
     */
    private IVoIPClient voipClient;
    /**
     * Regless client. It is built alongside voipClient in init and released with it in unload.
     */
    private IVoIPClient regLessVoipClient;
    /**
     * Whichever client connectSip or connectSipRegless chose last; it is null after init and after
     * unload. Methods below that use it without a null check need one of those connect calls since
     * the last init.
     */
    private IVoIPClient activeClient;

    private LooperThread looperThread;

    private IVoIPDelegate voipDelegate;
    private IVoIPDelegate regLessVoipDelegate;

    /** External storage */
    private static final IExternalStorage externalStorage = new ExternalStorage("reg");
    /**
     * Separate storage names keep the two clients' stored data apart.
     */
    private static final IExternalStorage regLessexternalStorage = new ExternalStorage("regLess");

    /**
     * Instantiates a new Voip manager.
     */
    public VoIPManager() {
        // Init looper thread
        looperThread = new LooperThread("VoIPManagerLooperThread");
        // The thread is started before its looper is requested below.
        looperThread.start();

        // Init VoIP delegate
        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getLooper());
        voipDelegate.registerHandler(new VoipHandler());

        // Both delegates share the same looper but register different handlers, so events from the
        // two clients reach VoipHandler and RegLessVoipHandler respectively.
        regLessVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.getLooper());
        regLessVoipDelegate.registerHandler(new RegLessVoipHandler());

    }

    /**
     * Returns sip connection state.
     *
     * @return sip connection state.
     */
    public boolean isSipConnected() {
        boolean connected = false;
        if (voipClient != null) {
            int cState = voipClient.getConnectionState();
            // Only connection state 2 counts as connected. With no client the result is false.
            connected = (cState == 2);
            Log.d(TAG, "[reconnectSip] isSipConnected " + connected + " conState " + cState);
        }

        return connected;
    }

    /**
     * Returns regless connection state.
     *
     * @return regless connection state.
     */
    public boolean isRegLessReady() {
        boolean connected = false;
        if (regLessVoipClient != null) {
            int cState = regLessVoipClient.getConnectionState();
            // Same rule as isSipConnected, applied to the regless client.
            connected = (cState == 2);
            Log.d(TAG, "[reconnectSip] isRegLessReady " + connected + " conState " + cState);
        }

        return connected;
    }

    /**
     * Return PN_RETRIEVE FAC number.
     *
     * @return PN_RETRIEVE FAC number.
     */
    public String getFacPNRetrieve() {
        // FAC numbers come only from the registered client and are null before init or after
        // unload.
        return (voipClient != null) ? voipClient.getFACNumber("Push Notification Retrieval") : null;
    }

    /**
     * Returns CALL PULL FAC number.
     *
     * @return CALL PULL FAC number.
     */
    public String getFacCallPull() {
        return (voipClient != null) ? voipClient.getFACNumber("Call Retrieve") : null;
    }

    /**
     * Returns CALL PARK FAC number.
     *
     * @return CALL PARK FAC number.
     */
    public String getFacCallPark() {
        return (voipClient != null) ? voipClient.getFACNumber("Call Park") : null;
    }

    /**
     * Returns CALL PARK RETRIEVE FAC number.
     *
     * @return CALL PARK RETRIEVE FAC number.
     */
    public String getFacCallRetrieve() {
        return (voipClient != null) ? voipClient.getFACNumber("Call Park Retrieve") : null;
    }

    /**
     * Update Config
     *
     * @param rosterRawXmlData configuration XML.
     * @param appNameAndVersion user agent.
     * @param devicePersonalizationXml device line port data.
     */
    public void updateConfig(String rosterRawXmlData, String appNameAndVersion,
            String devicePersonalizationXml) {

        try {
            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(rosterRawXmlData, appNameAndVersion,
                    devicePersonalizationXml, xsiConfig);

            // Both clients get the same config. Any exception, a missing client included, is only
            // logged. If the first update succeeds and the second throws, the two clients end up
            // on different configs.
            voipClient.updateConfig(config);
            regLessVoipClient.updateConfig(config);
        } catch (Exception e) {
            /* Something is wrong with initialization settings */
            Log.e(TAG, "Can't intit sip with new config", e);
        }
    }



    /**
     * Init.
     *
     * @param rosterRawXmlData configuration XML.
     * @param appNameAndVersion user agent.
     * @param devicePersonalizationXml device line port data.
     * @return boolean, true if successful, false otherwise.
     */
    public boolean init(String rosterRawXmlData, String appNameAndVersion, String devicePersonalizationXml) {
        boolean isSipInitialized = false;

        try
        {
            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            // The config is built before anything is released, so a config that fails here leaves
            // the existing clients in place.
            BSVoIPConfig config = new BSVoIPConfig(rosterRawXmlData, appNameAndVersion, devicePersonalizationXml, xsiConfig);

            // Whether VoIP push notifications are enabled
            boolean enablePushNotifications = config.isVoIPPushNotificationsEnabled();

            // Cleared before the old clients are released so that nothing reaches a released
            // client. A connect call is needed afterwards before any call control.
            activeClient = null;

            // Release VoIP client if needed
            if (voipClient != null) {
                // The old client is released first so it is not left running beside its
                // replacement.
                voipClient.release();
            }

            // Create VoIP client
            voipClient = VoIPFactory.createVoIPClient(config, enablePushNotifications, voipDelegate, externalStorage);

            if (regLessVoipClient != null) {
                regLessVoipClient.release();
            }

            // Uses the same config and push flag as the registered client, but its own delegate
            // and storage.
            regLessVoipClient = VoIPFactory.createVoIPClient(config, enablePushNotifications,
                    regLessVoipDelegate, regLessexternalStorage);

            // This and the cellular setting below run only after both clients exist, because
            // setVOIPOverCellularState dereferences both.
            regLessVoipClient.setReglessInvites(0);

            // Set VoIP over cellular state
            setVOIPOverCellularState(CallSharedPreferences.isVoipOverCellularEnabled());

            // Reached only if every step succeeded. On an exception partway through, clients
            // already replaced stay replaced; nothing is rolled back.
            isSipInitialized = true;
        } catch (Exception e) {
            /* Something is wrong with initialization settings */
            Log.e(TAG, "Error", e);
        }

        Log.d(TAG, "[reconnectSip] initSip " + isSipInitialized);

        return isSipInitialized;
    }

    /**
     * Connect sip/
     */
    public boolean connectSip() {
        // activeClient switches to the registered client even when voipClient is null or sign-in
        // fails.
        activeClient = voipClient;
        boolean result = false;
        if (voipClient != null) {
            result = voipClient.signIn();
        }
        Log.d(TAG, "[reconnectSip] connectSip " + result);
        return result;

    }

    /**
     * Reconnect sip.
     */
    public void reconnectSip() {
        if (voipClient != null) {
            int connectionState = voipClient.getConnectionState();
            // Sign-in is retried only outside states 1, 2 and 4, where 2 is the connected state
            // used by isSipConnected. The result is ignored and activeClient is left as it was.
            if (connectionState != 4
                    && connectionState != 2 && connectionState != 1) {
                voipClient.signIn();
            }
        }
    }

    /**
     * Unload.
     */
    public void unload() {
        // release the voip client
        if (voipClient != null) {
            voipClient.release();
            voipClient = null;
        }

        if (regLessVoipClient != null) {
            regLessVoipClient.release();
            regLessVoipClient = null;
        }
        // Cleared along with the released clients so no later call reaches them.
        activeClient = null;
    }

    /**
     * Disconnect sip/
     */
    public boolean disconnectSip() {
        boolean result = false;
        if (voipClient != null) {
            // Signing out leaves activeClient pointing at this client.
            result = voipClient.signOut();
        }
        return result;
    }

    /**
     * Handle push notification.
     *
     * @param dict  dict
     * @return boolean
     */
    public boolean onPushNotification(HashMap<String, String> dict) {
        boolean eventHandled = false;
        if (voipClient != null) {
            // Push notifications are handled only by the registered client; with no client this
            // returns false.
            eventHandled = voipClient.handlePushNotification(dict);
        }

        return eventHandled;
    }

    /**
     * Create Uri from string
     * @param uriString  uri
     * @return IUri
     */
    IUri createUri(String uriString) {
        IUri result = null;
        if (voipClient != null) {
            // Always uses the registered client, even while the regless one is active. Returns
            // null when there is no client, and transferCall passes that null on.
            result = voipClient.createUri(uriString);
        }
        return result;
    }

    /**
     * Set LM auth token needed for VoIP.
     *
     * @param lmAuthToken LM auth token.
     */
    public void setLMAuthToken(String lmAuthToken) {
        // There is no null check, so init must have created the client first.
        voipClient.setLMAuthToken(lmAuthToken);
    }

    /**
     * Set whether video calls start with muted video.
     *
     * @param shouldMuteVideo mute or unmute flag
     */
    public void setInitialMuteVideo(boolean shouldMuteVideo) {
        activeClient.setStartVideoCallMuted(shouldMuteVideo);
    }

    /**
     * Mute video call.
     *
     * @param callId    call id
     * @param shouldMuteVideo mute or unmute flag
     */
    public void muteVideo(int callId, boolean shouldMuteVideo) {
        // The call is looked up again for the mute action. An unknown id makes this a no-op.
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null) {
            if (shouldMuteVideo)
                activeClient.getCall(callId).muteVideo();
            else
                activeClient.getCall(callId).unmuteVideo();
        }
    }

    /**
     * Swap front to rear and vice-verse.
     *
     * @param callId    call id
     */
    public void swapCamera(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.swapCamera();
    }

    /**
     * Transfer call
     *
     * @param callId
     *            call id
     * @param sipUri
     *            sip uri
     */
    public void transferCall(int callId, String sipUri) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.transferCallToUri(createUri(sipUri));
    }

    /**
     * Transfer call
     *
     * @param callId
     *            call id
     * @param transferToCallId
     *            call id
     */
    public void transferCall(int callId, int transferToCallId) {
        IVoIPCall call = activeClient.getCall(callId);
        // The target is looked up on activeClient, so an unknown target id passes null into the
        // transfer.
        if (call != null)
            call.transferCallToCall(activeClient.getCall(transferToCallId));
    }

    /**
     * Hold call.
     *
     * @param callId    call id
     * @param listener  hold/resume callback
     */
    public void holdCallWithListener(int callId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall holdCall = activeClient.getCall(callId);
        if (holdCall != null)
            holdCall.holdCall(listener);
    }


    /**
     * Accept audio call.
     *
     * @param callId  invite id
     */
    public void acceptIncomingAudioCall(int callId) {
        // Incoming calls are accepted on the registered client regardless of activeClient. Types 0
        // and 1 are the same audio and video codes that startOutgoingCall uses.
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
            call.acceptCall(0);
    }

    /**
     * Accept video call.
     *
     * @param callId  call id
     */
    public void acceptIncomingVideoCall(int callId) {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
            call.acceptCall(1);
    }

    /**
     * Reject call.
     *
     * @param callId  call id
     */
    public void rejectCall(int callId) {
        if (voipClient != null) {
            // Rejection also uses only the registered client, and is a no-op without a client or a
            // matching call.
            IVoIPCall call = voipClient.getCall(callId);
            if (call != null)
                call.rejectCall();
        }
    }

    /**
     * Mute call.
     *
     * @param callId  call id
     */
    public void muteCall(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.muteAudio();
    }

    /**
     * Unmute call.
     *
     * @param callId  call id
     */
    public void unmuteCall(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.unmuteAudio();
    }

    /**
     * Sends the dtmf.
     *
     * @param callId    call id
     * @param dtmf  dtmf
     */
    public void sendDTMF(int callId, char dtmf) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.sendDtmfSymbol(dtmf);
    }

    /**
     * Rotate Video Camera.
     *
     * @param callId
     *            call id
     * @param orientation
     *            rotation in degrees
     */
    public boolean rotateCamera(int callId, int orientation) {
        boolean succeedToRotate = false;
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            succeedToRotate = call.rotateCamera(orientation);
        return succeedToRotate;
    }

    /**
     * Starts an outgoing voip call session.
     *
     * @param sipUri the callee sip uri
     * @param isVideo is video call
     */
    public IVoIPCall startOutgoingCall(String sipUri, boolean isVideo) {
        // Video maps to call type 1 and audio to 0.
        int callType = isVideo ? 1 : 0;
        return activeClient.startCallWithUri(sipUri, callType);
    }

    /**
     * Reject video invite.
     *
     * @param callId call id
     */
    public void rejectVideoInvite(int callId) {
        // Declining the video invite accepts it as type 0, the audio code, so the call itself is
        // not rejected.
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.acceptCall(0);
    }

    /**
     * Accept video invite.
     *
     * @param callId    call id
     */
    public void acceptVideoInvite(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.acceptCall(1);
    }

    /**
     * Remove video from call.
     *
     * @param callId    call id
     */
    public void removeVideo(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.downgradeCallToAudio();
    }

    /**
     * Add video to a call.
     *
     * @param callId   call id
     */
    public void addVideo(int callId) {
        IVoIPCall call = activeClient.getCall(callId);
        if (call != null)
            call.upgradeCallToVideo();
    }

    /**
     * Resume a call on hold.
     *
     * @param callId  call id
     * @param listener  hold/resume callback
     */
    public void resumeCall(int callId, IVoIPCall.HoldResumeFinish listener) {
        IVoIPCall resumeCall = activeClient.getCall(callId);
        if (resumeCall != null)
            resumeCall.resumeCall(listener);
    }

    /**
     * Adds calls to existing conference by given IDs
     *
     * @param conferenceCallId id of existing conference
     * @param newParticipantsCalls calls ids to be added to conference
     */
    public void addParticipantToConferenceWithID(int conferenceCallId, int[] newParticipantsCalls) {
        // Unknown ids leave null entries in the array, in their original order.
        IVoIPCall[] calls = new IVoIPCall[newParticipantsCalls.length];
        for (int i = 0; i < newParticipantsCalls.length; i++) {
            calls[i] = activeClient.getCall(newParticipantsCalls[i]);
        }
        // The id must name a call that is an IVoIPConferenceCall; there is no null or type check.
        IVoIPConferenceCall conferenceCall = (IVoIPConferenceCall) activeClient.getCall(conferenceCallId);
        conferenceCall.addParticipantToConferenceWithCalls(calls);
    }

    /**
     * Hangup a call.
     *
     * @param callId    call id
     */
    public void hangupCall(int callId) {
        IVoIPCall hangupCall = activeClient.getCall(callId);
        if (hangupCall != null)
            hangupCall.endCall();
    }

    /**
     * Adds participants to existing conference.
     *
     * @param conferenceCallId id of existing conference
     * @param newParticipantsCalls addresses to be added to existing conference
     */
    public void addParticipantToConferenceWithURI(int conferenceCallId, IUri[] newParticipantsCalls) {
        // Same precondition as above: the id must name an existing conference call.
        IVoIPConferenceCall conferenceCall = (IVoIPConferenceCall) activeClient.getCall(conferenceCallId);
        conferenceCall.addParticipantToConferenceWithUris(newParticipantsCalls);
    }

    /**
     * Send security classification level.
     *
     * @param newSecurityClassificationLevel level
     */
    public void sendSecurityClassificationLevel(String newSecurityClassificationLevel) {
        activeClient.changeSecurityClassificationLevel(newSecurityClassificationLevel);
    }

    public void clearVideoViews(int callId) {
        // Passing nulls detaches both view holders and the click listener from the call.
        setVideoViews(callId, null, null, null);
    }

    public void setVideoViews(int callId, RelativeLayout localViewHolder,
                              RelativeLayout remoteViewHolder, View.OnClickListener remoteViewclickListener) {

        IVoIPCall voIPCall = activeClient.getCall(callId);
        if (voIPCall != null) {
            // Set views
            voIPCall.setLocalViewHolder(localViewHolder);
            voIPCall.setRemoteViewHolder(remoteViewHolder);
            voIPCall.setRemoteViewClickListener(remoteViewclickListener);
            // The zoom setting is read again from CallController every time views are set.
            voIPCall.setRemoteViewZoomEnabled(CallController.getInstance().isVideoRemoteViewZoomEnabled());
            // Refresh video renderers after setting the views
            activeClient.refreshRenderers();
        }
    }

    public void setNextCallIsEcho() {
        activeClient.setNextCallIsEcho(true);
    }

    /**
     * Set VoIP over cellular state
     *
     * @param state voip over cellular state to be set
     */
    public void setVOIPOverCellularState(boolean state) {

        // The flag is inverted: allowing cellular means calls are not WiFi only. It applies to
        // both clients, so both must exist.
        voipClient.setCallsOnWiFiOnly(!state);
        regLessVoipClient.setCallsOnWiFiOnly(!state);
    }

    public IVoIPConferenceCall startConferenceCallWithUris(int callId, IUri[] participantsList, boolean useUvs) {
        // An unknown callId passes null as the base call.
        return activeClient.startConferenceCallWithUris(activeClient.getCall(callId), participantsList, useUvs);
    }

    public IVoIPConferenceCall startConferenceCallWithCalls(int callId, int[] participantsListIds, boolean useUvs) {
        IVoIPCall[] participantsList = new IVoIPCall[participantsListIds.length];

        for (int i = 0; i < participantsListIds.length; i++) {
            participantsList[i] = activeClient.getCall(participantsListIds[i]);
        }
        return activeClient.startConferenceCallWithCalls(activeClient.getCall(callId), participantsList, useUvs);
    }

    /**
     * Start call recording.
     *
     * @param callId call id
     */
    public void startCallRecording(int callId) {
        // Unlike most call controls, the recording methods are no-ops when no client is active.
        if (activeClient != null) {
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.startCallRecording();
            }
        }
    }

    /**
     * Stop call recording.
     *
     * @param callId call id
     */
    public void stopCallRecording(int callId) {
        if (activeClient != null) {
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.stopCallRecording();
            }
        }
    }

    /**
     * Pause call recording.
     *
     * @param callId call id
     */
    public void pauseCallRecording(int callId) {
        if (activeClient != null) {
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.pauseCallRecording();
            }
        }
    }

    /**
     * Resume call recording.
     *
     * @param callId call id
     */
    public void resumeCallRecording(int callId) {
        if (activeClient != null) {
            IVoIPCall voipCall = activeClient.getCall(callId);
            if (voipCall != null) {
                voipCall.resumeCallRecording();
            }
        }
    }

    /**
     * Force update network state.
     */
    public void forceUpdateNetworkState() {
        if (voipClient != null)
        {
            // Only the registered client is refreshed.
            voipClient.forceUpdateNetworkState();
        }
    }

    /**
     * Get Security Classification Allowed Levels.
     */
    public String[] getSecurityClassificationAllowedLevels() {
        // Read from whichever client is active, so a prior connect call is required.
        return activeClient.getSecurityClassificationAllowedLevels();
    }

    /**
     * Get Security Classification Level.
     */
    public String getSecurityClassificationLevel() {
        return activeClient.getSecurityClassificationLevel();
    }

    public void connectSipRegless() {
        // activeClient switches to the regless client even if it is null. Unlike connectSip, the
        // sign-in result is only logged.
        activeClient = regLessVoipClient;
        if (regLessVoipClient != null) {
            boolean result = regLessVoipClient.signIn();
            Log.d(TAG, "[reconnectSip] connectSipRegless " + result);
        }
    }

    public void disconnectSipRegless() {
        if (regLessVoipClient != null) {
            // Signing out leaves activeClient on the regless client.
            boolean result = regLessVoipClient.signOut();
            Log.d(TAG, "[reconnectSip] disconnectSipRegless " + result);
        }
    }

}
