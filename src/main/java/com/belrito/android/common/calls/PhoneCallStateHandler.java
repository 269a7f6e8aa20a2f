package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belrito.android.utils.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the phone's own (mobile) call state and passes each change to its listeners. Must be
 * made on a thread with a Looper (the main thread), where the changes then arrive.
 */
public class PhoneCallStateHandler {

    private static final String TAG = Log.getTagClient(PhoneCallStateHandler.class);

    private final Set<TelephonyStateListener> listeners = new CopyOnWriteArraySet<TelephonyStateListener>();

    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    @SuppressWarnings("deprecation")
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "onCallStateChanged " + state);
            callState = state;
            for (TelephonyStateListener listener : listeners) {
                listener.onCallStateChanged(state, incomingNumber);
            }
        }
    };

    @SuppressWarnings("deprecation")
    public PhoneCallStateHandler(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                // Without the phone state permission no mobile call is seen.
                Log.e(TAG, "Cannot listen to the call state", e);
            }
        }
    }

    public void addListener(TelephonyStateListener listener) {
        listeners.add(listener);
    }

    /**
     * @return true while a mobile call rings or is off hook
     */
    public boolean isNativeCallInProgress() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }
}
