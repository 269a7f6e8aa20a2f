package com.belrito.android.common.calls.controller;

import android.support.annotation.Nullable;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;

public interface IAudioController {
  /**
   * Routes audio away from Bluetooth and switches the speakerphone on.
   */
  void audioThroughSpeaker();

  /**
   * Routes audio away from Bluetooth and disables the speakerphone.
   */
  void audioThroughHandset();

  /**
   * In AudioController the speakerphone is switched off before audio is routed to Bluetooth.
   */
  void audioThroughBluetooth();

  /**
   * Defines if device is now connected.
   */
  boolean isBluetoothDeviceAvailable();

  /**
   * Reads the current AudioManager speakerphone state, not the last requested value.
   */
  boolean getSpeakerOn();

  /**
   * Is audio currently routed to Bluetooth call.
   */
  boolean isAudioThroughBluetooth();

  interface SpeakerphoneListener {
    /**
     * Called in case if Switch speakerphone state and then informs UI about it.
     *
     * @param isSpeakerphoneOn true if speaker is on
     */
    void onSpeakerPhoneSwitched(boolean isSpeakerphoneOn);

    /**
     * isHeadsetPlugged is true when a wired headset is plugged in.
     */
    void onHeadSetStateChange(boolean isHeadsetPlugged);
  }

  /**
   * Either argument may be null; a null listener is skipped.
   */
  void prepareForCall(@Nullable IAudioController.SpeakerphoneListener speakerphoneListener,
                      @Nullable BluetoothEventsListener bluetoothEventsListener);

  /**
   * Based on detected changes and events returns system to default values for without the calling
   * process.
   */
  void release(@Nullable IAudioController.SpeakerphoneListener speakerphoneListener,
               @Nullable BluetoothEventsListener bluetoothEventsListener);
}
