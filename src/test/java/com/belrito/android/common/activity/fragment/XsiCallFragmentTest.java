/*
 * Runs XsiCallFragment against a local XsiServer loaded from an XML data file, with two
 * XsiRequestManager clients, alice and bob. setUp starts the server and initialises the
 * CallController singleton with alice's client and a proxy for ICallCallbacks, then enables XSI
 * conference and transfer; tearDown releases all of this. Each test creates calls through the
 * clients' requests, then show() builds Host, whose CallUIHelper adds the fragment when XSI calls
 * exist. Taps go through tag-keyed buttons, and results are polled on the XsiCallManager and,
 * through further requests, on the server.
 */
package com.belrito.android.common.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallUIHelper;
import com.belrito.android.common.activity.ICallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.calls.xsi.XsiConference;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;

import org.belrito.android.calling.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import xsiserver.XsiServer;

/**
 * The XSI call screen as a host shows it and Alice taps it, controlling her calls on her other device through
 * the stand-in XSI server; the other device and Bob act through their own XSI requests.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiCallFragmentTest {

    /**
     * The actions path prefix passed to every client's credentials.
     */
    private static final String ACTIONS = "/com.broadsoft.xsi-actions/";

    private final Context context = RuntimeEnvironment.getApplication();
    private XsiServer server;
    private XsiRequestManager alice;
    private XsiRequestManager bob;
    private XsiCallManager calls;
    private ActivityController<Host> hostController;
    private Host host;
    private View screen;
    /** What the host's number picker answers. */
    private String chosenNumber;

    @Before
    public void setUp() throws Exception {
        // The server is created before the clients, because their base URL reads its HTTP port.
        server = new XsiServer(0, -1, new File("stubs/java/xsiserver/data.xml"));
        alice = xsi("alice@xsi.test", "alice-secret");
        bob = xsi("bob@xsi.test", "bob-secret");
        // A dynamic proxy implements ICallCallbacks. On requestNumber it answers at once with
        // chosenNumber through onNumberChosen on the host. Every method returns FALSE for a
        // boolean, 0 for an int, and null for anything else.
        ICallCallbacks callbacks = (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestNumber")) {
                        // host and chosenNumber are read at the moment of the call, so a test sets
                        // chosenNumber before tapping the button that asks for a number.
                        CallController.getInstance().onNumberChosen(host, chosenNumber, null);
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        // The two-argument lambda passed here does nothing whenever it is called.
        CallController.init(context, callbacks).configure("alice", true, false, false, true, false, false, true,
                (number, listener) -> { }, alice, Activity.class);
        calls = CallController.getInstance().getXsiCallManager();
        // Both features are switched on in the shared configuration after configure, which the
        // conference and transfer tests rely on.
        CallController.getInstance().getUCConfiguration().setXsiConferenceCallEnabled(true);
        CallController.getInstance().getUCConfiguration().setXsiTransferCallEnabled(true);
    }

    @After
    public void tearDown() {
        // hostController is null when show() never ran. Only a host that was built is paused,
        // stopped and destroyed, before the controller and the clients are released.
        if (hostController != null) {
            hostController.pause().stop().destroy();
        }
        CallController.getInstance().deinit();
        alice.release();
        bob.release();
        server.stop();
    }

    private XsiRequestManager xsi(String user, String password) {
        // Each client talks plain HTTP to the loopback address on the server's port.
        return new XsiRequestManager(context, new XsiCredentials(user, password, -1,
                "http://127.0.0.1:" + server.getHttpPort(), ACTIONS, true), null, "test-agent");
    }

    /** A call-back from the other device, answered there. */
    private String answeredCall(String number) throws Exception {
        // The call is started as a callback request and then answered with a talk request, so it
        // is already answered when its id is returned.
        String id = alice.startNewCallbackServiceRequest(number).getCallId();
        alice.talkCallRequest(id);
        return id;
    }

    /** A host's call activity: it shows the XSI call screen when CallUIHelper finds XSI calls, and drops it
     * when told that no call is left. */
    public static class Host extends FragmentActivity implements ICallActivity {
        /**
         * Owns the CallUIHelper and forwards lifecycle calls to it: onPostResume after super, and
         * onPause and onDestroy before super.
         */
        private CallUIHelper helper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper = new CallUIHelper(this);
        }

        @Override
        protected void onPostResume() {
            super.onPostResume();
            helper.onPostResume();
        }

        @Override
        protected void onPause() {
            helper.onPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            helper.onDestroy();
            super.onDestroy();
        }

        @Override
        public void showXsiCall() {
            // The tag check stops repeated calls from adding a second screen, and commitNow makes
            // the fragment findable straight away.
            if (getSupportFragmentManager().findFragmentByTag("xsi") == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new XsiCallFragment(), "xsi")
                        .commitNow();
            }
        }

        @Override
        public void updateCurrentCalls() {
            Fragment screen = getSupportFragmentManager().findFragmentByTag("xsi");
            // The screen is removed only once the XSI manager reports no call. While any call is
            // left, the screen stays.
            if (screen != null && !CallController.getInstance().getXsiCallManager().hasCall()) {
                getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
            }
        }

        /**
         * The remaining ICallActivity methods do nothing in this host.
         */
        @Override
        public void showCallLogTab() { }

        @Override
        public void showCall(Call call, boolean selected) { }

        @Override
        public void showChatTab() { }

        @Override
        public void showDialpadTab() { }

        @Override
        public void hideDialpadTab() { }
    }

    /** The host resumes with calls on the other device and shows the XSI call screen. */
    private void show(Callable<Boolean> condition) throws Exception {
        // setup() takes the host through to resumed, and the helper then adds the screen once it
        // finds calls.
        hostController = Robolectric.buildActivity(Host.class).setup();
        host = hostController.get();
        // Waits for both the test's condition and the fragment, then keeps the fragment's root
        // view in screen for the taps and reads that follow.
        await("the XSI call screen", () -> condition.call() && screenFragment() != null);
        screen = screenFragment().getView();
    }

    private Fragment screenFragment() {
        return host.getSupportFragmentManager().findFragmentByTag("xsi");
    }

    /** The host pauses and resumes: the calls are learned again. */
    private void resume(String what, Callable<Boolean> condition) throws Exception {
        hostController.pause().resume();
        // Polls the condition after the resume, labelled with the given text.
        await(what, condition);
    }

    private void tap(int function) {
        screen.findViewWithTag(function).performClick();
        // Runs the pending main-looper tasks, so work posted by the click has run before the test
        // waits.
        ShadowLooper.idleMainLooper();
    }

    /**
     * True only when a current call exists, its id matches, and its held flag equals held.
     */
    private boolean current(String callId, boolean held) {
        XsiCall current = calls.getCurrentCall();
        return current != null && current.getCallId().equals(callId) && current.isHeld() == held;
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition stops at views that are not groups. The first
        // ListView in depth-first order is returned, or null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void callsOnTheOtherDeviceAreHeldResumedSwappedConferencedAndEnded() throws Exception {
        // Carol's callback is not answered yet, so the screen first shows the calling status.
        String carol = alice.startNewCallbackServiceRequest("1003").getCallId();
        show(() -> calls.hasCall());
        assertEquals(context.getString(R.string.callingnull), shown(R.id.tv_call_status));
        // Notification 9 must exist while the other device has the call, and it must be gone at
        // the end.
        assertNotNull("the call on the other device notified", notifications().getNotification(9));
        alice.talkCallRequest(carol);
        resume("the answer", () -> current(carol, false));
        assertEquals("Carol Chen", shown(R.id.tv_call_displayname));

        // Tag 1 toggles hold, and both the manager's held flag and the button's selected state are
        // checked.
        tap(1);
        await("hold", () -> current(carol, true) && screen.findViewWithTag(1).isSelected());
        tap(1);
        await("resume", () -> current(carol, false) && !screen.findViewWithTag(1).isSelected());

        // A second answered call becomes current, and carol's call moves to the background.
        String plumber = answeredCall("+15550120000");
        resume("the second call", () -> current(plumber, false) && calls.hasBackgroundCall());
        await("the background bar", () -> shown(R.id.tv_call_displayname).equals("+15550120000"));
        // Tag 6 swaps the calls, making carol's current again.
        tap(6);
        await("swap", () -> current(carol, false) && shown(R.id.tv_call_displayname).equals("Carol Chen"));

        // Tag 7 merges the current and background calls into a conference, and the name row lists
        // both parties separated by a comma.
        tap(7);
        await("merge", () -> calls.hasConference() && !calls.hasBackgroundCall());
        await("the conference shown", () -> shown(R.id.tv_call_displayname).equals("Carol Chen, +15550120000"));
        String dan = answeredCall("1004");
        // A third call makes the conference the background call, and tag 7 then adds that call to
        // it, giving three participants.
        resume("a third call", () -> current(dan, false) && calls.getBackgroundCall().isConference());
        tap(7);
        await("add participant", () -> calls.hasConference() && !calls.hasBackgroundCall());
        assertEquals(3, ((XsiConference) calls.getCurrentCall()).getParticipants().size());

        // Hanging up ends the conference. The host's updateCurrentCalls then removes the screen,
        // because no call is left.
        screen.findViewById(R.id.btn_call_hangup).performClick();
        await("end, and the host drops the screen", () -> !calls.hasCall() && screenFragment() == null);
        assertTrue(alice.getAllCallsRequest().getCalls().isEmpty());
        assertNull(notifications().getNotification(9));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aNewNumberIsCalledAndConferencedWithTheCallOnceAnswered() throws Exception {
        String carol = answeredCall("1003");
        show(() -> current(carol, false));
        // Set before tapping tag 10, whose number request the callbacks proxy answers with this
        // value.
        chosenNumber = "+15550120000";
        tap(10);
        // The server then holds two calls for alice: carol's and the new one.
        await("the new call", () -> alice.getAllCallsRequest().getCalls().size() == 2);
        // the other device answers it
        alice.talkCallRequest(alice.getAllCallsRequest().getCalls().get(1).getCallId());
        // Once answered, the new call joins carol's call in a conference without any further tap.
        await("the conference shown", () -> calls.hasConference()
                && shown(R.id.tv_call_displayname).equals("Carol Chen, +15550120000"));
    }

    @Test
    public void aCallIsTransferredToTheBackgroundCallAndItsPartiesTalk() throws Exception {
        // Alice calls bob and bob answers through his own client. Bob's side has its own call id,
        // read from his call list.
        String toBob = alice.startNewCallbackServiceRequest("1002").getCallId();
        String atBob = bob.getAllCallsRequest().getCalls().get(0).getCallId();
        bob.talkCallRequest(atBob);
        String carol = answeredCall("1003");
        show(() -> current(carol, false) && calls.hasBackgroundCall());
        assertEquals(toBob, calls.getBackgroundCall().getCallId());
        // Answering carol puts bob's call on hold, so bob's side reports Remote Held.
        assertEquals("Remote Held", bob.getCallDetailsRequest(atBob).getState());

        // With a background call present, tag 9 opens a transfer dialog with two options.
        tap(9);
        Dialog transfer = ShadowDialog.getLatestDialog();
        ListView options = listIn(transfer.getWindow().getDecorView());
        assertEquals(2, options.getCount());
        // "transfer to" the background call
        options.performItemClick(null, 0, 0);
        await("transfer", () -> !calls.hasCall());
        assertTrue(alice.getAllCallsRequest().getCalls().isEmpty());
        // After the transfer, bob's call is connected to carol and is active, and alice has no
        // calls left.
        CallsCallDetailsData atBobNow = bob.getCallDetailsRequest(atBob);
        assertEquals("Carol Chen", atBobNow.getRemoteName());
        assertEquals("Active", atBobNow.getState());
    }

    @Test
    public void aCallIsTransferredToANewNumber() throws Exception {
        alice.startNewCallbackServiceRequest("1002");
        String atBob = bob.getAllCallsRequest().getCalls().get(0).getCallId();
        bob.talkCallRequest(atBob);
        // With a single active call, tag 9 asks for a number through the proxy, and chosenNumber
        // is the answer it gives.
        show(() -> calls.hasCall() && calls.getCurrentCall().isActive());
        chosenNumber = "1003";
        tap(9);
        await("transfer", () -> !calls.hasCall());
        assertTrue(alice.getAllCallsRequest().getCalls().isEmpty());
        // bob talks to the number now
        assertEquals("1003", bob.getCallDetailsRequest(atBob).getRemoteName());
        assertEquals("Active", bob.getCallDetailsRequest(atBob).getState());
    }

    @Test
    public void aWaitingCallIsAcceptedAndAnotherDeclined() throws Exception {
        String carol = answeredCall("1003");
        show(() -> current(carol, false));

        // Bob starts a call that reaches alice as a waiting call while carol's call is active.
        String fromBob = bob.startNewCallbackServiceRequest("+15550100001").getCallId();
        // learned by the manager's own polling while the screen shows
        await("the waiting call", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("Bob Baker", ((TextView) waiting.findViewById(R.id.incoming_call_name)).getText().toString());
        // Accepting the call closes the dialog, makes bob's call current, and holds carol's call
        // in the background.
        waiting.findViewById(R.id.audio_call_answer_layout).performClick();
        await("accept", () -> calls.getWaitingCall() == null && shown(R.id.tv_call_displayname).equals("Bob Baker"));
        assertFalse(waiting.isShowing());
        assertTrue(calls.getBackgroundCall().isHeld());
        assertEquals("Active", bob.getCallDetailsRequest(fromBob).getState());

        String again = bob.startNewCallbackServiceRequest("1001").getCallId();
        // After the resume, the second waiting call must show a dialog different from the first
        // one.
        resume("a second waiting call", () -> ShadowDialog.getLatestDialog() != waiting
                && ShadowDialog.getLatestDialog().isShowing());
        // Declining clears the waiting call on alice's side.
        ShadowDialog.getLatestDialog().findViewById(R.id.call_reject_layout).performClick();
        await("decline", () -> calls.getWaitingCall() == null);
        // Bob is left with only one call, and it is not the one that was declined.
        assertEquals(1, bob.getAllCallsRequest().getCalls().size());
        assertFalse(bob.getAllCallsRequest().getCalls().get(0).getCallId().equals(again));
    }
}
