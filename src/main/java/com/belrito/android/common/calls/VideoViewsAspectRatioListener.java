package com.belrito.android.common.calls;

/**
 * Receives the aspect ratio (width / height) of the local and the remote video as the engine reports it.
 */
public interface VideoViewsAspectRatioListener {

    void setLocalVideoViewAspectRatio(float aspectRatio);

    void setRemoteVideoViewAspectRatio(float aspectRatio);
}
