/*
 * Part of the stand-in for the VoIP SDK (com.belrito.voipclient, a native SIP stack and media engine that can't be
 * had here): a call of the stand-in SIP network (see VoIPClient). Its peer is the call at the other end when that
 * end is another stand-in client; without a peer the stand-in itself is the other end, and it answers, accepts
 * video and never holds. A conference keeps the calls of its other ends as legs. No media flows: the video ratios
 * are those of the virtual cameras (front 3:4, back 4:3) and the view holders are not drawn into.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A call, or a conference, of a {@link VoIPClient}. All state is guarded by {@link VoIPClient#LOCK}.
 */
final class VoIPCall implements IVoIPConferenceCall
{
    static final int RINGING = 0;
    static final int ACTIVE = 1;
    static final int ENDED = 2;
    private static final float FRONT_CAMERA_RATIO = 3f / 4f;
    private static final float BACK_CAMERA_RATIO = 4f / 3f;

    final int id;
    final VoIPClient client;
    final boolean outgoing;
    final boolean offeredVideo;
    final List<VoIPCall> legs = new ArrayList<>();
    SipUri remote;
    VoIPCall peer;
    int state = RINGING;
    boolean conference;
    private boolean video;
    private boolean videoMuted;
    private boolean held;
    private boolean heldByOtherSide;
    private boolean videoOfferedByOtherSide;
    private boolean frontCamera = true;
    private int rotation;
    private int recordingState;

    VoIPCall(final VoIPClient client, final SipUri remote, final boolean outgoing, final boolean offeredVideo)
    {
        this.id = VoIPClient.newCallId();
        this.client = client;
        this.remote = remote;
        this.outgoing = outgoing;
        this.offeredVideo = offeredVideo;
        this.videoMuted = client.startVideoMuted;
    }

    private <T> void post(final Class<T> type, final Consumer<T> event)
    {
        client.post(type, event);
    }

    /** @return the calls at the other ends: the legs of a conference, else the peer */
    private List<VoIPCall> others()
    {
        return conference ? new ArrayList<>(legs) : (peer == null ? Collections.emptyList() : Arrays.asList(peer));
    }

    /** @return the peer when it is a plain call (not a conference) */
    private VoIPCall plainPeer()
    {
        return peer != null && !peer.conference ? peer : null;
    }

    /** An outgoing call that no client takes is answered by the stand-in, with video if offered. */
    void answeredHere()
    {
        state = ACTIVE;
        video = offeredVideo;
        post(IVoIPDelegate.RingBackHandler.class, h -> h.onStopRingBack(client));
        post(IVoIPDelegate.CallStartedHandler.class, h -> h.onOutgoingCallAccepted(this));
        securityChanged();
        if (video)
        {
            videoUp();
        }
    }

    /** Video now runs on this call and on its peer: each side learns the ratios and sees the other's stream. */
    private void videoUp()
    {
        for (final VoIPCall side : plainPeer() == null ? Arrays.asList(this) : Arrays.asList(this, peer))
        {
            final VoIPCall other = side.plainPeer();
            final float remoteRatio = other == null ? FRONT_CAMERA_RATIO : other.localRatio();
            side.post(IVoIPDelegate.VideoRatioChangedHandler.class, h -> h.onVideoRatioChanged(side, true, side.localRatio()));
            side.post(IVoIPDelegate.VideoRatioChangedHandler.class, h -> h.onVideoRatioChanged(side, false, remoteRatio));
            if (other == null || !other.videoMuted)
            {
                side.post(IVoIPDelegate.IncomingVideoStreamHandler.class, h -> h.onIncomingVideoStreamStarted(side));
            }
        }
    }

    private float localRatio()
    {
        final float ratio = frontCamera ? FRONT_CAMERA_RATIO : BACK_CAMERA_RATIO;
        return Math.floorMod(rotation / 90, 2) == 0 ? ratio : 1 / ratio;
    }

    private void ratioChanged()
    {
        final float ratio = localRatio();
        post(IVoIPDelegate.VideoRatioChangedHandler.class, h -> h.onVideoRatioChanged(this, true, ratio));
        final VoIPCall other = plainPeer();
        if (other != null)
        {
            other.post(IVoIPDelegate.VideoRatioChangedHandler.class, h -> h.onVideoRatioChanged(other, false, ratio));
        }
    }

