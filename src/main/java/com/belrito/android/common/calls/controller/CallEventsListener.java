/*
 * Declares the callbacks through which call events reach a calling screen. These cover status
 * transitions, call time text, video start, stop and upgrade dialogs, mute, hold and audio-source
 * controls, background calls and call quality. Each state arrives as its own method, so a new
 * status needs a new method here and in every implementer.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * Listener interface, updates calling Activity view interface
 *
 */
public interface CallEventsListener {

  void callEstablished(Call call, boolean state);

  void onCallStatusEndRequested();

  void onCallStatusHandover();

  void onCallStatusCallingOrRinging(boolean active, Call call);

  void onCallStatusHold(boolean holdToast);

  void onCallStatusIncall(boolean validate, boolean holdToast);

  void onCallStatusResume();

  void onCallStatusEarlyMedia(Call callData);

  void onTimeChanged(String time);

  void removeVideoLayout();

  void videoStarted();

  void onVideoStopped();

  void refreshCallFunctions();

  void updateAudioSourceUI();

  void updateDebugText(String sdpMessage);

  void rebuildBackgroundCalls(Call otherCall);

  void updateCallsUI(Call otherCall, boolean putOnHold);

  void removeVideoAcceptDialog();

  void updateMuteUIControls(boolean muteChecked);

  void updateVideoLayout(Call otherCall);

  void updateCallHoldAndVideoButtons(Call callData);

  void downgradedToAudio();

  void updateBackgroundView(Call otherCall, Call callData);

  void onLastCallTerminated(boolean isConference);

  void onVideoStarted();

  void onSpeakerPhoneSwitched(boolean on);

  void onVideoRemoved(Call callData);

  void dismissCallDialogs();

  void updateCallQuality(int callQuality, boolean isAudio);

  void createVideoAcceptDialog(Call currentCall, VideoUpgradeListener videoUpgradeListener);
}
