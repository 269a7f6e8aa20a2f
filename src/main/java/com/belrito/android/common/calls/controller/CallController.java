/*
 * Is the process-wide hub of the calling library, created once by init and reached through
 * getInstance(). The SIP call manager, audio controller and notification manager exist only after
 * configure or configureLiveMeeting, and many methods call them without a null check. Host
 * commands go through ICallController and ILiveMeetingCallController to the SIP call manager and
 * VoIP manager. The SIP call manager reports back through the SipEventsListener methods, which
 * drive tones, the ringtone, audio routing, the call clock and notifications. Those methods fan
 * out to the single CallEventsListener and to every ActiveCallsUpdateListener. Number choosing is
 * two-step: a request method stores the mode and asks the host, and onNumberChosen consumes that
 * mode once.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.widget.ImageView;

import com.belrito.android.common.activity.CallItem;
import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.common.push.CallPNRegistrationManager;
import com.belrito.android.common.push.CallPushNotificationsManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.receiver.ScreenStateListener;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The centre of the calling library: holds the VoIP manager, the SIP call manager, audio routing,
 * tones and notifications, takes the host's commands through ICallController and
 * ILiveMeetingCallController, and passes the SIP call manager's events on to the UI listeners.
 */
public class CallController implements ICallController, ILiveMeetingCallController, SipEventsListener,
        IAudioController.SpeakerphoneListener, BluetoothEventsListener {

  private static final String TAG = Log.getTagClient(CallController.class);

  /** Number chooser modes set by the request methods; onNumberChosen acts on the last one. */
  private static final int CHOOSER_NEW_CALL = 0;
  /**
   * The mode value itself goes to callbacks.requestNumber, so the host sees 0 for a new call, 1
   * for a conference and 2 for a transfer.
   */
  private static final int CHOOSER_CONFERENCE = 1;
  private static final int CHOOSER_TRANSFER = 2;

  /** UI states returned by getCallState: 2 in call, 3 on hold, 4 calling or ringing. */
  private static final int UI_STATE_NO_CALL = 0;
  private static final int UI_STATE_IN_CALL = 2;
  private static final int UI_STATE_ON_HOLD = 3;
  private static final int UI_STATE_CALLING = 4;

  /** Set first in the constructor: SDK and looper threads reach the controller through it. */
  private static volatile CallController instance;

  /**
   * Keeping the application context avoids holding on to an activity passed to init for the life
   * of the process.
   */
  private final Context ctx;
  /**
   * init compares this reference to decide whether an existing controller can be reused.
   */
  private final ICallCallbacks callbacks;
  private final AudioManager audioManager;
  private final PhoneCallStateHandler phoneCallStateHandler;
  private final VoIPManager voipManager;
  private final SecurityClassificationManager securityClassificationManager;
  private final CallPushNotificationsManager pushNotificationsManager;
  private final CallTonePlayer tonePlayer;
  private final SipConnectionManager sipConnectionManager;
  /**
   * Its hostingClass is filled in by createCallManagers and stays null until configure or
   * configureLiveMeeting runs.
   */
  private final CallIntentHelper callIntentHelper = new CallIntentHelper();

  /**
   * These four are null until configure or configureLiveMeeting, and each of those calls makes
   * them again.
   */
  private SipCallManager sipCallManager;
  private AudioController audioController;
  private CallNotificationManager notificationManager;
  private XsiCallManager xsiCallManager;
  private XsiManager xsiManager;
  private XsiRequestManager xsiRequestManager;
  private UCConfiguration ucConfiguration = new UCConfiguration();
  private ColorProvider colorProvider;

  /**
   * Only one events listener is held. Setting another replaces it.
   */
  private CallEventsListener callEventsListener;
  private CommunicationEventsListener communicationEventsListener;
  /**
   * Copy-on-write sets let a listener add or remove itself while a notification loop runs over the
   * set, without a ConcurrentModificationException.
   */
  private final Set<ActiveCallsUpdateListener> activeCallsUpdateListeners = new CopyOnWriteArraySet<>();
  private final Set<ScreenStateListener> screenStateListeners = new CopyOnWriteArraySet<>();

  private String userName;
  private String applicationName;
  private boolean sipEnabled = true;
  private boolean xsiEnabled;
  private boolean ucEnabled;
  private boolean pushEnabled;
  private boolean sipAudio = true;
  private boolean callParkEnabled;
  private boolean callPullEnabled;
  private boolean videoEnabled;
  private boolean uvsAudioEnabled;
  private boolean uvsVideoEnabled;
  private boolean audioEnabled = true;
  private boolean rejectOnNativeCallAnswered;
  private boolean reglessConnected;
  private boolean initCompleted;
  private boolean inHandover;
  private boolean addingVideo;
  private boolean hasCallSecurity;
  private boolean proximityEnabled;
  /**
   * onNumberChosen resets this to CHOOSER_NEW_CALL, so a number chosen without a fresh request
   * starts a new call.
   */
  private int chooserMode = CHOOSER_NEW_CALL;
  /** The chooser was asked for by the XSI call screen: the number goes to the XSI call manager. */
  private boolean chooserXsi;
  /**
   * Changed and read only in synchronized methods.
   */
  private int newMissedCalls;
  private int vmCount;

  /**
   * Non-null exactly while the clock ticks. startCallClock returns early while it is set.
   */
  private Timer callClock;
  private PowerManager.WakeLock proximityWakeLock;
  private MediaPlayer ringtone;
  /**
   * Guards startRingtone against a second start and makes stopIncomingAlert release the ringtone
   * and notify Bluetooth only once.
   */
  private boolean ringing;

  private CallController(Context context, ICallCallbacks callCallbacks) {
    // init depends on this assignment: it discards the result of new and reads instance right
    // after.
    instance = this;
    // Falls back to the given context when it has no application context.
    this.ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.callbacks = callCallbacks;
    // FIPS mode is switched in the VoIP factory before any manager is made, and CallingModule
    // records whether it took.
    CallingModule.setFipsLoaded(VoIPFactory.enableFIPS(callCallbacks.isFipsEnabled()));
    audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    phoneCallStateHandler = new PhoneCallStateHandler(ctx);
    voipManager = new VoIPManager();
    securityClassificationManager = new SecurityClassificationManager();
    pushNotificationsManager = new CallPushNotificationsManager();
    tonePlayer = new CallTonePlayer(ctx);
    sipConnectionManager = new SipConnectionManager(ctx, voipManager);
  }

  /**
   * Creates the controller, or returns the one already made: there is one per process.
   */
  public static synchronized CallController init(Context context, ICallCallbacks callCallbacks) {
    // A call with a different ICallCallbacks builds a new controller and replaces instance. The
    // old controller's calls, listeners and managers are not carried over.
    if (instance == null || instance.callbacks != callCallbacks) {
      new CallController(context, callCallbacks);
      // initCompleted becomes true only after the constructor has returned, and the push manager
      // is told after that.
      instance.initCompleted = true;
      instance.pushNotificationsManager.onCallControllerInitCompleted();
    }
    return instance;
  }

  public static CallController getInstance() {
    return instance;
  }

  // ****************************************************************************************************************
  // Configuration and lifecycle
  // ****************************************************************************************************************

  /**
   * The SIP call manager, audio controller and notification manager need the loader and the
   * hosting class, which arrive only here or in configure.
   */
  private void createCallManagers(ICallInfoLoader infoLoader, Class<?> hostingClass) {
    if (sipCallManager != null) {
      // Detaches this controller from the manager being replaced, so that manager no longer
      // delivers events here.
      sipCallManager.removeUIListener(this);
    }
    sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, infoLoader);
    sipCallManager.setUIListener(this);
    // Applies a reject-on-native-answer request made before the managers existed.
    if (rejectOnNativeCallAnswered) {
      sipCallManager.setRejectOnNativeCallAnswered();
    }
    // The audio controller and notification manager are rebuilt with each new SIP call manager, so
    // they never refer to a discarded one.
    audioController = new AudioController(ctx, sipCallManager, audioManager, this);
    notificationManager = new CallNotificationManager(ctx, this, hostingClass);
    callIntentHelper.hostingClass = hostingClass;
  }

  @Override
  public void configureLiveMeeting(ICallInfoLoader contactNameLoader, Class<?> cls, String appName) {
    // The third argument is the application name the app passes (used as the user agent).
    this.applicationName = appName;
    // A meeting setup always turns video on, whatever configure set earlier.
    this.videoEnabled = true;
    createCallManagers(contactNameLoader, cls);
  }

  @Override
  public void configure(String authenticatedUserId, boolean sipAudio, boolean callParkEnabled,
                        boolean callPullEnabled, boolean videoEnabled, boolean uvsAudioEnabled,
                        boolean uvsVideoEnabled, boolean audioEnabled, ICallInfoLoader infoLoader,
                        XsiRequestManager xsiManager, Class<?> hostingClass) {
    this.userName = authenticatedUserId;
    this.sipAudio = sipAudio;
    this.callParkEnabled = callParkEnabled;
    this.callPullEnabled = callPullEnabled;
    this.videoEnabled = videoEnabled;
    this.uvsAudioEnabled = uvsAudioEnabled;
    this.uvsVideoEnabled = uvsVideoEnabled;
    this.audioEnabled = audioEnabled;
    // The XSI managers are replaced before the call managers are rebuilt.
    recreateXsiManagers(xsiManager);
    createCallManagers(infoLoader, hostingClass);
  }

  @Override
  public void updateConfiguration(String userName, boolean sipEnabled, boolean xsiEnabled, boolean ucEnabled,
                                  boolean pushEnabled) {
    this.userName = userName;
    this.sipEnabled = sipEnabled;
    this.xsiEnabled = xsiEnabled;
    this.ucEnabled = ucEnabled;
    this.pushEnabled = pushEnabled;
  }

  @Override
  public void recreateXsiManagers(XsiRequestManager xsiMgr) {
    this.xsiRequestManager = xsiMgr;
    xsiCallManager = new XsiCallManager(xsiMgr);
    // Dropping the cached xsicore manager makes getXsiManager build a new one from the current
    // settings.
    clearXsiManager();
  }

  @Override
  public void setLoggingInfo(boolean enabledConsole, boolean enableLogging, String fileLevel, String filesPath) {
    // The app passes the logs directory and its version here; Log keeps its own directory.
    if (enabledConsole) {
      Log.enableLogging();
    } else {
      Log.disableLogging();
    }
    if (enableLogging) {
      Log.enableWriteToFile();
    } else {
      Log.disableWriteToFile();
    }
  }

  /**
   * Ends every call and unloads the VoIP clients; the managers stay, so startVoIPCall or configure
   * can start again. The calls leave the SIP call manager before the SDK ends them, so their end,
   * however soon the SDK reports it, is not taken for a dropped call.
   */
  @Override
  public void deinit() {
    Log.d(TAG, "deinit");
    if (sipCallManager != null) {
      // Iterates a copy, since endCall changes the manager's calls while the loop runs.
      for (Call call : new ArrayList<>(sipCallManager.getAllCalls())) {
        sipCallManager.endCall(call.getId());
        voipManager.hangupCall(call.getId());
      }
    }
    stopCallClock();
    tonePlayer.stopTone(CallTonePlayer.NO_TONE);
    if (audioController != null) {
      audioController.release(null, this);
    }
    if (notificationManager != null) {
      notificationManager.cancelCallingNotification();
    }
    // The flags are reset after unloading, so a later startVoIPCall, handover or video request
    // starts from a clean state.
    voipManager.unload();
    reglessConnected = false;
    inHandover = false;
    addingVideo = false;
  }

  @Override
  public void notifyApplicationOnBackground() {
    // During a call the XSI call manager is kept with what it learned. Otherwise it is replaced
    // when the app goes to the background.
    if (!isCurrentlyCalling() && xsiCallManager != null) {
      // made again from the same XSI manager, without the calls it learned
      xsiCallManager = new XsiCallManager(xsiRequestManager);
      clearXsiManager();
    }
  }

  public boolean isInitCompleted() {
    return initCompleted;
  }

  public Context getContext() {
    return ctx;
  }

  // ****************************************************************************************************************
  // Meeting call
  // ****************************************************************************************************************

  /**
   * The meeting app passes the VoIP configuration XML, the meeting's SIP URI, its auth token and
   * whether the video starts muted.
   */
  @Override
  public void startVoIPCall(String configXml, String sipUri, String token, boolean videoMuted) {
    Log.d(TAG, "startVoIPCall " + sipUri);
    // A failed VoIP init is reported as the last call ending without rejection, and nothing is
    // dialled.
    if (!voipManager.init(configXml, applicationName, null)) {
      onCallEstablishFailed();
      return;
    }
    // The token is set before the registration-less connection starts, and the initial video mute
    // is set before the call is placed.
    voipManager.setLMAuthToken(token);
    voipManager.connectSipRegless();
    // This flag tells disconnectSip and isSipConnected to use the registration-less variants.
    reglessConnected = true;
    voipManager.setInitialMuteVideo(videoMuted);
    // The meeting call is placed as video, not as a FAC or test call, with no waiting DTMFs. The
    // URI also serves as the original dialled number.
    sipCallManager.onOutgoingCall(true, sipUri, false, null, false, sipUri);
  }

  private void onCallEstablishFailed() {
    if (callEventsListener != null) {
      callEventsListener.onLastCallTerminated(false);
    }
  }

  @Override
  public void disconnectSip() {
    // Disconnects through whichever connection kind startVoIPCall recorded.
    if (reglessConnected) {
      voipManager.disconnectSipRegless();
    } else {
      voipManager.disconnectSip();
    }
  }

  @Override
  public void setRejectOnNativeCallAnswered() {
    rejectOnNativeCallAnswered = true;
    // Before configure the flag is only stored. createCallManagers applies it to each new SIP call
    // manager.
    if (sipCallManager != null) {
      sipCallManager.setRejectOnNativeCallAnswered();
    }
  }

  @Override
  public void addNativeCallListener(TelephonyStateListener telephoneStateListener) {
    phoneCallStateHandler.addListener(telephoneStateListener);
  }

  @Override
  public boolean isNativeCallInProgress() {
    return phoneCallStateHandler.isNativeCallInProgress();
  }

  @Override
  public boolean hasNetworkConnectivity() {
    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when there is no connectivity service or no active network, which counts as offline.
    NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

  @Override
  public void setMediaListener(VideoViewsAspectRatioListener listener) {
    // Needs configure or configureLiveMeeting to have run first, because sipCallManager is used
    // without a check.
    sipCallManager.setWebRtcMediaListener(listener);
  }

  @Override
  public void setCallEventsListener(CallEventsListener eventsListener) {
    this.callEventsListener = eventsListener;
  }

  @Override
  public void removeCallEventsListener(CallEventsListener eventsListener) {
    // Clears the listener only when it is the one held, so a closing screen cannot remove a newer
    // screen's listener.
    if (callEventsListener == eventsListener) {
      callEventsListener = null;
    }
  }

  // ****************************************************************************************************************
  // Calls
  // ****************************************************************************************************************

  public SipCallManager getSipCallManager() {
    return sipCallManager;
  }

  public VoIPManager getVoipManager() {
    return voipManager;
  }

  @Override
  public Call getCurrentCall() {
    return sipCallManager != null ? sipCallManager.getCurrentCall() : null;
  }

  @Override
  public Call getCall(int id) {
    return sipCallManager != null ? sipCallManager.getCall(id) : null;
  }

  @Override
  public ArrayList<Call> getAllCalls() {
    // Before configure an empty new list is returned instead of null.
    return sipCallManager != null ? sipCallManager.getAllCalls() : new ArrayList<Call>();
  }

  public Call getBackgroundCall() {
    ArrayList<Call> background = sipCallManager != null ? sipCallManager.getBackgroundCalls() : null;
    // Takes the first background call the manager lists, or null when there is none.
    return background == null || background.isEmpty() ? null : background.get(0);
  }

  public Call getConfCall() {
    return sipCallManager != null ? sipCallManager.getConfCall() : null;
  }

  public ArrayList<CallItem> getCurrentCalls() {
    ArrayList<CallItem> items = new ArrayList<>();
    for (Call call : getAllCalls()) {
      // A call in handover still counts as answered for the item.
      CallItem item = new CallItem(call.getId(), call.isAcceptedOrHandover());
      item.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber());
      items.add(item);
    }
    return items;
  }

  @Override
  public boolean isCurrentCall(int identifier) {
    Call current = getCurrentCall();
    return current != null && current.getId() == identifier;
  }

  @Override
  public boolean isCurrentlyCalling() {
    return sipCallManager != null && sipCallManager.isCurrentlyCalling();
  }

  @Override
  public boolean hasBackgroundCalls() {
    return sipCallManager != null && sipCallManager.hasBackgroundCalls();
  }

  @Override
  public boolean hasBackgroundXsiCalls() {
    return xsiCallManager != null && xsiCallManager.hasCall();
  }

  public boolean hasTransferTalkFirstCalls() {
    return sipCallManager != null && sipCallManager.hasTransferTalkFirstCalls();
  }

  /**
   * The screen's state: 4 while the current call is calling, ringing or waiting, 3 when it is on
   * hold, 2 when it is up, 0 without a call.
   */
  public int getCallState() {
    // For example, a ringing call, or one in handover (isAccepted is false for both), gives 4, and
    // an answered call held locally gives 3. A remote hold does not change the value.
    Call current = getCurrentCall();
    if (current == null) {
      return UI_STATE_NO_CALL;
    } else if (!current.isAccepted()) {
      return UI_STATE_CALLING;
    } else if (current.isOnHold()) {
      return UI_STATE_ON_HOLD;
    }
    return UI_STATE_IN_CALL;
  }

  /**
   * The call screen asks for the call it shows; a ringing call is answered from the incoming call
   * screen instead.
   */
  public void startCall(int callId) {
    Call call = getCall(callId);
    // Nothing happens for an unknown id, for the call already current, or for a call not yet
    // answered.
    if (call != null && !isCurrentCall(callId) && call.isAccepted()) {
      swapCalls(call);
    }
  }

  @Override
  public void endCall() {
    // The listener hears of the end request before anything is hung up.
    if (callEventsListener != null) {
      callEventsListener.onCallStatusEndRequested();
    }
    Call current = getCurrentCall();
    // A ringing or waiting call is rejected rather than hung up, so the alert stops and the
    // incoming-call listeners are told.
    if (current != null && isUnansweredIncoming(current)) {
      rejectIncomingCall(current);
    } else if (sipCallManager != null) {
      sipCallManager.hangupCall();
    }
  }

  @Override
  public void endCall(int id) {
    Call call = getCall(id);
    if (call != null && isUnansweredIncoming(call)) {
      rejectIncomingCall(call);
    } else if (sipCallManager != null) {
      sipCallManager.hangupCall(id);
    }
  }

  /**
   * Incoming calls not yet answered: ringing with no other call, or waiting beside one.
   */
  private static boolean isUnansweredIncoming(Call call) {
    return call.getState() == Call.STATE_RINGING || call.getState() == Call.STATE_WAITING;
  }

  private void rejectIncomingCall(Call call) {
    // The alert is stopped and the listeners are told first. Then the SDK rejects the call, and
    // the shared end handling runs as if the SDK had reported a rejected end.
    notifyIncomingCallTerminated(call.getState());
    sipCallManager.rejectCall(call.getId());
    onCallTerminated(true, call);
  }

  private void notifyIncomingCallTerminated(int state) {
    stopIncomingAlert();
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      // A waiting call and a ringing call have separate listener events.
      if (state == Call.STATE_WAITING) {
        listener.onWaitingCallTerminated();
      } else {
        listener.onIncomingCallTerminated();
      }
    }
  }

  public void acceptWaitingCall(boolean isVideo, int callId) {
    Call call = getCall(callId);
    if (call == null) {
      return;
    }
    // Video is used only when both the caller asks and video is enabled. For example, isVideo true
    // with videoEnabled false answers with audio.
    boolean video = isVideo && videoEnabled;
    stopIncomingAlert();
    // With no current call, or when the call is already current, it is accepted directly.
    // Otherwise it is accepted as a waiting call beside the current one.
    if (getCurrentCall() == null || getCurrentCall().getId() == callId) {
      if (video) {
        sipCallManager.acceptIncomingVideoCall(callId);
      } else {
        sipCallManager.acceptIncomingAudioCall(callId);
      }
    } else {
      sipCallManager.acceptWaitingCall(video, callId);
    }
  }

  /**
   * Declines the ringing or waiting call.
   */
  public void declineIncomingCall() {
    // Rejects only the first ringing or waiting call, in the manager's order.
    for (Call call : getAllCalls()) {
      if (isUnansweredIncoming(call)) {
        rejectIncomingCall(call);
        return;
      }
    }
  }

  @Override
  public void executeMute() {
    Call current = getCurrentCall();
    if (current == null) {
      return;
    }
    // Toggles mute on the current call, then reads isMuted() again so the UI shows the state after
    // the toggle.
    if (current.isMuted()) {
      sipCallManager.unmuteCall();
    } else {
      sipCallManager.muteCall();
    }
    if (callEventsListener != null) {
      callEventsListener.updateMuteUIControls(current.isMuted());
    }
  }

  @Override
  public void muteVideo(boolean mute) {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.muteVideo(current.getId(), mute);
    }
  }

  @Override
  public void swapCamera() {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.swapCamera(current.getId());
    }
  }

  public void toggleHold() {
    if (sipCallManager != null) {
      sipCallManager.toggleHold();
    }
  }

  public void swapCalls(Call call) {
    // Null and the current call are ignored, so swapping to the current call does nothing.
    if (call != null && !isCurrentCall(call.getId())) {
      sipCallManager.swapCall(call);
    }
  }

  public void swapCalls() {
    // Swaps to the first background call, and does nothing without one.
    swapCalls(getBackgroundCall());
  }

  public void addVideo() {
    // Stays true until onVideoInviteAnswered or the end of the last call. Meanwhile canAddVideo
    // returns false.
    addingVideo = true;
    sipCallManager.addVideo();
  }

  public void executeRemoveVideo() {
    sipCallManager.removeVideo();
    // The UI is updated only while a current call remains.
    if (callEventsListener != null && getCurrentCall() != null) {
      callEventsListener.onVideoRemoved(getCurrentCall());
      callEventsListener.refreshCallFunctions();
    }
  }

  public void acceptVideoUpgrade() {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.acceptVideoInvite(current.getId());
    }
  }

  public boolean isAddingVideo() {
    return addingVideo;
  }

  public boolean canAddVideo() {
    Call current = getCurrentCall();
    // For example, an answered audio call with video enabled and no upgrade pending gives true. A
    // video call, a ringing call or a pending upgrade gives false.
    return videoEnabled && current != null && current.isAccepted() && !current.isVideo() && !addingVideo;
  }

  public boolean isInHandover() {
    return inHandover;
  }

  @Override
  public void sendDTMF(char letter) {
    if (sipCallManager != null) {
      sipCallManager.sendDTMF(letter);
    }
  }

  @Override
  public boolean isTestCall(String number) {
    // Needs the SIP call manager, so before configure no number counts as a test call.
    return ucConfiguration != null && sipCallManager != null && sipCallManager.isTestCall(number);
  }

  // ****************************************************************************************************************
  // Number chooser: new call, conference and transfer
  // ****************************************************************************************************************

  @Override
  public ICallRequestMode getChooserMode() {
    // Copying the mode into a local keeps the returned object describing this moment after
    // onNumberChosen resets chooserMode.
    final int mode = chooserMode;
    return new ICallRequestMode() {
      @Override
      public String toString() {
        return mode == CHOOSER_CONFERENCE ? "conference" : mode == CHOOSER_TRANSFER ? "transfer" : "new call";
      }
    };
  }

  public void requestNewSipCall() {
    requestNumber(CHOOSER_NEW_CALL, false);
  }

  public void requestSipConference(int callId) {
    requestNumber(CHOOSER_CONFERENCE, false);
  }

  public void requestSipTransfer(int callId) {
    requestNumber(CHOOSER_TRANSFER, false);
  }

  private void requestNumber(int mode, boolean xsi) {
    // Both values are stored before the host is asked, because onNumberChosen reads them when the
    // number comes back.
    chooserMode = mode;
    chooserXsi = xsi;
    callbacks.requestNumber(mode);
  }

  @Override
  public void onNumberChosen(Activity context, String number, String preferredUserId) {
    // Mode and XSI flag are read and reset before dispatch, so each request is consumed by exactly
    // one chosen number.
    int mode = chooserMode;
    boolean xsi = chooserXsi;
    chooserMode = CHOOSER_NEW_CALL;
    chooserXsi = false;
    // XSI requests go to the XSI call manager whatever the SIP state.
    if (xsi && mode == CHOOSER_CONFERENCE) {
      xsiCallManager.conference(number);
    } else if (xsi && mode == CHOOSER_TRANSFER) {
      xsiCallManager.transfer(number);
    } else if (mode == CHOOSER_CONFERENCE && isCurrentlyCalling()) {
      onNumberChosenConference(context, number);
    } else if (mode == CHOOSER_TRANSFER && isCurrentlyCalling()) {
      onNumberChosenTransferDirect(context, number);
    } else {
      onNumberChosenNewVoiceCall(context, number);
    }
  }

  @Override
  public void onNumberChosenTransferDirect(Activity context, String number) {
    startDirectTransfer(context, number);
  }

  @Override
  public void onNumberChosenConference(Activity context, String number) {
    // A new participant joins an existing conference. Without one, a conference is created with
    // the UVS audio setting.
    if (getConfCall() != null) {
      sipCallManager.addConfParticipant(number);
    } else {
      sipCallManager.createConference(number, uvsAudioEnabled);
    }
  }

  @Override
  public void onNumberChosenTransferTalkFirst(Activity context, String number) {
    Call current = getCurrentCall();
    // Without a current call the transfer id is -1, which Call treats as no talk-first transfer.
    int transferId = current != null ? current.getId() : -1;
    // The FAC flag comes from a leading '*' or '#', and the number also serves as the original
    // dialled number.
    sipCallManager.onOutgoingCall(false, number, transferId, CallHelper.isFACNumber(number), null,
        isTestCall(number), number);
  }

  @Override
  public void onNumberChosenNewVoiceCall(Activity context, String number) {
    placeCall(number, false);
  }

  @Override
  public void onNumberChosenNewVideoCall(Activity context, String number) {
    // With video disabled this places a voice call.
    placeCall(number, videoEnabled);
  }

  private void placeCall(String number, boolean isVideo) {
    // The dialled number is passed both as the target and as the original dialled number. FAC and
    // test-call flags are worked out from it.
    sipCallManager.onOutgoingCall(isVideo, number, CallHelper.isFACNumber(number), null, isTestCall(number), number);
  }

  public void mergeCalls(Activity activity) {
    // With a conference and background calls, every background call's id is added to the
    // conference. Otherwise a new conference is built from the background calls.
    if (getConfCall() != null && hasBackgroundCalls()) {
      ArrayList<Call> background = sipCallManager.getBackgroundCalls();
      int[] ids = new int[background.size()];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = background.get(i).getId();
      }
      sipCallManager.addConfParticipantWithCalls(ids);
    } else {
      sipCallManager.createConferenceWithBackgroundCalls(uvsAudioEnabled);
    }
  }

  public void finalizeTransferTalkFirst(Activity activity) {
    sipCallManager.finalizeTransferTalkFirst();
  }

  public void startTransferToBackgroundCall(Activity activity) {
    sipCallManager.transferToBackgroundCall();
  }

  public void startDirectTransfer(Activity activity, String number) {
    sipCallManager.transferCurrentCall(number);
  }

  public void requestXsiConference() {
    requestNumber(CHOOSER_CONFERENCE, true);
  }

  public void requestXsiTransfer() {
    requestNumber(CHOOSER_TRANSFER, true);
  }

  public String getFacCallPark() {
    return voipManager.getFacCallPark();
  }

  public String getFacCallRetrieve() {
    return voipManager.getFacCallRetrieve();
  }

  // ****************************************************************************************************************
  // Audio
  // ****************************************************************************************************************

  @Override
  public IAudioController getAudioController() {
    return audioController;
  }

  @Override
  public boolean isBluetoothDeviceAvailable() {
    return audioController != null && audioController.isBluetoothDeviceAvailable();
  }

  @Override
  public boolean isAudioThroughBluetooth() {
    return audioController != null && audioController.isAudioThroughBluetooth();
  }

  @Override
  public void audioThroughBluetooth() {
    // The audio routing commands need configure to have run, because audioController is used
    // without a check.
    audioController.audioThroughBluetooth();
  }

  @Override
  public void audioThroughHandset() {
    audioController.audioThroughHandset();
  }

  @Override
  public void audioThroughSpeaker() {
    audioController.audioThroughSpeaker();
  }

  @Override
  public boolean getSpeakerOn() {
    // Before configure, the system speakerphone state answers.
    return audioController != null ? audioController.getSpeakerOn() : audioManager.isSpeakerphoneOn();
  }

  public void switchSpeakerphone(boolean on) {
    audioController.switchSpeakerphone(on);
  }

  @Override
  public boolean isWaitingForAudioRouteChange() {
    return audioController != null && audioController.isWaitingForAudioRouteChange();
  }

  public boolean hasBluetoothHardware() {
    // Reports only that the hardware feature exists, not whether Bluetooth is on or a headset is
    // paired.
    return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
  }

  @Override
  public void onSpeakerPhoneSwitched(boolean isSpeakerphoneOn) {
    if (callEventsListener != null) {
      callEventsListener.onSpeakerPhoneSwitched(isSpeakerphoneOn);
    }
  }

  @Override
  public void onHeadSetStateChange(boolean isHeadsetPlugged) {
    // A plugged headset takes the audio from the speaker; unplugged, a video call goes back to it.
    Call current = getCurrentCall();
    if (isHeadsetPlugged) {
      // Plugging a headset always turns the speaker off. On unplugging, a Bluetooth route is left
      // as it is.
      audioController.switchSpeakerphone(false);
    } else if (current != null && current.isVideo() && !isAudioThroughBluetooth()) {
      audioController.switchSpeakerphone(true);
    }
    if (callEventsListener != null) {
      callEventsListener.updateAudioSourceUI();
    }
  }

  @Override
  public void onBluetoothHeadsetConnected() {
    if (callEventsListener != null) {
      callEventsListener.updateAudioSourceUI();
    }
  }

  @Override
  public void onBluetoothHeadsetDisconnected() {
    if (callEventsListener != null) {
      callEventsListener.updateAudioSourceUI();
    }
  }

  /** The headset's call button answers a waiting or ringing call, or ends the current one. */
  @Override
  public void onBluetoothCallButtonPressed() {
    // The controller takes no call action itself; each ActiveCallsUpdateListener decides what the
    // press does.
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.onAnswerCallViaBluetooth();
    }
  }

  @Override
  public void onBluetoothCallButtonLongPressed() {
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.onDeclineCallViaBluetooth();
    }
  }

  @Override
  public void onAudioStateChanged(int scoState) {
    // Any SCO state change only refreshes the audio source display.
    if (callEventsListener != null) {
      callEventsListener.updateAudioSourceUI();
    }
  }

  // ****************************************************************************************************************
  // Tones, handover, video
  // ****************************************************************************************************************

  public void startRingBack() {
    tonePlayer.playOutgoingTone();
  }

  public void stopRingBack() {
    // The ring-back is also stopped on early media, on answer and on every call end.
    tonePlayer.stopTone(CallTonePlayer.OUTGOING);
  }

  public void onCallHandoverStarted() {
    if (sipCallManager != null) {
      sipCallManager.onCallHandoverStarted();
    }
  }

  public void onCallHandoverCompleted(boolean success) {
    if (sipCallManager != null) {
      sipCallManager.onCallHandoverCompleted(success);
    }
  }

  public void onVideoStarted() {
    if (callEventsListener != null) {
      callEventsListener.onVideoStarted();
    }
  }

  public void onVideoStopped() {
    if (callEventsListener != null) {
      callEventsListener.onVideoStopped();
    }
  }

  // ****************************************************************************************************************
  // Security classification and recording
  // ****************************************************************************************************************

  public SecurityClassificationManager getSecurityClassificationManager() {
    return securityClassificationManager;
  }

  public boolean hasCallSecurity() {
    return hasCallSecurity;
  }

  public void updateCallSecurity(boolean shown) {
    // Set by the UI, and read back through hasCallSecurity.
    hasCallSecurity = shown;
  }

  public void startCallRecording() {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.startCallRecording(current.getId());
    }
  }

  public void stopCallRecording() {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.stopCallRecording(current.getId());
    }
  }

  public void pauseCallRecording() {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.pauseCallRecording(current.getId());
    }
  }

  public void resumeCallRecording() {
    Call current = getCurrentCall();
    if (current != null) {
      voipManager.resumeCallRecording(current.getId());
    }
  }

  // ****************************************************************************************************************
  // Connection, XSI, push
  // ****************************************************************************************************************

  @Override
  public SipConnectionManager getSipConnectionManager() {
    return sipConnectionManager;
  }

  @Override
  public boolean isSipConnected() {
    // Checks the connection kind that startVoIPCall or the normal registration set up.
    return reglessConnected ? voipManager.isRegLessReady() : voipManager.isSipConnected();
  }

  @Override
  public boolean isSipActive() {
    // SIP is active only when SIP, SIP audio and audio are all enabled.
    return sipEnabled && sipAudio && audioEnabled;
  }

  public XsiCallManager getXsiCallManager() {
    return xsiCallManager;
  }

  /**
   * The xsicore manager for push registration, made on first use from the XSI settings.
   */
  public XsiManager getXsiManager() {
    if (xsiManager == null) {
      XsiSettings settings = XsiCallManager.createXsiSettings();
      // Without XSI settings nothing is cached and null is returned, so the next call tries again.
      if (settings != null) {
        xsiManager = new XsiManager(settings);
      }
    }
    return xsiManager;
  }

  public void clearXsiManager() {
    xsiManager = null;
  }

  public UCConfiguration getUCConfiguration() {
    return ucConfiguration;
  }

  @Override
  public boolean hasUCConfiguration() {
    return ucEnabled && ucConfiguration != null;
  }

  @Override
  public CallSettingsData getCallSettingsData() throws XsiException {
    return getCachedCallSettingsData();
  }

  @Override
  public CallSettingsData getCachedCallSettingsData() {
    return null;
  }

  @Override
  public void refreshPushToken() {
    // A push token is registered only while push is enabled, but unregistering is always passed
    // on.
    if (pushEnabled) {
      CallPNRegistrationManager.register();
    }
  }

  @Override
  public void unregisterPushToken() {
    CallPNRegistrationManager.unregister();
  }

  @Override
  public boolean onNewPushNotification(HashMap<String, String> data) {
    return pushNotificationsManager.onNewPushNotification(data);
  }

  public void onPNRegisterSuccesfull() {
    Log.d(TAG, "push registration done");
  }

  public void onPNRegisterFailed() {
    Log.e(TAG, "push registration failed");
  }

  public String getCurrentUsername() {
    return userName;
  }

  public String getCallPushToken() {
    return callbacks.getCallPushToken();
  }

  // ****************************************************************************************************************
  // Missed calls and voice mail
  // ****************************************************************************************************************

  @Override
  public CallNotificationManager getAppNotificationManager() {
    return notificationManager;
  }

  public CallIntentHelper getCallIntentHelper() {
    return callIntentHelper;
  }

  public synchronized void notifyNewMissedCall() {
    // The count grows per missed call until notifyNewMissedCallsResolved sets it back to 0.
    newMissedCalls++;
  }

  public synchronized void notifyNewMissedCallsResolved() {
    newMissedCalls = 0;
  }

  @Override
  public synchronized int getNewMissedCallsCount() {
    return newMissedCalls;
  }

  @Override
  public int getVMCount() {
    return vmCount;
  }

  public void notifyVoiceMailMessageCountChanged(int newMessages) {
    vmCount = newMessages;
    if (notificationManager != null) {
      // For example, 3 new messages show the voicemail notification and 0 cancels it. Before
      // configure the count is only stored.
      if (newMessages > 0) {
        notificationManager.showVoicemailNotification(newMessages);
      } else {
        notificationManager.cancelVoicemailNotification();
      }
    }
  }

  public void checkVoiceMail() {
    // Shows or cancels the voicemail notification again for the stored count.
    notifyVoiceMailMessageCountChanged(vmCount);
  }

  public void notifyRingSplash() {
    if (notificationManager != null) {
      notificationManager.showRingSplashNotification();
    }
  }

  // ****************************************************************************************************************
  // Data from the host
  // ****************************************************************************************************************

  public String getApplicationName() {
    return callbacks.getApplicationName();
  }

  public Bitmap getCallNotificationDisplayImage(Call call) {
    return callbacks.getCallNotificationDisplayImage(call);
  }

  public int getMessageCount() {
    return callbacks.getMessageCount();
  }

  public RoomBridgeData getMyRoomInfoData() {
    return callbacks.getMyRoomInfoData();
  }

  public String getRoomCallName(Call call) {
    return callbacks.getRoomCallName(call);
  }

  public void displayImage(String name, String number, ImageView target) {
    callbacks.displayImage(name, number, target);
  }

  public void displayProfileImage(String name, String number, ImageView target) {
    callbacks.displayProfileImage(name, number, target);
  }

  public boolean hasFunctionChat() {
    return callbacks.hasFunctionChat();
  }

  public void notifyInCall() {
    callbacks.notifyInCall();
  }

  public void notifyNoCall() {
    callbacks.notifyNoCall();
  }

  public void onNewCallPushNotification() {
    callbacks.onNewCallPushNotification();
  }

  public void onPNForceLogout() {
    callbacks.onPNForceLogout();
  }

  public void clearRestoreInfo() {
    callbacks.clearRestoreInfo();
  }

  // ****************************************************************************************************************
  // Flags
  // ****************************************************************************************************************

  @Override
  public boolean isVideoEnabled() {
    return videoEnabled;
  }

  @Override
  public boolean isUvsAudioEnabled() {
    return uvsAudioEnabled;
  }

  @Override
  public boolean isUvsVideoEnabled() {
    return uvsVideoEnabled;
  }

  @Override
  public boolean isCallParkEnabled() {
    return callParkEnabled;
  }

  @Override
  public boolean isCallPullEnabled() {
    return callPullEnabled;
  }

  public boolean isCircuitSwitchEnabled() {
    return false;
  }

  public boolean isConferenceEnabled() {
    return sipAudio;
  }

  public boolean isTransferEnabled() {
    return sipAudio;
  }

  @Override
  public boolean isAudioEnabled() {
    return audioEnabled;
  }

  /**
   * The host's form factor decides when it names one; otherwise the screen's smallest width does.
   */
  @Override
  public boolean isTablet() {
    String formFactor = callbacks.getFormFactor();
    // A form factor named by the host decides. "tablet" in any letter case means a tablet, and any
    // other name means not.
    if (formFactor != null) {
      return "tablet".equalsIgnoreCase(formFactor);
    }
    return isTabletSpecific();
  }

  public boolean isTabletSpecific() {
    // For example, a smallest width of 600 dp or more counts as a tablet, and 599 dp does not.
    return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }

  public boolean isDefaultOrientationLandscape() {
    return isTablet() && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public boolean isVideoRemoteViewZoomEnabled() {
    // The remote video can be zoomed only on non-tablets.
    return !isTablet();
  }

  public boolean shouldShowVoipCallWarning() {
    if (hasNetworkConnectivity()) {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      // Warns only on a mobile data connection. Any other connected network, such as Wi-Fi, gives
      // false.
      return info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
    return false;
  }

  public boolean useExternalDialpadImplementation() {
    return false;
  }

  @Override
  public boolean isScreenOff() {
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // A non-interactive device counts as screen off.
    return pm != null && !pm.isInteractive();
  }

  // ****************************************************************************************************************
  // UI plumbing
  // ****************************************************************************************************************

  @Override
  public void setCommunicationEventsListener(CommunicationEventsListener listener) {
    communicationEventsListener = listener;
  }

  @Override
  public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
    if (communicationEventsListener == listener) {
      communicationEventsListener = null;
    }
  }

  @Override
  public void addScreenstateListener(ScreenStateListener screenListener) {
    screenStateListeners.add(screenListener);
  }

  @Override
  public void removeScreenstateListener(ScreenStateListener screenListener) {
    screenStateListeners.remove(screenListener);
  }

  @Override
  public void setColorProvider(ColorProvider colorProvider) {
    this.colorProvider = colorProvider;
  }

  public ColorProvider getColorProvider() {
    return colorProvider;
  }

  public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
    activeCallsUpdateListeners.add(listener);
  }

  public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
    activeCallsUpdateListeners.remove(listener);
  }

  public void showChatTab() {
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.showChatTab();
    }
  }

  public void showDialpadTab() {
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.showDialpadTab();
    }
  }

  public void hideDialpadTab() {
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.hideDialpadTab();
    }
  }

  /**
   * While the call screen shows, the proximity sensor turns the screen off near the ear.
   */
  @SuppressWarnings("deprecation")
  public void handleProximity(boolean enable) {
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    if (pm == null) {
      return;
    }
    // The wake lock is made once and reused for every later change.
    if (proximityWakeLock == null) {
      proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
    }
    // The lock is held only when asked for, while a SIP call exists and on a non-tablet. For
    // example, on a tablet or without a call it is released.
    proximityEnabled = enable && isCurrentlyCalling() && !isTablet();
    if (proximityEnabled && !proximityWakeLock.isHeld()) {
      proximityWakeLock.acquire();
    } else if (!proximityEnabled && proximityWakeLock.isHeld()) {
      proximityWakeLock.release();
    }
  }

  /** A dialog needs the screen: the proximity lock is let go while it shows. */
  public void showDialogWithProximityChange(Dialog dialog) {
    // handleProximity(false) clears proximityEnabled, so the earlier value is put back for
    // dismissDialogWithProximityChange to restore the lock.
    boolean wasEnabled = proximityEnabled;
    handleProximity(false);
    proximityEnabled = wasEnabled;
    dialog.show();
  }

  public void dismissDialogWithProximityChange(DialogInterface dialog) {
    dialog.dismiss();
    // The lock is taken again only when it was wanted before the dialog showed.
    if (proximityEnabled) {
      handleProximity(true);
    }
  }

  // ****************************************************************************************************************
  // SIP call manager events
  // ****************************************************************************************************************

  /** The first call prepares audio routing and shows the ongoing-call notification. */
  private void onFirstCallStarted(Call call) {
    // Needs the managers made by configure. A video call also gets audio tuned for video before
    // the ongoing-call notification starts.
    audioController.prepareForCall(null, this);
    if (call.isVideo()) {
      audioController.tuneAudioForVideoCall();
    }
    notificationManager.startCallingNotificationService(call);
  }

  private void notifyCurrentCallsChanged() {
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.updateCurrentCalls();
    }
  }

  @Override
  public void onNewOutgoingCall(Call call) {
    onFirstCallStarted(call);
    if (callEventsListener != null) {
      callEventsListener.onCallStatusCallingOrRinging(true, call);
      callEventsListener.updateCallsUI(call, false);
    }
    // Host screens reload their call lists after every change of the calls.
    notifyCurrentCallsChanged();
  }

  @Override
  public void onCallRinging() {
    Call current = getCurrentCall();
    if (callEventsListener != null && current != null) {
      callEventsListener.onCallStatusCallingOrRinging(true, current);
    }
  }

  @Override
  public void onNewIncomingCall(Call call) {
    // A waiting call gets only the waiting tone. Audio setup, the notification and the ringtone
    // are for a call that rings with no other call.
    if (call.getState() == Call.STATE_WAITING) {
      tonePlayer.playWaitingTone();
    } else {
      onFirstCallStarted(call);
      startRingtone();
    }
    notifyCurrentCallsChanged();
    // The hosting class is opened on the new call, which does nothing before configure.
    callIntentHelper.showCall(call.getId());
  }

  /** The phone's ringtone for a ringing call; a Bluetooth headset holds its routing meanwhile. */
  private synchronized void startRingtone() {
    if (ringing) {
      return;
    }
    ringing = true;
    // Bluetooth is told before the ringtone plays, so the headset routing is kept while it rings.
    audioController.notifyBluetoothRingtoneStarted();
    try {
      ringtone = CallTonePlayer.getRingToneTypePhone(ctx);
      ringtone.prepare();
      ringtone.start();
    } catch (Exception e) {
      Log.e(TAG, "ringtone", e);
    }
  }

  private synchronized void stopIncomingAlert() {
    // The waiting tone is stopped every time, while the ringtone is released only while ringing.
    tonePlayer.stopTone(CallTonePlayer.WAITING);
    if (ringing) {
      ringing = false;
      if (ringtone != null) {
        ringtone.release();
        ringtone = null;
      }
      audioController.notifyBluetoothRingtoneStopped();
    }
  }

  @Override
  public void onCallAdded(Call heldCall, Call newCall) {
    if (callEventsListener != null) {
      callEventsListener.updateBackgroundView(heldCall, newCall);
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onEarlyMediaReceived(Call call) {
    stopRingBack();
    if (callEventsListener != null) {
      callEventsListener.onCallStatusEarlyMedia(call);
    }
  }

  @Override
  public void onCallEstablished(Call call) {
    // Answering ends both the outgoing ring-back and any incoming alert before the UI is updated.
    stopRingBack();
    stopIncomingAlert();
    if (callEventsListener != null) {
      callEventsListener.updateCallsUI(call, false);
      callEventsListener.callEstablished(call, hasBackgroundCalls());
      callEventsListener.onCallStatusIncall(call.isFAC(), true);
    }
    // Starting the clock again for a second call does nothing, so only one timer runs.
    startCallClock();
    notifyCurrentCallsChanged();
  }

  @Override
  public void onCallTerminated(boolean rejected, Call call) {
    stopRingBack();
    // The busy tone plays only when an outgoing call is rejected.
    if (rejected && call.isOutgoing()) {
      tonePlayer.playBusyTone();
    }
    if (isUnansweredIncoming(call)) {
      notifyIncomingCallTerminated(call.getState());
    }
    // When no call is left, the clock, video flag, audio routing and notification are torn down.
    // Otherwise the remaining calls are shown again.
    if (!isCurrentlyCalling()) {
      stopCallClock();
      addingVideo = false;
      audioController.release(null, this);
      notificationManager.cancelCallingNotification();
      if (callEventsListener != null) {
        callEventsListener.onLastCallTerminated(rejected);
      }
    } else if (callEventsListener != null) {
      // the remaining current call is shown, the bar shows the background call if there is one
      Call current = getCurrentCall();
      callEventsListener.updateCallsUI(current, false);
      callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
      callEventsListener.updateVideoLayout(current);
      callEventsListener.refreshCallFunctions();
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onExecuteCurrentCallHold() {
    if (callEventsListener != null) {
      callEventsListener.onCallStatusHold(false);
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onExecuteCurrentCallResume() {
    if (callEventsListener != null) {
      callEventsListener.onCallStatusResume();
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onRemoteHold() {
    if (callEventsListener != null) {
      callEventsListener.onCallStatusHold(true);
    }
  }

  @Override
  public void onRemoteResume() {
    if (callEventsListener != null) {
      callEventsListener.onCallStatusResume();
    }
  }

  @Override
  public void onSwapSuccess(Call oldCall, Call newCall) {
    if (callEventsListener != null) {
      callEventsListener.updateCallsUI(newCall, false);
      callEventsListener.updateBackgroundView(oldCall, newCall);
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onSwapFailed() {
    if (callEventsListener != null) {
      callEventsListener.refreshCallFunctions();
    }
  }

  @Override
  public void onAcceptWaitingCallSuccess(Call oldCall, Call newCall) {
    if (callEventsListener != null) {
      callEventsListener.updateBackgroundView(oldCall, newCall);
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onAcceptWaitingCallFailed() {
    if (callEventsListener != null) {
      callEventsListener.refreshCallFunctions();
    }
  }

  @Override
  public void onCallUpdated(Call call) {
    if (callEventsListener != null) {
      // The second argument is true when the updated call is not the current one.
      callEventsListener.updateCallsUI(call, !isCurrentCall(call.getId()));
    }
    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
      listener.onCallInfoUpdated(call);
    }
  }

  @Override
  public void onCallInfoGathered(Call call) {
    onCallUpdated(call);
  }

  @Override
  public void onClearVideoInvite() {
    if (callEventsListener != null) {
      callEventsListener.removeVideoAcceptDialog();
    }
  }

  @Override
  public void askForVideoUpgrade(Call call, VideoUpgradeListener listener) {
    if (callEventsListener != null) {
      callEventsListener.createVideoAcceptDialog(call, listener);
    }
  }

  @Override
  public void onVideoInviteAnswered(Call call, boolean videoAccepted) {
    // The pending upgrade ends whether the remote side accepted or declined.
    addingVideo = false;
    if (callEventsListener != null) {
      if (videoAccepted) {
        callEventsListener.updateVideoLayout(call);
        callEventsListener.videoStarted();
      } else {
        callEventsListener.onVideoRemoved(call);
      }
      callEventsListener.updateCallHoldAndVideoButtons(call);
    }
  }

  @Override
  public void onDowngradedToAudio() {
    if (callEventsListener != null) {
      callEventsListener.downgradedToAudio();
    }
  }

  @Override
  public void onCreateConferenceSuccess() {
    refreshCallFunctions();
  }

  @Override
  public void onCreateConferenceFailed() {
    refreshCallFunctions();
  }

  @Override
  public void onAddConferenceParticipantSuccess() {
    refreshCallFunctions();
  }

  @Override
  public void onAddConferenceParticipantFailed() {
    refreshCallFunctions();
  }

  @Override
  public void onTransferFailed() {
    refreshCallFunctions();
  }

  private void refreshCallFunctions() {
    if (callEventsListener != null) {
      callEventsListener.refreshCallFunctions();
    }
    notifyCurrentCallsChanged();
  }

  @Override
  public void onVideoCallChangeDebugText(String text) {
    if (callEventsListener != null) {
      callEventsListener.updateDebugText(text);
    }
  }

  @Override
  public void onCallQualityChanged(int quality) {
    if (callEventsListener != null) {
      Call current = getCurrentCall();
      // The second argument is true for an audio call, or when there is no current call.
      callEventsListener.updateCallQuality(quality, current == null || !current.isVideo());
    }
  }

  @Override
  public void onMobileCallEnded() {
    if (audioController != null) {
      audioController.onMobileCallEnded();
    }
  }

  @Override
  public void onStartHandover() {
    // inHandover stays true until onHandoverCompleted, and the handover tone plays meanwhile.
    inHandover = true;
    tonePlayer.playHandoverTone();
    if (callEventsListener != null) {
      callEventsListener.onCallStatusHandover();
    }
  }

  @Override
  public void onHandoverCompleted() {
    inHandover = false;
    tonePlayer.stopTone(CallTonePlayer.HANDOVER);
    Call current = getCurrentCall();
    if (callEventsListener != null && current != null) {
      callEventsListener.onCallStatusIncall(current.isFAC(), false);
    }
  }

  // ****************************************************************************************************************
  // Call clock
  // ****************************************************************************************************************

  private synchronized void startCallClock() {
    if (callClock != null) {
      return;
    }
    // A daemon timer ticks every 1000 ms from the start. The listeners are called on the timer
    // thread, not the main thread.
    callClock = new Timer("CallClock", true);
    callClock.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // The current call is read on every tick, so after a swap the clock shows the new current
        // call's duration.
        Call current = getCurrentCall();
        if (current == null) {
          return;
        }
        String time = formatDuration(current.getDuration());
        if (callEventsListener != null) {
          callEventsListener.onTimeChanged(time);
        }
        // The host gets every tick too, even while no events listener is set.
        callbacks.onCurrentCallDurationChanged(current, time);
      }
    }, 0, 1000);
  }

  private synchronized void stopCallClock() {
    if (callClock != null) {
      callClock.cancel();
      callClock = null;
    }
  }

  /**
   * For example, 65000 ms gives "01:05", and 3725000 ms (3725 s) gives "1:02:05" with hours
   * unpadded.
   */
  public static String formatDuration(long millis) {
    long seconds = millis / 1000;
    if (seconds >= 3600) {
      return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
    return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
  }

  // ****************************************************************************************************************
  // Intents to the hosting class
  // ****************************************************************************************************************

  /**
   * Builds the intents that bring the hosting class given at configure to a call; CallUIHelper
   * reads their action and the "EXTRA_CALL_ID" extra.
   */
  public class CallIntentHelper {
    /**
     * Set by createCallManagers, and null before configure.
     */
    private Class<?> hostingClass;

    /** -1 opens the hosting class without a call. */
    public Intent createVoipCallIntent(int callId) {
      Intent intent = new Intent(ctx, hostingClass);
      intent.setAction("action_voice_call");
      intent.putExtra("EXTRA_CALL_ID", callId);
      // NEW_TASK is needed because the activity is started from the application context.
      // SINGLE_TOP delivers the intent to an instance already on top instead of making another.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      return intent;
    }

    public void sendCallSelectedIntent(int callId) {
      sendCallIntent(callId, "action_voice_call_selected");
    }

    /** The host shows the call, as after an answer in the waiting-call dialog. */
    public void sendCallUpdateIntent(int callId) {
      sendCallIntent(callId, "action_voice_call_update");
    }

    private void sendCallIntent(int callId, String action) {
      Intent intent = createVoipCallIntent(callId);
      // Same intent as createVoipCallIntent, with its action replaced.
      intent.setAction(action);
      ctx.startActivity(intent);
    }

    void showCall(int callId) {
      // Before configure there is no hosting class and no activity is started.
      if (hostingClass != null) {
        ctx.startActivity(createVoipCallIntent(callId));
      }
    }
  }
}