    /**
     * Ends the call here and at its other ends.
     *
     * @param reason      reason reported here
     * @param otherReason reason reported to a plain peer that is still being called (an established one gets 1)
     */
    void close(final int reason, final int otherReason)
    {
        if (state == ENDED)
        {
            return;
        }
        final boolean ringBack = outgoing && state == RINGING;
        state = ENDED;
        client.calls.remove(id);
        if (ringBack)
        {
            post(IVoIPDelegate.RingBackHandler.class, h -> h.onStopRingBack(client));
        }
        post(IVoIPDelegate.CallClosedHandler.class, h -> h.onCallClosed(this, reason));
        final List<VoIPCall> others = others();
        peer = null;
        legs.clear();
        for (final VoIPCall other : others)
        {
            if (other.conference)
            {
                other.legs.remove(this);
            }
            else if (other.peer == this)
            {
                other.peer = null;
                other.close(other.state == ACTIVE ? 1 : otherReason, 1);
            }
        }
    }

    /** A call of this conference's client, or the base call, joins the conference and ends as a call. */
    void join(final VoIPCall call)
    {
        final VoIPCall other = call.peer;
        call.peer = null;
        call.state = ENDED;
        client.calls.remove(call.id);
        if (other != null)
        {
            other.peer = this;
            legs.add(other);
            other.resumedByOtherSide();
        }
    }

    /** Calls the address into this conference: a signed-in client rings, any other address the stand-in takes. */
    void invite(final IUri participant)
    {
        final VoIPClient callee = VoIPClient.registered(participant.getUserName());
        if (callee != null && callee != client)
        {
            callee.ring(client.identity(), false, this);
        }
    }

    private void resumedByOtherSide()
    {
        if (heldByOtherSide)
        {
            heldByOtherSide = false;
            post(IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler.class, h -> h.onCallHasBeenResumedByTheOtherSide(this));
        }
    }

    /** This call now talks to the given peer (or to the stand-in as the given address) after a transfer. */
    private void reconnect(final VoIPCall newPeer, final SipUri address)
    {
        peer = newPeer;
        remote = newPeer != null ? newPeer.client.identity() : address;
        resumedByOtherSide();
        infoUpdated();
    }

    private void infoUpdated()
    {
        final SipUri who = remote;
        post(IVoIPDelegate.CallInfoUpdatedHandler.class,
                h -> h.onCallInfoUpdated(this, who.getUserName(), who.getDisplayName(), who.getDomain()));
    }

    /** Each end with security classification learns the call's level. */
    void securityChanged()
    {
        for (final VoIPCall side : plainPeer() == null ? Arrays.asList(this) : Arrays.asList(this, peer))
        {
            if (side.client.securityLevel != null)
            {
                side.post(IVoIPDelegate.InCallSecurityClassificationChangedHandler.class,
                        h -> h.onInCallSecurityClassificationChanged(side));
            }
        }
    }

    @Override
    public int getCallID()
    {
        return id;
    }

    @Override
    public void acceptCall(final int type)
    {
        synchronized (VoIPClient.LOCK)
        {
            if (state == RINGING && !outgoing)
            {
                state = ACTIVE;
                video = offeredVideo && type == 1;
                post(IVoIPDelegate.CallStartedHandler.class, h -> h.onIncomingCallAccepted(this));
                final VoIPCall caller = plainPeer();
                if (caller != null && caller.state == RINGING)
                {
                    caller.state = ACTIVE;
                    caller.video = video;
                    caller.remote = client.identity();
                    caller.post(IVoIPDelegate.RingBackHandler.class, h -> h.onStopRingBack(caller.client));
                    caller.post(IVoIPDelegate.CallStartedHandler.class, h -> h.onOutgoingCallAccepted(caller));
                }
                else if (caller != null)
                {
                    // the target of a transfer answered the transferred party
                    caller.remote = client.identity();
                    caller.infoUpdated();
                }
                securityChanged();
                if (video)
                {
                    videoUp();
                }
            }
            else if (state == ACTIVE && videoOfferedByOtherSide && plainPeer() != null)
            {
                videoOfferedByOtherSide = false;
                final VoIPCall offerer = peer;
                if (type == 1)
                {
                    video = true;
                    offerer.video = true;
                    post(IVoIPDelegate.UpgradedToVideoHandler.class, h -> h.onUpgradedToVideo(this));
                    offerer.post(IVoIPDelegate.UpgradedToVideoHandler.class, h -> h.onUpgradedToVideo(offerer));
                    videoUp();
                }
                else
                {
                    offerer.post(IVoIPDelegate.DowngradedToAudioHandler.class, h -> h.onDowngradedToAudio(offerer));
                }
            }
        }
    }

