package com.belrito.android.common.bluetooth;

/**
 * Bluetooth headset events; scoState is the raw AudioManager.SCO_AUDIO_STATE_* value.
 */
public interface BluetoothEventsListener {

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetDisconnected();

    void onBluetoothCallButtonPressed();

    void onBluetoothCallButtonLongPressed();

    void onAudioStateChanged(int scoState);
}
