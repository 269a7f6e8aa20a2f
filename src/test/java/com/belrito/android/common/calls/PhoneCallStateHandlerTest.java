/*
 * Checks that PhoneCallStateHandler passes each telephony call-state change to its registered
 * listeners. It also checks that the handler reports a native call in progress while the state is
 * ringing or off-hook. The Robolectric TelephonyManager shadow sets each state, and idling the
 * main looper delivers the change before the asserts run.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallStateHandlerTest {

    @Test
    public void mobileCallStateReachesListenersAndIsInProgressUntilIdle() {
        Context ctx = RuntimeEnvironment.getApplication();
        PhoneCallStateHandler handler = new PhoneCallStateHandler(ctx);
        final List<String> heard = new ArrayList<String>();
        handler.addListener(new TelephonyStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Records "state:number", so the test can check both how many callbacks came and
                // which state came first.
                heard.add(state + ":" + incomingNumber);
            }
        });
        TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        assertFalse(handler.isNativeCallInProgress());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // The change is delivered through the main looper, so the looper must be idled before the
        // handler's state is read.
        ShadowLooper.idleMainLooper();
        assertTrue(handler.isNativeCallInProgress());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        ShadowLooper.idleMainLooper();
        assertTrue(handler.isNativeCallInProgress());
        // The idle state carries a null number and ends the native call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        ShadowLooper.idleMainLooper();
        assertFalse(handler.isNativeCallInProgress());
        // Three state changes give exactly three callbacks, the first for ringing.
        assertEquals(3, heard.size());
        assertTrue(heard.get(0).startsWith(TelephonyManager.CALL_STATE_RINGING + ":"));
    }
}
