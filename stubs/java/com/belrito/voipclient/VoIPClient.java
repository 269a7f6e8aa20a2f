/*
 * Part of the stand-in for the VoIP SDK (com.belrito.voipclient, a native SIP stack and media engine that can't be
 * had here): the client that VoIPFactory makes. All clients of one process form one stand-in SIP network:
 * a signed-in client registers the user of its configuration (unless it is registration-less), a call to an
 * address whose user is registered on another client arrives there as an incoming call, and a call to any other
 * address is answered by the stand-in itself. Events reach the client's delegate in the order a SIP engine
 * reports them. No media flows and no network is used.
 */
package com.belrito.voipclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A client of the stand-in SIP network.
 */
final class VoIPClient implements IVoIPClient
{
    /** Guards every client and call of the process. */
    static final Object LOCK = new Object();
    /** Signed-in clients by registered user, in lower case. */
    private static final Map<String, VoIPClient> REGISTERED = new HashMap<>();
    private static int nextCallId = 1;

    final Map<Integer, VoIPCall> calls = new LinkedHashMap<>();
    BSVoIPConfig config;
    String securityLevel;
    boolean startVideoMuted;
    private final VoIPDelegate delegate;
    private int state;
    private boolean regless;
    private boolean released;
    private boolean nextCallIsEcho;

    VoIPClient(final BSVoIPConfig config, final VoIPDelegate delegate)
    {
        this.config = config;
        this.delegate = delegate;
        securityLevel = config.securityLevels.length > 0 ? config.securityLevels[0] : null;
    }

    static int newCallId()
    {
        return nextCallId++;
    }

    /** @return the signed-in client that registered this user and can still take events, or null */
    static VoIPClient registered(final String user)
    {
        final VoIPClient client = user == null ? null : REGISTERED.get(user.toLowerCase(Locale.ROOT));
        return client != null && client.state == 2 && client.delegate.alive() ? client : null;
    }

    <T> void post(final Class<T> type, final Consumer<T> event)
    {
        if (!released)
        {
            delegate.post(type, event);
        }
    }

    void post(final Runnable event)
    {
        if (!released)
        {
            delegate.post(event);
        }
    }

    /** @return the address this client calls from */
    SipUri identity()
    {
        return new SipUri(config.displayName, config.user, config.domain);
    }

    /** A call from this address arrives here; the peer is the call at the other end, if any. */
    VoIPCall ring(final SipUri from, final boolean video, final VoIPCall peer)
    {
        final VoIPCall call = new VoIPCall(this, from, false, video);
        call.peer = peer;
        if (peer != null && peer.conference)
        {
            peer.legs.add(call);
        }
        else if (peer != null)
        {
            peer.peer = call;
        }
        calls.put(call.id, call);
        post(IVoIPDelegate.CallStartedHandler.class, h -> h.onCallStarted(call));
        post(IVoIPDelegate.IncomingCallHandler.class, h -> h.onIncomingCall(call, video));
        return call;
    }

    @Override
    public int getConnectionState()
    {
        synchronized (LOCK)
        {
            return state;
        }
    }

    @Override
    public boolean signIn()
    {
        synchronized (LOCK)
        {
            if (released)
            {
                return false;
            }
            if (state != 1 && state != 2)
            {
                setState(1);
                register();
                setState(2);
                final int mode = config.recordingMode;
                if (mode >= 0)
                {
                    post(IVoIPDelegate.CallRecordingModeChangedHandler.class, h -> h.onCallRecordingModeChanged(mode));
                }
                if (config.securityLevels.length > 0)
                {
                    post(IVoIPDelegate.SecurityClassificationUpdatedHandler.class,
                            IVoIPDelegate.SecurityClassificationUpdatedHandler::onSecurityClassificationUpdated);
                }
                else
                {
                    post(IVoIPDelegate.SecurityClassificationDisabledHandler.class,
                            IVoIPDelegate.SecurityClassificationDisabledHandler::onSecurityClassificationDisabled);
                }
            }
            return true;
        }
    }

    @Override
    public boolean signOut()
    {
        synchronized (LOCK)
        {
            if (state != 1 && state != 2)
            {
                return false;
            }
            setState(4);
            endCalls();
            setState(0);
            return true;
        }
    }

    @Override
    public void release()
    {
        synchronized (LOCK)
        {
            released = true;
            endCalls();
            state = 0;
        }
    }

    private void setState(final int newState)
    {
        state = newState;
        post(IVoIPDelegate.ConnectionStateChangedHandler.class, h -> h.onConnectionStateChanged(this, newState));
    }

    private void register()
    {
        if (!regless && config.user != null && !config.user.isEmpty())
        {
            REGISTERED.put(config.user.toLowerCase(Locale.ROOT), this);
        }
    }

    private void unregister()
    {
        REGISTERED.values().remove(this);
    }

    private void endCalls()
    {
        unregister();
        for (final VoIPCall call : new ArrayList<>(calls.values()))
        {
            call.close(0, 1);
        }
    }

    /**
     * The stand-in's network never changes, so there is nothing to refresh.
     */
    @Override
    public void forceUpdateNetworkState()
    {
    }

    @Override
    public void updateConfig(final BSVoIPConfig newConfig)
    {
        synchronized (LOCK)
        {
            final boolean wasRegistered = REGISTERED.containsValue(this);
            unregister();
            config = newConfig;
            securityLevel = newConfig.securityLevels.length > 0 ? newConfig.securityLevels[0] : null;
            if (wasRegistered)
            {
                register();
            }
        }
    }

    @Override
    public void setReglessInvites(final int mode)
    {
        synchronized (LOCK)
        {
            regless = true;
            unregister();
        }
    }

