package com.belrito.android.common.activity;

import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;

import org.belrito.android.calling.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A second call arriving during a call: CallUIHelper's dialog offers it, the user answers or
 * declines.
 */
@RunWith(RobolectricTestRunner.class)
public class CallUIHelperTest {

    private final HandlerThread daveThread = new HandlerThread("dave");
    private ExampleCallActivity activity;
    private CallController controller;
    private Call bob;

    @After
    public void tearDown() {
        daveThread.quitSafely();
    }

    /** In a call with bob, dave calls; the host opens the intent the library sends; returns the dialog. */
    private Dialog daveCalls() throws Exception {
        activity = CallScreenExample.showCall("sip:bob@example.org");
        controller = CallController.getInstance();
        bob = controller.getCurrentCall();
        daveThread.start();
        IVoIPClient dave = VoIPFactory.createVoIPClient(new BSVoIPConfig("<username>dave@example.org</username>", "Dave", null, null),
                false, IVoIPDelegate.Factory.createDelegate(daveThread.getLooper()), null);
        dave.signIn();
        dave.startCallWithUri("sip:alice@example.org", 0);
        Intent[] intent = new Intent[1];
        await("the intent of dave's call", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("action_voice_call", intent[0].getAction());
        activity.onNewIntent(intent[0]);
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void answeredCallBecomesTheCurrentOneAndHoldsTheOther() throws Exception {
        Dialog dialog = daveCalls();
        dialog.findViewById(R.id.audio_call_answer_layout).performClick();
        await("dave's call up", () -> controller.getCurrentCall() != bob && controller.getCurrentCall().isAccepted() && bob.isOnHold());
        assertFalse(dialog.isShowing());
        assertEquals("dave", controller.getCurrentCall().getDisplayName());
    }

    @Test
    public void declinedCallEndsAndTheCurrentOneStays() throws Exception {
        Dialog dialog = daveCalls();
        dialog.findViewById(R.id.call_reject_layout).performClick();
        await("dave's call gone", () -> controller.getAllCalls().size() == 1);
        assertEquals(bob, controller.getCurrentCall());
        assertFalse(bob.isOnHold());
    }
}
