/*
 * Tests how a call from dave to alice is offered and handled, using the example host that
 * CallScreenExample starts. daveCalls signs in a second VoIP client on its own thread, has it call
 * alice, and hands the library's voice-call intent to the host activity. With no other call, the
 * offer arrives as a started IncomingCallActivity. During a call with bob, it arrives as a dialog
 * whose answer or reject view is clicked. Each check awaits the controller's state instead of
 * expecting it to change at once.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A call arriving: alone, IncomingCallActivity offers it; during another call, CallUIHelper's
 * dialog does. The user answers or declines.
 */
@RunWith(RobolectricTestRunner.class)
public class CallUIHelperTest {

    /**
     * Looper thread on which dave's client delivers its events; tearDown quits it.
     */
    private final HandlerThread daveThread = new HandlerThread("dave");
    private ExampleCallActivity activity;
    private CallController controller;
    private Call bob;

    @After
    public void tearDown() {
        daveThread.quitSafely();
    }

    /** Dave calls alice; the host opens the intent the library sends for his call. */
    private void daveCalls() throws Exception {
        controller = CallController.getInstance();
        // Must be started before getLooper, which returns null for a thread that is not running.
        daveThread.start();
        IVoIPClient dave = VoIPFactory.createVoIPClient(new BSVoIPConfig("<username>dave@example.org</username>", "Dave", null, null),
                false, IVoIPDelegate.Factory.createDelegate(daveThread.getLooper()), null);
        dave.signIn();
        dave.startCallWithUri("sip:alice@example.org", 0);
        // The first activity the library starts carries the voice-call action; passing it to
        // onNewIntent feeds it to CallUIHelper. The caller must have set activity before this
        // runs.
        Intent intent = nextStartedActivity();
        assertEquals("action_voice_call", intent.getAction());
        activity.onNewIntent(intent);
    }

    private static Intent nextStartedActivity() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable;
        // getNextStartedActivity removes each intent it returns, so successive calls return
        // successive starts.
        Intent[] intent = new Intent[1];
        await("an activity started", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** In a call with bob, dave calls; returns the dialog that offers his call. */
    private Dialog daveCallsDuringTheCallWithBob() throws Exception {
        activity = CallScreenExample.showCall("sip:bob@example.org");
        // Kept so that later checks can compare the current call with bob's by reference.
        bob = CallController.getInstance().getCurrentCall();
        daveCalls();
        // The dialog must both exist and be showing before it is returned.
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ringingCallIsAnsweredOnTheIncomingCallScreen() throws Exception {
        activity = CallScreenExample.showCallScreen();
        daveCalls();
        // After the host handles the voice-call intent, the next start is the offer screen.
        Intent offer = nextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), offer.getComponent().getClassName());
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, offer).setup().get();
        assertEquals("dave", ((TextView) incoming.findViewById(R.id.incoming_call_name)).getText().toString());
        incoming.findViewById(R.id.audio_call_answer_layout).performClick();
        assertTrue(incoming.isFinishing());
        // the host is asked to show the answered call
        activity.onNewIntent(nextStartedActivity());
        int dave = controller.getCurrentCall().getId();
        // The host records "showCall <id>" in requests whenever the library calls showCall, so
        // this proves the library asked it to show dave's call.
        await("dave's call up on the call screen", () -> controller.getCurrentCall().isAccepted()
                && activity.requests.contains("showCall " + dave) && screenName().equals("dave"));
    }

    private String screenName() {
        return ((TextView) activity.getCallFragment().getView().findViewById(R.id.tv_call_displayname)).getText().toString();
    }

    @Test
    public void answeredCallBecomesTheCurrentOneAndHoldsTheOther() throws Exception {
        Dialog dialog = daveCallsDuringTheCallWithBob();
        dialog.findViewById(R.id.audio_call_answer_layout).performClick();
        // Answering makes dave's call current and puts bob's on hold.
        await("dave's call up", () -> controller.getCurrentCall() != bob && controller.getCurrentCall().isAccepted() && bob.isOnHold()
                && screenName().equals("dave"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void declinedCallEndsAndTheCurrentOneStays() throws Exception {
        Dialog dialog = daveCallsDuringTheCallWithBob();
        dialog.findViewById(R.id.call_reject_layout).performClick();
        // Only bob's call is left once dave's declined call ends.
        await("dave's call gone", () -> controller.getAllCalls().size() == 1);
        assertEquals(bob, controller.getCurrentCall());
        // Bob's call was never held, because dave's call was not answered.
        assertFalse(bob.isOnHold());
    }
}
