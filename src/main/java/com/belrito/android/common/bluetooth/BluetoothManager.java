/*
 * Tracks whether a Bluetooth headset is connected and moves call audio between the SCO headset
 * link and the device speaker. Headset and audio-state events arrive through the
 * BluetoothEventsListener methods. They become state changes and system SCO calls, and are passed
 * on to the registered UI listeners. Two one-permit semaphores order the work. serviceSemaphore is
 * held during a headset profile lookup, during ringtone playback and during each route request.
 * routeSemaphore is held from a route request until the system reports the SCO result or a
 * 15-second watchdog gives up, and waitForServiceConnection lets a caller block until both are
 * free.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.utils.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

/**
 * This class is responsible for managing bluetooth devices events.
 */
public class BluetoothManager implements BluetoothEventsListener {

    private static final String TAG = Log.getTagClient(BluetoothManager.class);
    /**
     * The connected and disconnected values equal AudioManager's SCO audio states, because
     * onAudioStateChanged compares raw system states against them. A system connecting report (2)
     * therefore lands in state as STATE_WAITING_FOR_AUDIO_CONNECT.
     */
    private static final int STATE_AUDIO_DISCONNECTED = 0;
    private static final int STATE_WAITING_FOR_AUDIO_CONNECT = 2;
    private static final int STATE_AUDIO_CONNECTED = 1;
    /**
     * Set only by routeAudioToDevice, and left again through onAudioStateChanged, resetHeadset or
     * mobileCallEnded.
     */
    private static final int STATE_WAITING_FOR_AUDIO_DISCONNECT = 4;

    /**
     * True if device is connected to the bluetooth audio
     */
    private boolean isBluetoothScoConnected = false;
    /**
     * True if sound via bluetooth audio, False if via device main speaker
     */
    private volatile boolean isUiStateThroughBluetooth = false;
    /**
     * Sound route state
     */
    private volatile int state = STATE_AUDIO_DISCONNECTED;
    /**
     * List of listeners (UILayer)
     */
    private Set<BluetoothEventsListener> uiListenerList = new CopyOnWriteArraySet<BluetoothEventsListener>();
    /**
     * Needed to control bluetooth behavior when ringtone is starting or/and off-/on-call mobile requests.
     */
    private Semaphore serviceSemaphore = new Semaphore(1);
    /**
     * Needed to synchronize audio route requests. Audio route request consists of semaphore and thread which controls
     * route-stability.
     */
    private Semaphore routeSemaphore = new Semaphore(1);

    /**
     * Proxy handed over by onServiceConnected; initHeadset and resetHeadset close it and null it
     * before the next lookup.
     */
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current route watchdog; startControlThread replaces it after cancelling the old one, so only
     * the newest can act.
     */
    private ControlThread controlThread;
    /**
     * Listener of the latest profile lookup; resetHeadset marks it consumed so its 3-second
     * watchdog does nothing.
     */
    private BluetoothServiceListener profileListener;
    private AudioManager audioManager;

    private Context ctx;

    /**
     * The lookup starts at once, and initHeadset takes the service permit, so other permit users
     * block until the profile callback or its watchdog releases it.
     */
    public BluetoothManager(Context ctx, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.ctx = ctx;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initHeadset();
    }

    public void addListener(BluetoothEventsListener listener) {
        uiListenerList.add(listener);
    }

    public void removeListener(BluetoothEventsListener listener) {
        uiListenerList.remove(listener);
    }

    /**
     * The listener set is replaced by an empty one before resetHeadset, so UI listeners get no
     * disconnect callback during teardown. audioManager is cleared only after resetHeadset and
     * stopControlThread, which lets the reset still stop an active SCO link. The final releases
     * free any thread blocked in waitForServiceConnection.
     */
    public void releaseManager() {
        ctx = null;
        uiListenerList = new CopyOnWriteArraySet<BluetoothEventsListener>();
        resetHeadset();
        stopControlThread();
        audioManager = null;
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
        releaseRouteSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
    }