    /**
     * The stand-in's calls use no network, so any network will do.
     */
    @Override
    public void setCallsOnWiFiOnly(final boolean wifiOnly)
    {
    }

    /**
     * The stand-in answers the meeting's address itself and checks no token.
     */
    @Override
    public void setLMAuthToken(final String token)
    {
    }

    @Override
    public void setStartVideoCallMuted(final boolean muted)
    {
        synchronized (LOCK)
        {
            startVideoMuted = muted;
        }
    }

    @Override
    public void setNextCallIsEcho(final boolean echo)
    {
        synchronized (LOCK)
        {
            nextCallIsEcho = echo;
        }
    }

    @Override
    public String getFACNumber(final String serviceName)
    {
        synchronized (LOCK)
        {
            return config.featureAccessCode(serviceName);
        }
    }

    @Override
    public boolean handlePushNotification(final HashMap<String, String> data)
    {
        synchronized (LOCK)
        {
            return state == 2 && data != null && !data.isEmpty();
        }
    }

    @Override
    public IUri createUri(final String uri)
    {
        return SipUri.parse(uri);
    }

    @Override
    public IVoIPCall getCall(final int callId)
    {
        synchronized (LOCK)
        {
            return calls.get(callId);
        }
    }

    @Override
    public IVoIPCall startCallWithUri(final String uri, final int type)
    {
        synchronized (LOCK)
        {
            final SipUri target = SipUri.parse(uri);
            if (released || state != 2 || target == null)
            {
                return null;
            }
            final VoIPCall call = new VoIPCall(this, target, true, type == 1);
            calls.put(call.id, call);
            post(IVoIPDelegate.CallStartedHandler.class, h -> h.onCallStarted(call));
            post(IVoIPDelegate.RingBackHandler.class, h -> h.onStartRingBack(this));
            final VoIPClient callee = nextCallIsEcho ? null : registered(target.getUserName());
            nextCallIsEcho = false;
            if (callee != null && callee != this)
            {
                callee.ring(identity(), call.offeredVideo, call);
            }
            else
            {
                call.answeredHere();
            }
            return call;
        }
    }

    /**
     * No media: nothing is rendered.
     */
    @Override
    public void refreshRenderers()
    {
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithUris(final IVoIPCall base, final IUri[] participants,
                                                          final boolean useUvs)
    {
        synchronized (LOCK)
        {
            final boolean valid = participants != null && participants.length > 0
                    && !Arrays.asList(participants).contains(null);
            final VoIPCall conference = startConference(base, valid);
            if (conference.state == VoIPCall.ACTIVE)
            {
                for (final IUri participant : participants)
                {
                    conference.invite(participant);
                }
            }
            return conference;
        }
    }

    @Override
    public IVoIPConferenceCall startConferenceCallWithCalls(final IVoIPCall base, final IVoIPCall[] participants,
                                                           final boolean useUvs)
    {
        synchronized (LOCK)
        {
            boolean valid = participants != null && participants.length > 0;
            for (int i = 0; valid && i < participants.length; i++)
            {
                valid = participants[i] != base && mergeable(participants[i]);
            }
            final VoIPCall conference = startConference(base, valid);
            if (conference.state == VoIPCall.ACTIVE)
            {
                for (final IVoIPCall participant : participants)
                {
                    conference.join((VoIPCall) participant);
                    post(IVoIPDelegate.CallClosedHandler.class, h -> h.onCallClosed(participant, 0));
                }
            }
            return conference;
        }
    }

    /** @return true for an established call of this client that may join a conference */
    boolean mergeable(final IVoIPCall call)
    {
        return call instanceof VoIPCall && ((VoIPCall) call).client == this && ((VoIPCall) call).state == VoIPCall.ACTIVE
                && !((VoIPCall) call).conference;
    }

    /** The conference takes the base call's place (and its id's place in the call list). */
    private VoIPCall startConference(final IVoIPCall base, final boolean valid)
    {
        final boolean ok = valid && mergeable(base);
        final VoIPCall conference = new VoIPCall(this, ok ? ((VoIPCall) base).remote : identity(), true, false);
        conference.conference = true;
        if (!ok)
        {
            conference.state = VoIPCall.ENDED;
            post(IVoIPDelegate.ConferenceHandler.class, h -> h.onConferenceCallHasFailed(conference));
            return conference;
        }
        conference.state = VoIPCall.ACTIVE;
        conference.join((VoIPCall) base);
        calls.put(conference.id, conference);
        post(IVoIPDelegate.ConferenceHandler.class, h -> h.onConferenceCallHasBeenCreated(conference));
        return conference;
    }

    @Override
    public void changeSecurityClassificationLevel(final String level)
    {
        synchronized (LOCK)
        {
            if (!Arrays.asList(config.securityLevels).contains(level))
            {
                post(IVoIPDelegate.SecurityClassificationIndicationFailedHandler.class,
                        IVoIPDelegate.SecurityClassificationIndicationFailedHandler::onSecurityClassificationIndicationFailed);
                return;
            }
            securityLevel = level;
            post(IVoIPDelegate.SecurityClassificationUpdatedHandler.class,
                    IVoIPDelegate.SecurityClassificationUpdatedHandler::onSecurityClassificationUpdated);
            for (final VoIPCall call : calls.values())
            {
                if (call.state == VoIPCall.ACTIVE)
                {
                    call.securityChanged();
                }
            }
        }
    }

    @Override
    public String[] getSecurityClassificationAllowedLevels()
    {
        synchronized (LOCK)
        {
            return config.securityLevels.clone();
        }
    }

    @Override
    public String getSecurityClassificationLevel()
    {
        synchronized (LOCK)
        {
            return securityLevel;
        }
    }
}
