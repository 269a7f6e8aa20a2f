package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.utils.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Signs the registered SIP client in and out on request and on network changes, and tells its
 * CallConnectionListeners how that went. Sign-in and sign-out run on their own threads; the
 * listeners hear of them there.
 */
public class SipConnectionManager implements ISipConnectionManager {

    private static final String TAG = Log.getTagClient(SipConnectionManager.class);

    private final Context ctx;
    private final VoIPManager voipManager;
    private final Set<CallConnectionListener> listeners = new CopyOnWriteArraySet<CallConnectionListener>();

    public SipConnectionManager(Context ctx, VoIPManager voipManager) {
        this.ctx = ctx;
        this.voipManager = voipManager;
    }

    public void addCallConnectionListener(CallConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeCallConnectionListener(CallConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isSipConnected() {
        return voipManager.isSipConnected();
    }

    /**
     * Signs in because a push announced a call; the listeners then get onSipQuickLoginCompleted,
     * whether or not the sign-in worked (they ask isSipConnected).
     */
    public void initSIPFromPush() {
        new Thread("SipLoginFromPushThread") {
            @Override
            public void run() {
                Log.d(TAG, "[reconnectSip] initSIPFromPush " + voipManager.connectSip());
                for (CallConnectionListener listener : listeners) {
                    listener.onSipQuickLoginCompleted();
                }
            }
        }.start();
    }

    /**
     * Signs in for VoIP mode; the listeners then get onSipLoginCompleted.
     */
    public void loginSipOnly() {
        new Thread("SipLoginThread") {
            @Override
            public void run() {
                Log.d(TAG, "[reconnectSip] loginSipOnly " + voipManager.connectSip());
                for (CallConnectionListener listener : listeners) {
                    listener.onSipLoginCompleted();
                }
            }
        }.start();
    }

    /**
     * Signs out when VoIP mode ends; the listeners then get onSipLogoutCompleted.
     */
    public void logoutSipOnly() {
        new Thread("SipLogoutThread") {
            @Override
            public void run() {
                Log.d(TAG, "[reconnectSip] logoutSipOnly " + voipManager.disconnectSip());
                for (CallConnectionListener listener : listeners) {
                    listener.onSipLogoutCompleted();
                }
            }
        }.start();
    }

    /**
     * The registered client's connection state changed: 2 (connected) makes calling available,
     * 1 and 4 are on the way and change nothing, any other state makes calling unavailable.
     */
    public void onConnectionStateChanged(int state) {
        if (state == 1 || state == 4) {
            return;
        }
        for (CallConnectionListener listener : listeners) {
            if (state == 2) {
                listener.onCallFunctionalityAvailable();
            } else {
                listener.onCallFunctionalityUnavailable();
            }
        }
    }

    /**
     * Has the SIP client check the network again now.
     */
    public void forceUpdateNetworkState() {
        voipManager.forceUpdateNetworkState();
    }

    /**
     * The network changed: with a connection the client signs in again where it is signed out,
     * and the listeners hear whether calls can be made.
     */
    @SuppressWarnings("deprecation")
    public void updateNetworkState() {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        boolean available = network != null && network.isConnected();
        Log.d(TAG, "[reconnectSip] updateNetworkState available " + available);
        if (available) {
            voipManager.reconnectSip();
        }
        for (CallConnectionListener listener : listeners) {
            if (available) {
                listener.onCallFunctionalityAvailable();
            } else {
                listener.onCallFunctionalityUnavailable();
            }
        }
    }
}
