/*
 * Turns headset broadcasts into BluetoothEventsListener calls: connection changes, SCO audio state
 * reports, media-button key events and vendor-specific headset events. onReceive hands each
 * broadcast to a new thread, so handleIntent, sendMessage and the timing fields run concurrently
 * across broadcasts. Call-button key events are paired by time. Vendor press events fire through a
 * delayed SingleClickThread that a following long press can cancel.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.belrito.android.utils.Log;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Codes handled by sendMessage. ACTION_UNKNOWN and any code without a case are only logged,
     * and the volume codes are logged without a listener call.
     */
    public static final int ACTION_UNKNOWN = -1;
    public static final int ACTION_HEADSET_CONNECTED = 1;
    public static final int ACTION_HEADSET_DISCONNECTED = 2;
    public static final int ACTION_BUTTON_VOLUME_UP = 3;
    public static final int ACTION_BUTTON_VOLUME_DOWN = 4;
    public static final int ACTION_BUTTON_CALL_UP = 5;
    public static final int ACTION_BUTTON_CALL_DOWN = 6;
    public static final int ACTION_BUTTON_CALL_PRESS = 7;
    public static final int ACTION_BUTTON_CALL_LONG_PRESS = 8;

    /**
     * A call button released before 2000 ms is a press, one released from 2000 to just under 4000
     * ms is a long press, and a later release is nothing.
     */
    private static final long LONG_PRESS_TIME = 2000;
    /**
     * Delay before a vendor press is reported, which leaves time for a long-press code to cancel
     * it.
     */
    private static final long PLANTRONIC_SLEEP_TIME = 1200;

    private static final String TAG = Log.getTagClient(BluetoothReceiver.class);

    private BluetoothEventsListener listener;
    /**
     * Written on one broadcast thread and read on another, hence volatile; it is 0 until the first
     * down event.
     */
    private volatile long lastCallButtonDownTimestamp;
    private SingleClickThread singleClickThread;

    @TargetApi(11)
    public static IntentFilter createIntentFilter() {
        // Built fresh on each call; it lists the vendor event, connection state, media button,
        // call button and SCO state actions.
        IntentFilter btIntentFilter = new IntentFilter();
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.63");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.138");
        btIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        btIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        btIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        btIntentFilter.addAction(Intent.ACTION_CALL_BUTTON);
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        return btIntentFilter;
    }

    public BluetoothReceiver(BluetoothEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The broadcast is aborted here, before onReceive returns, whenever a key event is
        // present, even for key codes that handleIntent ignores.
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || Intent.EXTRA_KEY_EVENT.equals(intent.getAction()))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
            abortBroadcast();
        }
        // A new thread per broadcast keeps onReceive short; the order in which broadcasts are
        // handled then depends on thread scheduling.
        new Thread() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    private void handleIntent(Intent intent) {
        int actionCode = ACTION_UNKNOWN;
        String intentAction = intent.getAction();
        Log.d(TAG, "[bluetoothDevice] intentAction " + intentAction);

        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
            PlantronicsEvent message = null;
            try {
                // A failed parse, such as missing extras, leaves message null. The intent then
                // falls through to the final branch with ACTION_UNKNOWN, which is only logged.
                message = new PlantronicsEvent((Object[]) intent.getExtras().get(
                        BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS));
            } catch (Exception e) {
            }
            if (message != null) {
                sendMessage(message.toActionCode());
                return;
            }
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + key);
            if (key != null) {
                int action = key.getAction();
                int keyCode = key.getKeyCode();
                // Only the call, hook and play keys are used; other keys, and key actions other
                // than down and up, are ignored.
                switch (keyCode) {
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (action == KeyEvent.ACTION_DOWN) {
                        sendMessage(ACTION_BUTTON_CALL_DOWN);
                    } else if (action == KeyEvent.ACTION_UP) {
                        sendMessage(ACTION_BUTTON_CALL_UP);
                    }
                    break;
                }
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction)) {
            // -1 marks a missing extra. AudioManager's error state has the same value, so it is
            // not forwarded either.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (state != -1) {
                onAudioStateChanged(state);
            }
        } else {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
                actionCode = ACTION_HEADSET_CONNECTED;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
                actionCode = ACTION_HEADSET_DISCONNECTED;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
                // Connecting and disconnecting states keep ACTION_UNKNOWN, so only fully connected
                // or disconnected reports reach the listener.
                int currentConnState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (currentConnState == BluetoothProfile.STATE_CONNECTED) {
                    actionCode = ACTION_HEADSET_CONNECTED;
                } else if (currentConnState == BluetoothProfile.STATE_DISCONNECTED) {
                    actionCode = ACTION_HEADSET_DISCONNECTED;
                }
            }
            sendMessage(actionCode);
        }
    }

    /**
     * Dispatches a headset action code to the listener; call button up/down pairs are told apart by press duration.
     */
    private void sendMessage(int actionCode) {
        switch (actionCode) {
        case ACTION_HEADSET_CONNECTED:
            Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
            listener.onBluetoothHeadsetConnected();

            break;
        case ACTION_HEADSET_DISCONNECTED:
            Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
            listener.onBluetoothHeadsetDisconnected();

            break;
        case ACTION_BUTTON_VOLUME_UP:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
            break;
        case ACTION_BUTTON_VOLUME_DOWN:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
            break;
        case ACTION_BUTTON_CALL_UP:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
            // Press length decides the event. 1500 ms counts as a press, 3000 ms as a long press,
            // and 5000 ms as nothing. With no earlier down, the timestamp is 0, so the duration is huge and
            // nothing fires.
            long pressDuration = System.currentTimeMillis() - lastCallButtonDownTimestamp;
            // A duration of 0 ms, or a negative one after a clock change, skips the press branch
            // and, being under 4000, counts as a long press.
            if (pressDuration > 0 && pressDuration < LONG_PRESS_TIME) {
                listener.onBluetoothCallButtonPressed();
            } else if (pressDuration < 2 * LONG_PRESS_TIME) {
                listener.onBluetoothCallButtonLongPressed();
            }
            break;
        case ACTION_BUTTON_CALL_DOWN:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
            lastCallButtonDownTimestamp = System.currentTimeMillis();
            break;
        case ACTION_BUTTON_CALL_PRESS:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
            // Not reported now: the thread fires the press after 1200 ms unless cancelled. For
            // example, presses at 0 and 500 ms yield one callback near 1700 ms.
            startNewSingleClickThread();
            break;
        case ACTION_BUTTON_CALL_LONG_PRESS:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
            // A press followed within 1200 ms by a long press yields only the long press.
            cancelSingleClickThread();
            listener.onBluetoothCallButtonLongPressed();
            break;
        default:
            Log.d(TAG, "[bluetoothDevice] Headset event not handled:" + actionCode);
            break;
        }
    }

    /**
     * Fires one delayed press; isCanceled is volatile because cancel runs on another broadcast
     * thread.
     */
    private class SingleClickThread extends Thread {
        private volatile boolean isCanceled;

        public void cancel() {
            isCanceled = true;
        }

        public void run() {
            try {
                sleep(PLANTRONIC_SLEEP_TIME);
            } catch (InterruptedException e) {
            }
            if (!isCanceled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }

    private void onAudioStateChanged(int systemState) {
        listener.onAudioStateChanged(systemState);
    }

    /**
     * Synchronized because presses arrive on separate broadcast threads; the previous thread is
     * cancelled before its reference is replaced.
     */
    private synchronized void startNewSingleClickThread() {
        cancelSingleClickThread();
        singleClickThread = new SingleClickThread();
        singleClickThread.start();
    }

    private synchronized void cancelSingleClickThread() {
        if (singleClickThread != null) {
            singleClickThread.cancel();
        }
    }
}