    @Override
    public void rejectCall()
    {
        synchronized (VoIPClient.LOCK)
        {
            close(0, 2);
        }
    }

    @Override
    public void endCall()
    {
        synchronized (VoIPClient.LOCK)
        {
            close(0, !outgoing && state == RINGING ? 2 : 1);
        }
    }

    @Override
    public void holdCall(final HoldResumeFinish listener)
    {
        synchronized (VoIPClient.LOCK)
        {
            final int result;
            if (state != ACTIVE)
            {
                result = 2;
            }
            else if (held)
            {
                result = 1;
            }
            else
            {
                held = true;
                result = 0;
                for (final VoIPCall other : others())
                {
                    if (!other.conference && !other.heldByOtherSide)
                    {
                        other.heldByOtherSide = true;
                        other.post(IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler.class,
                                h -> h.onCallHasBeenHeldByTheOtherSide(other));
                    }
                }
            }
            if (listener != null)
            {
                client.post(() -> listener.Complete(result));
            }
        }
    }

    @Override
    public void resumeCall(final HoldResumeFinish listener)
    {
        synchronized (VoIPClient.LOCK)
        {
            final int result;
            if (state != ACTIVE)
            {
                result = 2;
            }
            else if (!held)
            {
                result = 1;
            }
            else
            {
                held = false;
                result = 0;
                for (final VoIPCall other : others())
                {
                    if (!other.conference)
                    {
                        other.resumedByOtherSide();
                    }
                }
            }
            if (listener != null)
            {
                client.post(() -> listener.Complete(result));
            }
        }
    }

    /**
     * No media flows, and the engine reports no event for it.
     */
    @Override
    public void muteAudio()
    {
    }

    /**
     * No media flows, and the engine reports no event for it.
     */
    @Override
    public void unmuteAudio()
    {
    }

    /**
     * DTMF travels in the media, and no media flows; the engine reports no event for it.
     */
    @Override
    public void sendDtmfSymbol(final char symbol)
    {
    }

    @Override
    public void muteVideo()
    {
        setVideoMuted(true);
    }

    @Override
    public void unmuteVideo()
    {
        setVideoMuted(false);
    }

    private void setVideoMuted(final boolean muted)
    {
        synchronized (VoIPClient.LOCK)
        {
            if (videoMuted == muted)
            {
                return;
            }
            videoMuted = muted;
            final VoIPCall other = plainPeer();
            if (state == ACTIVE && video && other != null)
            {
                if (muted)
                {
                    other.post(IVoIPDelegate.IncomingVideoStreamHandler.class, h -> h.onIncomingVideoStreamStopped(other));
                }
                else
                {
                    other.post(IVoIPDelegate.IncomingVideoStreamHandler.class, h -> h.onIncomingVideoStreamStarted(other));
                }
            }
        }
    }

    @Override
    public void swapCamera()
    {
        synchronized (VoIPClient.LOCK)
        {
            frontCamera = !frontCamera;
            if (state == ACTIVE && video)
            {
                ratioChanged();
            }
        }
    }

    @Override
    public boolean rotateCamera(final int degrees)
    {
        synchronized (VoIPClient.LOCK)
        {
            if (state != ACTIVE || !video || degrees % 90 != 0)
            {
                return false;
            }
            final boolean turned = Math.floorMod((degrees - rotation) / 90, 2) == 1;
            rotation = degrees;
            if (turned)
            {
                ratioChanged();
            }
            return true;
        }
    }