    private void releaseRouteSemaphore() {
        // Releases only when no permit is free, so repeated releases from the many exit paths
        // never push the count above one. The release does not check which thread took the permit.
        if (routeSemaphore.availablePermits() == 0) {
            routeSemaphore.release();
            Log.d(TAG, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
        }
    }

    /**
     * Same rule as releaseRouteSemaphore: the permit count stays at most one.
     */
    private void releaseServiceSemaphore() {
        if (serviceSemaphore.availablePermits() == 0) {
            serviceSemaphore.release();
            Log.d(TAG, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // Duplicate connect reports are ignored while a headset is known, so the lookup and its
        // permit are not taken again.
        if (isBluetoothScoConnected) {
            Log.d(TAG, "[bluetoothDevice] already connected");
            /** Already connected */
            return;
        }
        initHeadset();
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        // resetHeadset also reroutes audio and notifies listeners. This guard keeps repeated
        // disconnect reports from doing that twice, including the ones initHeadset raises when no
        // headset is found.
        if (!isBluetoothScoConnected) {
            Log.d(TAG, "[bluetoothDevice] already disconnected");
            /** Already disconnected */
            return;
        }
        resetHeadset();
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        // The copy-on-write set lets listeners be added or removed while this loop runs.
        for (BluetoothEventsListener uiListener : uiListenerList) {
            uiListener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        for (BluetoothEventsListener uiListener : uiListenerList) {
            uiListener.onBluetoothCallButtonLongPressed();
        }
    }

    /**
     * Called to block any actions until ringtone is playing.
     */
    public void notifyBluetoothRingtoneStarted() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
            // The permit stays held until notifyBluetoothRingtoneStopped. Meanwhile route requests
            // and headset lookups block, and a second call here blocks as well.
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            // ignore, we don't expect interrupts
        }
    }

    /**
     * Called to unblock any actions when ringtone stops playing.
     */
    public void notifyBluetoothRingtoneStopped() {
        // The release is skipped when a permit is already free, so a stop without a matching start
        // adds no permit.
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
    }

    public boolean isAudioThroughBluetooth() {
        Log.d(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (state == STATE_AUDIO_CONNECTED));
        return state == STATE_AUDIO_CONNECTED;
    }

    public boolean isBluetoothDeviceAvailable() {
        Log.d(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + isBluetoothScoConnected);
        return isBluetoothScoConnected;
    }

    public boolean isWaitingForAudioRouteChange() {
        // Values 2 and 4 mean a route request is in flight; ControlThread uses this to decide
        // whether to force a disconnect.
        boolean result = state == STATE_WAITING_FOR_AUDIO_CONNECT || state == STATE_WAITING_FOR_AUDIO_DISCONNECT;
        Log.d(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + result);
        return result;
    }

    /**
     * Freezes the current thread until service connection and audio route change process are finished.
     */
    public void waitForServiceConnection() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            // Each permit is taken only to wait for its current holder and is given back at once.
            // The service permit is checked first and the route permit second, so a route request
            // started under the service permit is also awaited.
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            // ignore, we don't expect interrupts
        }
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");

        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            routeSemaphore.acquire();
        } catch (InterruptedException e) {
            // ignore, we don't expect interrupts
        }
        releaseRouteSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    /**
     * Called by UI layer to route sound to device main speaker.
     */
    public void routeAudioThroughDeviceUICommand() {
        // Recorded before routing so mobileCallEnded will not reroute to the headset after a
        // mobile call.
        isUiStateThroughBluetooth = false;
        routeAudioToDevice();
    }

