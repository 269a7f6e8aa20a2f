/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * call. No media flows; the video view holders are only kept.
 */
package com.belrito.voipclient;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * One call of an {@link IVoIPClient}. Every outcome is reported through the client's {@link IVoIPDelegate}.
 */
public interface IVoIPCall
{
    /**
     * Receives the outcome of {@link #holdCall} or {@link #resumeCall}, once.
     */
    interface HoldResumeFinish
    {
        /**
         * @param resultType 0 done, 1 nothing to do (the call was already held, or not held), 2 failed
         */
        void Complete(int resultType);
    }

    int getCallID();

    /**
     * Answers an incoming call, or answers the other side's video offer on an established call.
     *
     * @param type 0 audio (refuses offered video), 1 video
     */
    void acceptCall(int type);

    void rejectCall();

    void endCall();

    void holdCall(HoldResumeFinish listener);

    void resumeCall(HoldResumeFinish listener);

    void muteAudio();

    void unmuteAudio();

    void sendDtmfSymbol(char symbol);

    /** Stops sending video; the other side's incoming video stream stops. */
    void muteVideo();

    void unmuteVideo();

    /** Switches between the front and the back camera, which differ in frame ratio. */
    void swapCamera();

    /**
     * @param degrees 0, 90, 180 or 270
     * @return true if the camera of this video call was rotated
     */
    boolean rotateCamera(int degrees);

    void downgradeCallToAudio();

    /** Offers video to the other side. */
    void upgradeCallToVideo();

    /** Blind transfer: the other side is connected to the given address and this call ends. */
    void transferCallToUri(IUri uri);

    /** Attended transfer: the other sides of this call and of the given one are connected, and both calls end. */
    void transferCallToCall(IVoIPCall call);

    void setLocalViewHolder(RelativeLayout holder);

    void setRemoteViewHolder(RelativeLayout holder);

    void setRemoteViewClickListener(View.OnClickListener listener);

    void setRemoteViewZoomEnabled(boolean enabled);

    void startCallRecording();

    void stopCallRecording();

    void pauseCallRecording();

    void resumeCallRecording();

    /**
     * @return 0 never recorded, 2 stopped, 3 recording, 4 paused
     */
    int getCallRecordingState();

    /** @return the address of the other side */
    IUri callUri();

    /** @return true if the call runs with video */
    boolean isStartedVideo();

    /** @return the security classification level of the call, or null without classification */
    String getSecurityLevel();
}