    @Override
    public void downgradeCallToAudio()
    {
        synchronized (VoIPClient.LOCK)
        {
            if (state != ACTIVE || !video)
            {
                return;
            }
            video = false;
            final VoIPCall other = plainPeer();
            if (other == null || !other.videoMuted)
            {
                post(IVoIPDelegate.IncomingVideoStreamHandler.class, h -> h.onIncomingVideoStreamStopped(this));
            }
            if (other != null)
            {
                other.video = false;
                if (!videoMuted)
                {
                    other.post(IVoIPDelegate.IncomingVideoStreamHandler.class, h -> h.onIncomingVideoStreamStopped(other));
                }
                other.post(IVoIPDelegate.DowngradedToAudioHandler.class, h -> h.onDowngradedToAudio(other));
            }
        }
    }

    @Override
    public void upgradeCallToVideo()
    {
        synchronized (VoIPClient.LOCK)
        {
            if (state != ACTIVE || video || conference || (peer != null && peer.conference))
            {
                return;
            }
            final VoIPCall other = peer;
            if (other == null)
            {
                video = true;
                post(IVoIPDelegate.UpgradedToVideoHandler.class, h -> h.onUpgradedToVideo(this));
                videoUp();
            }
            else
            {
                other.videoOfferedByOtherSide = true;
                other.post(IVoIPDelegate.UpgradeToVideoRequestedHandler.class, h -> h.onUpgradeToVideoRequested(other));
            }
        }
    }

    @Override
    public void transferCallToUri(final IUri uri)
    {
        synchronized (VoIPClient.LOCK)
        {
            if (state != ACTIVE || conference || uri == null || (peer != null && peer.conference))
            {
                post(IVoIPDelegate.TransferHandler.class, h -> h.onVoipCallHasNotBeenTransferred(this));
                return;
            }
            final SipUri target = new SipUri(uri.getDisplayName(), uri.getUserName(), uri.getDomain());
            final VoIPClient callee = VoIPClient.registered(target.getUserName());
            final VoIPCall transferred = peer;
            peer = null;
            if (transferred != null && callee != null && callee != transferred.client)
            {
                transferred.peer = null;
                transferred.remote = target;
                transferred.resumedByOtherSide();
                callee.ring(transferred.client.identity(), transferred.video, transferred);
            }
            else if (transferred != null)
            {
                transferred.reconnect(null, target);
            }
            else if (callee != null && callee != client)
            {
                callee.ring(remote, false, null);
            }
            post(IVoIPDelegate.TransferHandler.class, h -> h.onVoipCallHasBeenTransferred(this));
            close(0, 1);
        }
    }

    @Override
    public void transferCallToCall(final IVoIPCall call)
    {
        synchronized (VoIPClient.LOCK)
        {
            final VoIPCall target = call instanceof VoIPCall ? (VoIPCall) call : null;
            if (target == null || target == this || !client.mergeable(this) || !client.mergeable(target)
                    || (peer != null && peer.conference) || (target.peer != null && target.peer.conference))
            {
                post(IVoIPDelegate.TransferHandler.class, h -> h.onVoipCallHasNotBeenTransferred(this));
                return;
            }
            final VoIPCall first = peer;
            final VoIPCall second = target.peer;
            peer = null;
            target.peer = null;
            if (first != null)
            {
                first.reconnect(second, target.remote);
            }
            if (second != null)
            {
                second.reconnect(first, remote);
            }
            post(IVoIPDelegate.TransferHandler.class, h -> h.onVoipCallHasBeenTransferred(this));
            close(0, 1);
            target.close(0, 1);
        }
    }

    /**
     * No media: the view holder is not drawn into; while video runs, it learns the ratio of the camera it would show.
     */
    @Override
    public void setLocalViewHolder(final RelativeLayout holder)
    {
        synchronized (VoIPClient.LOCK)
        {
            if (holder != null && state == ACTIVE && video)
            {
                final float ratio = localRatio();
                post(IVoIPDelegate.VideoRatioChangedHandler.class, h -> h.onVideoRatioChanged(this, true, ratio));
            }
        }
    }

