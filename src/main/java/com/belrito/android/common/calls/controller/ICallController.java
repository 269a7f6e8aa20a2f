package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.ISipConnectionManager;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.receiver.ScreenStateListener;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contract for the call controller: lifecycle and configuration, push token handling, lookup and
 * ending of calls by an int id, and the entry points for a chosen number. Listeners added through
 * it have matching remove methods.
 */
public interface ICallController {
	/**
	 * Used to configure all operations to shut down and destroy any remaining communications and protocol
	 * log files.
	 */
	void deinit();
	
	/**
	 * Updates the controller configuration.
	 * @param userName			User name of the configured account.
	 * @param sipEnabled		True if SIP is enabled.
	 * @param xsiEnabled		True if XSI is enabled.
	 * @param ucEnabled			True if UC is enabled.
	 * @param pushEnabled		True if push notifications are enabled.
	 */
	void updateConfiguration(String userName, boolean sipEnabled, boolean xsiEnabled, boolean ucEnabled,
			boolean pushEnabled);
	
	/**
	 * Will configure the CallController logging details.
	 * @param enabledConsole	True to enable console logging.
	 * @param enableLogging		True to enable writing generic debug logs to a log file.
	 * @param fileLevel			string representation of android.util.Log level for the log file.
	 * @param filesPath			Path to save all log files into.
	 */
	void setLoggingInfo(boolean enabledConsole, boolean enableLogging, String fileLevel, String filesPath);
	
	/**
	 * Will configure the call settings such as call park and call pull for the controller.
	 * @param authenticatedUserId	Identifier of the authenticated user.
	 * @param sipAudio				Use sip for audio.
	 * @param callParkEnabled		True to enable call park false otherwise.
	 * @param callPullEnabled		True to enable call pull false otherwise.
	 * @param videoEnabled			True to display video preview when a call is made.
	 * @param uvsAudioEnabled		True to enable UVS audio.
	 * @param uvsVideoEnabled		True to enable UVS video.
	 * @param audioEnabled			True to enable audio.
	 * @param infoLoader			Reference which an be used to retrieve any uncached contact information.
	 * @param xsiManager			Xsi communication manager.
	 * @param hostingClass			Class which will be used when a user will be notified of a new call.
	 */
	void configure(String authenticatedUserId, boolean sipAudio, boolean callParkEnabled, boolean callPullEnabled,
			boolean videoEnabled, boolean uvsAudioEnabled, boolean uvsVideoEnabled, boolean audioEnabled,
			ICallInfoLoader infoLoader, XsiRequestManager xsiManager, Class<?> hostingClass);
	
	/**
	 * Takes the same XsiRequestManager type that configure receives as xsiManager, so that manager
	 * can be supplied again without repeating the other configure arguments.
	 */
	void recreateXsiManagers(XsiRequestManager xsiMgr);
	
	/**
	 * Will force the Call Controller to send a new connect message to the defined push server containing
	 * the registered push token values.
	 */
	void refreshPushToken();
	
	/**
	 * Send a message to the push server to unregister the saved push token.
	 */
	void unregisterPushToken();
	
	/**
	 * Used to instruct the controller that it can take care of any resources since the client has entered the
	 * background.<br>
	 * In particular the controller will check if there are any managers that need to be cleared such as the xsi
	 * call manager.
	 * This method will only clear resources if no calls are currently in progress.
	 */
	void notifyApplicationOnBackground();
	
	/**
	 * Retrieve the number of unseen missed calls.
	 * @return number of unseen missed calls.
	 */
	int getNewMissedCallsCount();
	
	/**
	 * Retrieve the number of unseen voice messages.
	 * @return number of unseen voice messages.
	 */
	int getVMCount();
	
	/**
	 * Retrieve a reference to the device audio controller.
	 * @return reference to the device audio controller.
	 */
	IAudioController getAudioController();
	
	/**
	 * Retrieve a reference to the SIP Connection manager used by the controller.
	 * @return reference to the SIP Connection manager used by the controller.
	 */
	ISipConnectionManager getSipConnectionManager();
	
	/**
	 * Used to retrieve the current call.
	 * @return reference to the current call.
	 */
	Call getCurrentCall();
	
	/**
	 * Used to notify the controller of a phone number chosen from the various selectors
	 * @param context
	 * @param number
	 * @param preferredUserId
	 */
	void onNumberChosen(Activity context, String number, String preferredUserId);
	
	/**
	 * These variants take no preferredUserId, unlike onNumberChosen. The method name alone selects
	 * what is done with the chosen number.
	 */
	void onNumberChosenTransferDirect(Activity context, String number);
	
	void onNumberChosenConference(Activity context, String number);
	
	void onNumberChosenTransferTalkFirst(Activity context, String number);
	
	void onNumberChosenNewVoiceCall(Activity context, String number);
	
	void onNumberChosenNewVideoCall(Activity context, String number);
	
	/**
	 * Used to send DTMF letters through the current audio stream when in a call.
	 * @param letter the DTMF letter to be sent.
	 */
	public void sendDTMF(char letter);
	
	/**
	 * Used to determine if a specific call record is relevant to consider as th active call.
	 * @param identifier
	 * @return
	 */
	boolean isCurrentCall(int identifier);
	
	/**
	 * Uses the same int identifier type that isCurrentCall and endCall accept.
	 */
	Call getCall(int id);

	/**
	 * Declared to return an ArrayList, not a List.
	 */
	ArrayList<Call> getAllCalls();
	
	/**
	 * Provides a method of releasing a call from the call controller
	 * @param id	Identification for the call to be removed from the controller.
	 */
	void endCall(int id);

	boolean isCurrentlyCalling();
	
	boolean hasBackgroundCalls();
	
	boolean hasBackgroundXsiCalls();
	
	boolean hasUCConfiguration();
	
	/**
	 * Each listener set here has a matching remove method below.
	 */
	void setCommunicationEventsListener(CommunicationEventsListener listener);
	
	void removeCommunicationEventsListener(CommunicationEventsListener listener);
	
	void setColorProvider(ColorProvider colorProvider);
	
	/**
	 * Each screen listener added here has a matching remove method below.
	 */
	void addScreenstateListener(ScreenStateListener screenListener);
	
	void removeScreenstateListener(ScreenStateListener screenListener);	
	
	CallNotificationManager getAppNotificationManager();
	
	boolean isScreenOff();
	
	boolean isVideoEnabled();
	
	boolean isUvsAudioEnabled();
	
	boolean isUvsVideoEnabled();
	
	boolean isCallParkEnabled();
	
	boolean isCallPullEnabled();
	
	boolean isSipActive();

	boolean isTestCall(String number);
	
	/**
	 * Can fail with XsiException. getCachedCallSettingsData declares no checked exception, so
	 * callers that cannot handle the exception use that instead.
	 */
	CallSettingsData getCallSettingsData() throws XsiException;
	
	CallSettingsData getCachedCallSettingsData();
	
	/**
	 * Receives the push payload as string key/value pairs and reports the outcome as a boolean.
	 */
	boolean onNewPushNotification(HashMap<String, String> data);
	
	ICallRequestMode getChooserMode();
	
	boolean isSipConnected();
	
	boolean isAudioEnabled();
	
	boolean isNativeCallInProgress();
	
	boolean isTablet();
}
