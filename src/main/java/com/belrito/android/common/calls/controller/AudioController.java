/*
 * Sets up and tears down the device's audio around a SIP call. prepareForCall creates a Bluetooth
 * manager and receiver when the hardware exists, attaches a Bluetooth listener, takes transient
 * audio focus and listens for wired headset plugs. release undoes all of this once the call
 * manager reports no call in progress. Speakerphone and headset changes fan out to every
 * registered SpeakerphoneListener. Routing to speaker or handset runs on short-lived threads, so
 * bluetoothManager is volatile and each thread copies it to a local, because resetBluetooth may
 * null it at any moment.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Part of SIP Call Manager.
 * Class which handles audio, bluetooth and headset at the call.
 */

class AudioController implements IAudioController {
  private static final String TAG = Log.getTagClient(AudioController.class);
  private ComponentName remoteControlResponder;
  /**
   * Null when there is no Bluetooth hardware, or after resetBluetooth, and every use checks for
   * null.
   */
  private volatile BluetoothManager bluetoothManager;
  private BluetoothReceiver bluetoothReceiver;
  /**
   * In a copy-on-write set, duplicates are ignored and notification loops iterate over a snapshot,
   * so other threads can add or remove listeners while a notification runs.
   */
  private Set<SpeakerphoneListener> speakerphoneListenerSet = new CopyOnWriteArraySet<>();
  private Context mContext;
  private AudioManager audioManager;
  /**
   * Only logs focus changes, and serves as the handle for the pre-O request and abandon calls.
   */
  private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
    }
  };

  /** Broadcast listener for intent ACTION_HEADSET_PLUG */
  private WiredHeadsetBroadcastReceiver receiver;
  private SipCallManager sipCallManager;

  /**
   * The listener given here stays registered until a release call removes it by name.
   */
  public AudioController(Context context, SipCallManager sipCallManager,
                         AudioManager audioManager, SpeakerphoneListener speakerphoneListener) {
    this.mContext = context;
    this.sipCallManager = sipCallManager;
    this.audioManager = audioManager;
    this.speakerphoneListenerSet.add(speakerphoneListener);
  }

  private void setBluetoothListener(BluetoothEventsListener bluetoothEventsListener) {
    if (bluetoothManager != null) {
      bluetoothManager.addListener(bluetoothEventsListener);
    }
  }

  /**
   * Initiates values of to prepare system for calling process.
   */
  public void prepareForCall(BluetoothEventsListener bluetoothEventsListener) {
    // Bluetooth is set up first because setBluetoothListener does nothing while bluetoothManager
    // is null.
    initBluetooth();
    setBluetoothListener(bluetoothEventsListener);
    requestAudioFocus();
    registerHeadsetPlugReceiver();
  }

  @Override
  public void prepareForCall(@Nullable SpeakerphoneListener speakerphoneListener,
                             @Nullable BluetoothEventsListener bluetoothEventsListener) {
    // Null speaker listeners are skipped, but the Bluetooth listener is passed on unchecked.
    if (speakerphoneListener != null) {
      speakerphoneListenerSet.add(speakerphoneListener);
    }
    this.prepareForCall(bluetoothEventsListener);
  }

  private void requestAudioFocus() {
    int result;
    // On API 26 and later, focus is requested through an AudioFocusRequest with speech attributes,
    // and older versions use the listener with STREAM_MUSIC. Both ask for transient gain. The
    // result is only logged, so the call goes ahead even when focus is denied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();

      AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(audioAttributes)
          .build();

      result = this.audioManager.requestAudioFocus(audioFocusRequest);
    } else {
      result = this.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    Log.d(TAG, "[audioFocus] requestAudioFocus result from request: " + result);
  }

  private void abandonAudioFocus() {
    // Follows the same API-level branches as requestAudioFocus, and without an AudioManager
    // nothing is abandoned.
    if (this.audioManager != null) {
      int result;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();

        AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .build();

        result = this.audioManager.abandonAudioFocusRequest(audioFocusRequest);
      } else {
        result = this.audioManager.abandonAudioFocus(audioFocusListener);
      }

      Log.d(TAG, "[audioFocus] abandonAudioFocus result from request: " + result);
    }
  }

  private void registerHeadsetPlugReceiver() {
    // The receiver of an earlier call is unregistered before a new one takes its place.
    unregisterHeadsetPlugReceiver();
    receiver = new WiredHeadsetBroadcastReceiver();
    mContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
  }

  private void unregisterHeadsetPlugReceiver() {
    // The field is kept after unregistering, so a second call makes unregisterReceiver throw for
    // an unknown receiver, which the catch swallows.
    if (receiver != null) {
      try {
        mContext.unregisterReceiver(receiver);
      } catch (Exception e) {
        // Ignore
      }
    }
  }


  @SuppressWarnings("unused")
  public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "[bluetoothDevice] wiredheadset broadcast");
      String action = intent.getAction();
      if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
        Bundle extras = intent.getExtras();
        // States 1 and 2 tell listeners a headset is plugged. Any other value counts as unplugged,
        // including a missing extra, which getInt reads as 0.
        int status = extras.getInt("state");
        if (status == 1 || status == 2) {
          Log.v(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
          for (SpeakerphoneListener speakerphoneListener : speakerphoneListenerSet) {
            speakerphoneListener.onHeadSetStateChange(true);
          }
        } else {
          Log.v(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
          for (SpeakerphoneListener speakerphoneListener : speakerphoneListenerSet) {
            speakerphoneListener.onHeadSetStateChange(false);
          }
        }
      }
    }
  }

  public void switchSpeakerphone(boolean isSpeakerphoneOn) {
    // The AudioManager is changed only when the state differs, but listeners are told every time,
    // so passing the current state just re-broadcasts it.
    if (isSpeakerphoneOn != getSpeakerOn()) {
      Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + isSpeakerphoneOn);
      setSpeakerOn(isSpeakerphoneOn);
    }
    for (SpeakerphoneListener speakerphoneListener : speakerphoneListenerSet) {
      speakerphoneListener.onSpeakerPhoneSwitched(isSpeakerphoneOn);
    }
  }

  /**
   * Creates BluetoothManager, BluetoothReceiver, registers the receiver and the media button receiver.
   */
  public void initBluetooth() {
    // Relies on the CallController singleton being initialised. An existing manager, or missing
    // hardware, skips the whole set-up, so it runs once until resetBluetooth.
    CallController controller = CallController.getInstance();
    if (bluetoothManager == null && controller.hasBluetoothHardware()) {
      bluetoothManager = new BluetoothManager(mContext, audioManager);
      bluetoothReceiver = new BluetoothReceiver(bluetoothManager);

      IntentFilter intentFilter = BluetoothReceiver.createIntentFilter();
      mContext.registerReceiver(bluetoothReceiver, intentFilter);

      remoteControlResponder = new ComponentName(
          controller.getContext().getPackageName(), BluetoothReceiver.class.getName());
      // Media button events go to the BluetoothReceiver component in this app's package.
      audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
    }
  }

  /**
   * Releases the bluetooth manager, restores the normal audio mode and unregisters the receivers.
   */
  private void resetBluetooth() {
    if (bluetoothManager != null) {
      bluetoothManager.releaseManager();
      // The field is nulled straight after release, so background routing threads reading it find
      // no manager.
      bluetoothManager = null;
      // Separate try blocks let the Bluetooth receiver be unregistered even when restoring the
      // audio mode or the media button receiver fails.
      try {
        Log.d(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
        audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
      } catch (Exception e) {
        Log.e(TAG, "BT", e);
      }
      // unregister bluetooth
      try {
        mContext.unregisterReceiver(bluetoothReceiver);
      } catch (Exception e) {
        Log.e(TAG, "BT", e);
      }
    }
  }

  @Override
  public boolean isBluetoothDeviceAvailable() {
    // This and the next two Bluetooth queries answer false while no manager exists.
    return null != bluetoothManager && bluetoothManager.isBluetoothDeviceAvailable();
  }

  public boolean isWaitingForAudioRouteChange() {
    return null != bluetoothManager && bluetoothManager.isWaitingForAudioRouteChange();
  }

  @Override
  public boolean isAudioThroughBluetooth() {
    return null != bluetoothManager && bluetoothManager.isAudioThroughBluetooth();
  }

  public void notifyBluetoothRingtoneStarted() {
    if (bluetoothManager != null) {
      bluetoothManager.notifyBluetoothRingtoneStarted();
    }
  }

  public void notifyBluetoothRingtoneStopped() {
    if (bluetoothManager != null) {
      bluetoothManager.notifyBluetoothRingtoneStopped();
    }
  }

  private void setSpeakerOn(boolean speakerOn) {
    audioManager.setSpeakerphoneOn(speakerOn);
  }

  public boolean getSpeakerOn() {
    return audioManager.isSpeakerphoneOn();
  }

  /**
   * Sets default values to audioManager.
   */
  private void resetAudioManager() {
    if (this.audioManager != null) {
      // Turns the speaker off and notifies every listener with false.
      switchSpeakerphone(false);
    }
  }

  public void audioThroughSpeaker() {
    Log.d(TAG, "[bluetoothDevice] audioThroughSpeaker ");
    // Routing runs on a new thread so the caller returns at once. The speaker switch comes only
    // after the thread's Bluetooth steps.
    new RouteAudioToDeviceThread(true).start();
  }

  public void audioThroughHandset() {
    Log.d(TAG, "[bluetoothDevice] audioThroughHandset ");
    new RouteAudioToDeviceThread(false).start();
  }

  public void audioThroughBluetooth() {
    Log.d(TAG, "[bluetoothDevice] audioThroughBluetooth ");
    // The speaker is switched off before the route request, and listeners are notified even when
    // no manager exists.
    switchSpeakerphone(false);
    if (bluetoothManager != null) {
      bluetoothManager.routeAudioThroughBluetoothUICommand();
    }
  }

  public void tuneAudioForVideoCall() {
    if (bluetoothManager != null) {
      // This wait runs on the caller's thread, before the routing decision.
      bluetoothManager.waitForServiceConnection();
    }
    // Routing changes unless Bluetooth holds the audio or is about to take it. Example: a
    // connected headset with audio already on Bluetooth is left alone. With no Bluetooth device, a
    // wired headset gives handset routing, and otherwise the speaker is used.
    if (!isBluetoothDeviceAvailable() || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
      Log.d(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
      if (audioManager.isWiredHeadsetOn()) {
        audioThroughHandset();
      } else {
        audioThroughSpeaker();
      }
    }
  }

  /**
   * Based on detected changes and events returns system to default values for without the calling
   * process.
   */
  public void release() {
    // Nothing is torn down while the call manager reports a call in progress, so release has to be
    // called again after the call ends.
    if (!sipCallManager.isCurrentlyCalling()) {
      resetBluetooth();
      abandonAudioFocus();
      resetAudioManager();
      unregisterHeadsetPlugReceiver();
    }
  }

  @Override
  public void release(@Nullable SpeakerphoneListener speakerphoneListener,
                      @Nullable BluetoothEventsListener bluetoothEventsListener) {
    // Listeners are removed before the guarded release, so they stop getting events even when
    // teardown is skipped for an ongoing call.
    speakerphoneListenerSet.remove(speakerphoneListener);
    if (bluetoothManager != null) {
      bluetoothManager.removeListener(bluetoothEventsListener);
    }
    this.release();
  }

  public void onMobileCallEnded() {
    // Passing the current state changes nothing in the AudioManager but re-notifies every
    // listener.
    switchSpeakerphone(audioManager.isSpeakerphoneOn());
    // Wait approx. 1 sec before notifying the bluetooth manager that the
    // mobile call has ended
    if (bluetoothManager != null) {
      new Thread() {
        @Override
        public void run() {
          try {
            // An interrupt cuts the delay short, and the manager is then notified at once.
            sleep(1000);
          } catch (InterruptedException e) {
            // Ignore
          }
          // The field is copied because resetBluetooth may have cleared it during the delay.
          BluetoothManager manager = bluetoothManager;
          if (manager != null) {
            manager.mobileCallEnded();
          }
        }
      }.start();
    }
  }

  private class RouteAudioToDeviceThread extends Thread {
    private boolean switchSpeakerOn = false;

    public RouteAudioToDeviceThread(boolean switchSpeakerOn) {
      // On a handset-disabled model the speaker is forced on, so audioThroughHandset there also
      // ends with the speaker on.
      this.switchSpeakerOn = switchSpeakerOn || isHandsetDisabledModel();
    }

    @Override
    public void run() {
      BluetoothManager manager = bluetoothManager;
      if (manager != null) {
        // Asks the manager to move audio off Bluetooth before waiting for its service connection
        // and switching the speaker.
        manager.routeAudioThroughDeviceUICommand();
      }
      // Read again because another thread may clear the field between these calls.
      manager = bluetoothManager;
      if (manager != null) {
        manager.waitForServiceConnection();
      }
      switchSpeakerphone(switchSpeakerOn);
    }
  }

  /**
   * Local check for device models on which the handset is not used and audio always goes
   * through the speaker.
   *
   * @return true if it is handset disabled model
   */
  public boolean isHandsetDisabledModel() {
    boolean result = false;
    // Compares against one exact model string, and any other model returns false.
    if (Build.MODEL.equals("Lenovo TB3-X70L")) {
      result = true;
    }
    return result;
  }
}