    /**
     * No media: the view holder is not drawn into; while the other side's video comes in, it learns its ratio.
     */
    @Override
    public void setRemoteViewHolder(final RelativeLayout holder)
    {
        synchronized (VoIPClient.LOCK)
        {
            final VoIPCall other = plainPeer();
            if (holder != null && state == ACTIVE && video && (other == null || !other.videoMuted))
            {
                final float ratio = other == null ? FRONT_CAMERA_RATIO : other.localRatio();
                post(IVoIPDelegate.VideoRatioChangedHandler.class, h -> h.onVideoRatioChanged(this, false, ratio));
            }
        }
    }

    /**
     * No media: there is no remote view to click.
     */
    @Override
    public void setRemoteViewClickListener(final View.OnClickListener listener)
    {
    }

    /**
     * No media: there is no remote view to zoom.
     */
    @Override
    public void setRemoteViewZoomEnabled(final boolean enabled)
    {
    }

    @Override
    public void startCallRecording()
    {
        changeRecording(state == ACTIVE && recordingState != 3 && recordingState != 4, 3);
    }

    @Override
    public void stopCallRecording()
    {
        changeRecording(recordingState == 3 || recordingState == 4, 2);
    }

    @Override
    public void pauseCallRecording()
    {
        changeRecording(recordingState == 3, 4);
    }

    @Override
    public void resumeCallRecording()
    {
        changeRecording(recordingState == 4, 3);
    }

    private void changeRecording(final boolean allowed, final int newState)
    {
        synchronized (VoIPClient.LOCK)
        {
            if (allowed)
            {
                recordingState = newState;
                post(IVoIPDelegate.InCallRecordingStateChangedHandler.class, h -> h.onInCallRecordingStateChanged(this));
            }
        }
    }

    @Override
    public int getCallRecordingState()
    {
        synchronized (VoIPClient.LOCK)
        {
            return recordingState;
        }
    }

    @Override
    public IUri callUri()
    {
        synchronized (VoIPClient.LOCK)
        {
            return remote;
        }
    }

    @Override
    public boolean isStartedVideo()
    {
        synchronized (VoIPClient.LOCK)
        {
            return video;
        }
    }

    /**
     * @return the lower of the two ends' levels (by the order of this client's allowed levels, the lowest last)
     */
    @Override
    public String getSecurityLevel()
    {
        synchronized (VoIPClient.LOCK)
        {
            final String own = client.securityLevel;
            final VoIPCall other = plainPeer();
            if (other == null || other.client.securityLevel == null)
            {
                return own;
            }
            final List<String> levels = Arrays.asList(client.config.securityLevels);
            final int theirs = levels.indexOf(other.client.securityLevel);
            return theirs > levels.indexOf(own) ? other.client.securityLevel : own;
        }
    }

    @Override
    public void addParticipantToConferenceWithCalls(final IVoIPCall[] calls)
    {
        synchronized (VoIPClient.LOCK)
        {
            for (final IVoIPCall call : calls)
            {
                if (conference && state == ACTIVE && client.mergeable(call))
                {
                    final IUri participant = ((VoIPCall) call).remote;
                    join((VoIPCall) call);
                    post(IVoIPDelegate.ConferenceHandler.class, h -> h.onConferenceCallParticipantHasBeenAdded(this, participant));
                    post(IVoIPDelegate.CallClosedHandler.class, h -> h.onCallClosed(call, 0));
                }
                else
                {
                    final IUri participant = call instanceof VoIPCall ? ((VoIPCall) call).remote : new SipUri("", "", "");
                    post(IVoIPDelegate.ConferenceHandler.class,
                            h -> h.onConferenceCallParticipantHasFailedToBeAdded(this, participant));
                }
            }
        }
    }

    @Override
    public void addParticipantToConferenceWithUris(final IUri[] uris)
    {
        synchronized (VoIPClient.LOCK)
        {
            for (final IUri uri : uris)
            {
                if (conference && state == ACTIVE && uri != null)
                {
                    invite(uri);
                    post(IVoIPDelegate.ConferenceHandler.class, h -> h.onConferenceCallParticipantHasBeenAdded(this, uri));
                }
                else
                {
                    final IUri participant = uri != null ? uri : new SipUri("", "", "");
                    post(IVoIPDelegate.ConferenceHandler.class,
                            h -> h.onConferenceCallParticipantHasFailedToBeAdded(this, participant));
                }
            }
        }
    }
}
