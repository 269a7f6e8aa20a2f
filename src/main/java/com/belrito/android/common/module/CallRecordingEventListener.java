/*
 * Callbacks for when a call recording starts, stops or pauses.
 */
package com.belrito.android.common.module;

public interface CallRecordingEventListener {

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingPaused();
}
