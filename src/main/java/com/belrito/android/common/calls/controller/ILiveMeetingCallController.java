/*
 * Declares what a live meeting call controller offers: setup and teardown, starting a VoIP call
 * from a configuration XML, SIP URI and token with video optionally muted at the start, in-call
 * controls over the current call, audio routing between handset, speaker and Bluetooth, and
 * listeners for native telephony and call events.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.module.ICallInfoLoader;

public interface ILiveMeetingCallController {

	/*
	 * Register
	 */
	void deinit();
	
	void setRejectOnNativeCallAnswered();
	
	void setLoggingInfo(boolean enabledConsole, boolean enableLogging,
			String fileLevel, String filesPath);
	
	void configureLiveMeeting(ICallInfoLoader contactNameLoader, Class<?> cls, String appName);

	/**
	 * videoMuted sets whether the call's video starts muted.
	 */
	void startVoIPCall(String configXml, String sipUri, String token,
			boolean videoMuted);
	
	Call getCurrentCall();

	/*
	 * In Call Controller
	 */

	// In-Call Controls
	void executeMute();

	void muteVideo(boolean mute);

	void endCall();

	void swapCamera();

	// Visual Call Control Media Listener
	void setMediaListener(VideoViewsAspectRatioListener listener);

	// Audio Routing
	boolean isBluetoothDeviceAvailable();

	boolean isAudioThroughBluetooth();

	/**
	 * Each of these three methods selects one audio output; the boolean queries nearby report
	 * whether Bluetooth is available and which route is in use.
	 */
	void audioThroughBluetooth();

	void audioThroughHandset();

	void audioThroughSpeaker();

	boolean getSpeakerOn();
	
	boolean isWaitingForAudioRouteChange();
	
	void addNativeCallListener(TelephonyStateListener telephoneStateListener);
	
	void setCallEventsListener(CallEventsListener eventsListener);
	
	void removeCallEventsListener(CallEventsListener eventsListener);
	
	void disconnectSip();
	
	boolean hasNetworkConnectivity();
	
	boolean isNativeCallInProgress();
	
	boolean isTablet();
}
