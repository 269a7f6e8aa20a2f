/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * client. Made by VoIPFactory.createVoIPClient; see VoIPClient for how the stand-in behaves.
 */
package com.belrito.voipclient;

import java.util.HashMap;

/**
 * One SIP client: signs in with the user of its {@link BSVoIPConfig} and places and receives calls, reporting
 * through its {@link IVoIPDelegate}.
 */
public interface IVoIPClient
{
    /**
     * @return 0 signed out, 1 signing in, 2 connected, 3 sign-in failed, 4 signing out
     */
    int getConnectionState();

    /** @return true if sign-in was started (or the client is already connected) */
    boolean signIn();

    /** @return true if the client was signed in */
    boolean signOut();

    /** Ends the client's calls and frees it; nothing is reported afterwards. */
    void release();

    void forceUpdateNetworkState();

    void updateConfig(BSVoIPConfig config);

    /** Makes this a registration-less client: it places calls but registers no user, so no call reaches it. */
    void setReglessInvites(int mode);

    void setCallsOnWiFiOnly(boolean wifiOnly);

    void setLMAuthToken(String token);

    void setStartVideoCallMuted(boolean muted);

    /** The next call is an echo test, answered by the engine itself. */
    void setNextCallIsEcho(boolean echo);

    /** @return the feature access code of the named service in the configuration, or null */
    String getFACNumber(String serviceName);

    /** @return true if the client took the push notification (it is connected and the data is not empty) */
    boolean handlePushNotification(HashMap<String, String> data);

    /** @return the address, or null if the text holds none */
    IUri createUri(String uri);

    /** @return the client's call with this id, or null */
    IVoIPCall getCall(int callId);

    /**
     * @param type 0 audio, 1 video
     * @return the new call, or null if the client is not connected or the address holds no user
     */
    IVoIPCall startCallWithUri(String uri, int type);

    void refreshRenderers();

    IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall base, IUri[] participants, boolean useUvs);

    IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall base, IVoIPCall[] participants, boolean useUvs);

    void changeSecurityClassificationLevel(String level);

    /** @return the levels of the configuration, lowest first (empty without classification) */
    String[] getSecurityClassificationAllowedLevels();

    /** @return the client's level, or null without classification */
    String getSecurityClassificationLevel();
}