    private void routeAudioToDevice() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            // ignore, we don't expect interrupts
        }
        Log.d(TAG, "[bluetoothDevice] routeAudioToDevice");
        // Only an established SCO link is torn down; a disconnected route, or one still waiting
        // for connect, is left as is.
        if (state == STATE_AUDIO_CONNECTED) {
            Log.d(TAG, "[bluetoothDevice] routeAudioToDevice in if");
            try {
                Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                // The route permit stays held until onAudioStateChanged reports a result or the
                // watchdog forces one.
                routeSemaphore.acquire();
            } catch (InterruptedException e) {
                // ignore, we don't expect interrupts
            }

            // The waiting state makes isWaitingForAudioRouteChange true, so the watchdog acts if
            // no disconnected report arrives within 15 s.
            state = STATE_WAITING_FOR_AUDIO_DISCONNECT;
            if (audioManager != null) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            startControlThread();
        }
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Called by UI layer to route sound to device bluetooth
     */
    public void routeAudioThroughBluetoothUICommand() {
        // Recorded so mobileCallEnded reroutes to the headset after a mobile call ends.
        isUiStateThroughBluetooth = true;
        routeAudioToBluetooth();
    }

    private void routeAudioToBluetooth() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
            // ignore, we don't expect interrupts
        }
        // Runs under the service permit. initHeadset's delayed thread calls this semaphoreless
        // form directly because it already holds that permit.
        routeAudioToBluetoothSemaphoreless();
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    private void routeAudioToBluetoothSemaphoreless() {
        Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: "
                + isBluetoothScoConnected + " isBluetoothScoAvailableOffCall: "
                + (audioManager != null && audioManager.isBluetoothScoAvailableOffCall()) + " state: " + state);

        // All four must hold: a known headset, an audio manager, off-call SCO support, and no
        // route change pending or established. For example, with state 2 after a connecting report
        // the call does nothing.
        if (isBluetoothScoConnected
                && audioManager != null
                && audioManager.isBluetoothScoAvailableOffCall()
                && state == STATE_AUDIO_DISCONNECTED) {
            Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
            try {
                Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                routeSemaphore.acquire();
            } catch (InterruptedException e) {
                // ignore, we don't expect interrupts
            }

            // If no connected report arrives within 15 s, ControlThread stops SCO and reports a
            // disconnect.
            state = STATE_WAITING_FOR_AUDIO_CONNECT;
            if (audioManager != null) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }
            startControlThread();
        }
    }

    @TargetApi(11)
    private void initHeadset() {
        // With the adapter off, no lookup is made and the disconnect path runs, which resets only
        // if a headset was known.
        if (bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "[bluetoothDevice] initHeadset");
            try {
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                // Held until the profile callback, its 3-second watchdog or the failure branch
                // below releases it, possibly on another thread.
                serviceSemaphore.acquire();
            } catch (InterruptedException e) {
                // ignore, we don't expect interrupts
            }
            // A proxy left open by an earlier lookup that found no headset is closed first.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            bluetoothHeadset = null;
            // A fresh listener per lookup, so its eventConsumed flag and watchdog belong to this
            // request alone.
            profileListener = new BluetoothServiceListener();
            if (bluetoothAdapter.getProfileProxy(ctx, profileListener, BluetoothProfile.HEADSET)) {
                // The watchdog frees the permit if neither service callback arrives within 3 s.
                profileListener.startControlThread();
            } else {
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore - getProfileProxy error");
            }
        } else {
            onBluetoothHeadsetDisconnected();
        }
    }

    @TargetApi(11)
    private void resetHeadset() {
        Log.d(TAG, "[bluetoothDevice] resetHeadset");
        if (profileListener != null) {
            // Marks the pending lookup consumed so its watchdog does not report a second
            // disconnect.
            profileListener.stopControlThread();
        }
        isBluetoothScoConnected = false;
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        bluetoothHeadset = null;

        // Both permits are freed before routeAudioToDevice, which takes serviceSemaphore itself.
        // When reached from initHeadset's failure branch the service permit is still held, and
        // without this release that call would block.
        releaseServiceSemaphore();
        releaseRouteSemaphore();

        // A pending SCO connect is undone here, since the watchdog stops acting once the state is
        // forced below.
        if (state == STATE_WAITING_FOR_AUDIO_CONNECT && audioManager != null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        // Tears down the SCO link only if state is connected. The state is then forced to
        // disconnected, so isAudioThroughBluetooth reads false at once and a later
        // route-to-headset request can pass its state check.
        routeAudioToDevice();
        state = STATE_AUDIO_DISCONNECTED;

        for (BluetoothEventsListener uiListener : uiListenerList) {
            uiListener.onBluetoothHeadsetDisconnected();
        }
    }

    /**
     * Called when mobile call ends. Try to route sound to bluetooth if UI state was BT before and mobile
     * call was interrupted.
     */
    public void mobileCallEnded() {
        Log.d(TAG, "[bluetoothDevice] mobileCallEnded");
        if (isUiStateThroughBluetooth) {
            Log.d(TAG, "[bluetoothDevice] mobileCallEnded in if");
            // Forced so the state check in routeAudioToBluetoothSemaphoreless passes, whatever
            // state the mobile call left. The headset and SCO-support checks still apply.
            state = STATE_AUDIO_DISCONNECTED;
            routeAudioToBluetooth();
        }
    }

    /**
     * Receives the headset profile proxy for one lookup. eventConsumed is shared with the 3-second
     * watchdog: once a callback or resetHeadset sets it, the watchdog does nothing.
     */
    private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
        boolean eventConsumed = false;

        @Override
        @TargetApi(11)
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            eventConsumed = true;
            // A headset counts only if the proxy is for HEADSET, an audio manager exists and some
            // device reports STATE_CONNECTED. The first such device ends the search.
            boolean hasConnectedHeadset = false;
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                if (audioManager != null && !devices.isEmpty()) {
                    BluetoothDevice headsetDevice = null;
                    for (BluetoothDevice device : devices) {
                        int deviceConnectionState = proxy.getConnectionState(device);
                        Log.d(TAG, "[bluetoothDevice] initHeadset: has device: " + device.getName()
                                + " deviceConnectionState " + deviceConnectionState);
                        if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            headsetDevice = device;
                            break;
                        }
                    }
                    hasConnectedHeadset = headsetDevice != null;
                }
            }
            if (hasConnectedHeadset) {
                Log.d(TAG, "[bluetoothDevice] initHeadset: has headset");
                isBluetoothScoConnected = true;
                // The UI state is set to the headset so mobileCallEnded reroutes here later.
                isUiStateThroughBluetooth = true;

                for (BluetoothEventsListener uiListener : uiListenerList) {
                    uiListener.onBluetoothHeadsetConnected();
                }

                // Short delay before routing audio to the freshly connected headset.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        routeAudioToBluetoothSemaphoreless();
                        releaseServiceSemaphore();
                        Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
                    }
                }.start();

            } else {
                Log.d(TAG, "[bluetoothDevice] initHeadset: has no headset");
                // Resets only if a headset had been known, then frees the lookup permit.
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @Override
        @TargetApi(11)
        public void onServiceDisconnected(int profile) {
            eventConsumed = true;
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
            Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }

        private void startControlThread() {
            new Thread() {
                public void run() {
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    // No callback within 3 s is treated as no headset, and the lookup permit is
                    // freed.
                    if (!eventConsumed) {
                        onBluetoothHeadsetDisconnected();
                        releaseServiceSemaphore();
                    }
                }
            }.start();
        }

        private void stopControlThread() {
            eventConsumed = true;
        }
    }

    /**
     * Synchronized so a ControlThread timeout and an incoming report cannot interleave their state
     * changes.
     */
    @Override
    public synchronized void onAudioStateChanged(int systemState) {
        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState + " our state " + state);

        // ERROR counts as disconnected. Any other value, such as connecting (2), only overwrites
        // state, notifies no listener and leaves the route permit held.
        boolean systemStateIsConnected = systemState == STATE_AUDIO_CONNECTED;
        boolean systemStateIsDisconnected = systemState == STATE_AUDIO_DISCONNECTED
                || systemState == AudioManager.SCO_AUDIO_STATE_ERROR;

        state = systemState;

        if (systemStateIsConnected) {
            stopControlThread();
            state = STATE_AUDIO_CONNECTED;
            for (BluetoothEventsListener l : uiListenerList) {
                // Listeners get the raw system value, so an error arrives as AudioManager's error
                // state even though state becomes disconnected.
                l.onAudioStateChanged(systemState);
            }

            releaseRouteSemaphore();
            Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        } else if (systemStateIsDisconnected) {
            stopControlThread();
            state = STATE_AUDIO_DISCONNECTED;
            for (BluetoothEventsListener l : uiListenerList) {
                l.onAudioStateChanged(systemState);
            }

            releaseRouteSemaphore();
            Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        }

        boolean isUsingBluetoothAudioRoute = state == STATE_AUDIO_CONNECTED;
        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: "
                + isUsingBluetoothAudioRoute);
    }

    /**
     * Cancels the previous watchdog so only the latest route request can time out.
     */
    private void startControlThread() {
        stopControlThread();
        controlThread = new ControlThread();
        controlThread.start();
    }

    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    /**
     * A 15-second watchdog for one route request. cancel only sets a flag, so the thread still
     * sleeps its full time and then checks the flag.
     */
    private class ControlThread extends Thread {
        private boolean isCanceled;

        public void cancel() {
            isCanceled = true;
        }

        public void run() {
            try {
                sleep(15000);
            } catch (InterruptedException e) {
            }
            if (!isCanceled) {
                if (isWaitingForAudioRouteChange()) {
                    Log.d(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
                    // An unfinished connect is undone here; an unfinished disconnect has already
                    // stopped SCO.
                    if (state == STATE_WAITING_FOR_AUDIO_CONNECT && audioManager != null) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                    }
                    // A synthetic disconnect: it sets state, notifies listeners and frees the
                    // route permit.
                    onAudioStateChanged(STATE_AUDIO_DISCONNECTED);
                }
            }
        }
    }
}
