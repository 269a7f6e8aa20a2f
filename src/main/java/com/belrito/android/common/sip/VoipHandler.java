package com.belrito.android.common.sip;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.Log;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;

/**
 * Handler of the registered VoIP client's events: those it shares with the registration-less
 * client, plus what only a registered client gets, incoming calls and its connection state.
 */
public class VoipHandler extends RegLessVoipHandler implements IVoIPDelegate.IncomingCallHandler,
        IVoIPDelegate.ConnectionStateChangedHandler {

    @Override
    public void onIncomingCall(IVoIPCall call, boolean isVideo) {
        CallController.getInstance().getSipCallManager().onIncomingCall(call, isVideo);
    }

    @Override
    public void onConnectionStateChanged(IVoIPClient client, int state) {
        Log.d(TAG, "[reconnectSip] onConnectionStateChanged " + state);
        CallController.getInstance().getSipConnectionManager().onConnectionStateChanged(state);
    }
}
