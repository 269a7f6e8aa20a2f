package com.belrito.android.common.calls.xsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import xsiserver.XsiServer;

/**
 * Alice's calls on her other device, controlled the way the XSI call screen does it when she taps it, against
 * the stand-in XSI server; the other device and Bob act through their own XSI requests.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiCallManagerTest {

    private static final String ACTIONS = "/com.broadsoft.xsi-actions/";

    private final Context context = RuntimeEnvironment.getApplication();
    /** "method" for each XsiCallEventsListener callback but the clock, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private XsiServer server;
    private XsiRequestManager alice;
    private XsiRequestManager bob;
    private XsiCallManager calls;

    @Before
    public void setUp() throws Exception {
        server = new XsiServer(0, -1, new File("stubs/java/xsiserver/data.xml"));
        alice = xsi("alice@xsi.test", "alice-secret");
        bob = xsi("bob@xsi.test", "bob-secret");
        ICallCallbacks host = (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        CallController.init(context, host).configure("alice", true, false, false, true, false, false, true,
                (number, listener) -> { }, alice, Activity.class);
        calls = CallController.getInstance().getXsiCallManager();
        calls.setUIListener((XsiCallEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XsiCallEventsListener.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("onTimeChanged")) {
                        events.add(method.getName());
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        calls.removeUIListener();
        CallController.getInstance().deinit();
        alice.release();
        bob.release();
        server.stop();
    }

    private XsiRequestManager xsi(String user, String password) {
        return new XsiRequestManager(context, new XsiCredentials(user, password, -1,
                "http://127.0.0.1:" + server.getHttpPort(), ACTIONS, true), null, "test-agent");
    }

    /** A call-back from the other device, answered there. */
    private String answeredCall(String number) throws Exception {
        String id = alice.startNewCallbackServiceRequest(number).getCallId();
        alice.talkCallRequest(id);
        return id;
    }

    /** What the host does on resume: the calls are learned again. */
    private void resume(String what, Callable<Boolean> condition) throws Exception {
        calls.initXsiCallLogic();
        await(what, condition);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private boolean current(String callId, boolean held) {
        XsiCall current = calls.getCurrentCall();
        return current != null && current.getCallId().equals(callId) && current.isHeld() == held;
    }

    @Test
    public void callsOnTheOtherDeviceAreHeldResumedSwappedConferencedAndEnded() throws Exception {
        String carol = alice.startNewCallbackServiceRequest("1003").getCallId();
        resume("the call-back", () -> calls.hasCall());
        assertTrue(calls.getCurrentCall().isAlerting());
        assertEquals("Carol Chen", calls.getCurrentCall().getDisplayName());
        assertFalse(calls.isCallControlEnabled());

        alice.talkCallRequest(carol);
        resume("the answer", () -> calls.isCallControlEnabled());
        calls.toggleHold();
        await("hold", () -> current(carol, true) && events.contains("onHoldStateChanged"));
        calls.toggleHold();
        await("resume", () -> current(carol, false));

        String plumber = answeredCall("+15550120000");
        resume("the second call", () -> current(plumber, false) && calls.hasBackgroundCall());
        assertTrue(calls.getBackgroundCall().isHeld());
        calls.swap(null);
        await("swap", () -> current(carol, false) && calls.getBackgroundCall().getCallId().equals(plumber));

        calls.merge(null);
        await("merge", () -> calls.hasConference() && !calls.hasBackgroundCall());
        assertEquals("Carol Chen, +15550120000", calls.getCurrentCall().getDisplayName());
        String dan = answeredCall("1004");
        resume("a third call", () -> current(dan, false) && calls.getBackgroundCall().isConference());
        calls.addParticipant(null);
        await("add participant", () -> calls.hasConference() && !calls.hasBackgroundCall());
        assertEquals(3, ((XsiConference) calls.getCurrentCall()).getParticipants().size());
        calls.toggleHold();
        await("conference held", () -> calls.getCurrentCall().isHeld());

        calls.endCall(null);
        await("end", () -> !calls.hasCall());
        assertTrue(alice.getAllCallsRequest().getCalls().isEmpty());
        assertEquals("onCallsUpdated", events.get(events.size() - 2));
    }

    @Test
    public void aCallIsTransferredToTheBackgroundCallAndItsPartiesTalk() throws Exception {
        String toBob = alice.startNewCallbackServiceRequest("1002").getCallId();
        String atBob = bob.getAllCallsRequest().getCalls().get(0).getCallId();
        bob.talkCallRequest(atBob);
        String carol = answeredCall("1003");
        resume("two calls", () -> current(carol, false) && calls.hasBackgroundCall());
        assertEquals(toBob, calls.getBackgroundCall().getCallId());
        assertEquals("Remote Held", bob.getCallDetailsRequest(atBob).getState());

        calls.startTransferToBackgroundCall(null);
        await("transfer", () -> !calls.hasCall());
        assertTrue(alice.getAllCallsRequest().getCalls().isEmpty());
        CallsCallDetailsData atBobNow = bob.getCallDetailsRequest(atBob);
        assertEquals("Carol Chen", atBobNow.getRemoteName());
        assertEquals("Active", atBobNow.getState());
    }

    @Test
    public void aWaitingCallIsAcceptedAndAnotherDeclined() throws Exception {
        String carol = answeredCall("1003");
        resume("a call", () -> current(carol, false));

        CallInfoData fromBob = bob.startNewCallbackServiceRequest("+15550100001");
        // learned by the manager's own polling
        await("the waiting call", () -> calls.getWaitingCall() != null);
        assertEquals("Bob Baker", calls.getWaitingCall().getDisplayName());
        calls.acceptWaitingCall(null, calls.getWaitingCall().getCallId());
        await("accept", () -> calls.getWaitingCall() == null && calls.hasBackgroundCall()
                && !calls.getCurrentCall().getCallId().equals(carol));
        assertTrue(calls.getBackgroundCall().isHeld());
        assertEquals("Active", bob.getCallDetailsRequest(fromBob.getCallId()).getState());
        assertTrue(events.contains("onWaitingCallTerminated"));

        String again = bob.startNewCallbackServiceRequest("1001").getCallId();
        resume("a second waiting call", () -> calls.getWaitingCall() != null);
        calls.declineIncomingCall(calls.getWaitingCall().getCallId());
        await("decline", () -> calls.getWaitingCall() == null);
        assertEquals(1, bob.getAllCallsRequest().getCalls().size());
        assertNull(calls.getWaitingCall());
        assertFalse(bob.getAllCallsRequest().getCalls().get(0).getCallId().equals(again));
    }
}
