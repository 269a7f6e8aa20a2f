/*
 * Integration tests for the calling controller. Each test brings up the CallController singleton
 * either as a live-meeting controller or as alice's signed-in controller, then places, receives,
 * holds, swaps, transfers and ends calls with other phones created through VoIPFactory. Host and
 * event-listener callbacks are captured through dynamic proxies into thread-safe lists. await
 * polls a condition while idling the main looper, because replies arrive on other threads.
 * tearDown deinitialises the singleton and releases the phones made by phone().
 */
package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.VoIPFactory;

import org.junit.After;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls the meeting app and a host make through CallingModule and the controller's
 * interfaces, against the VoIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

    /**
     * Meeting configuration passed to startVoIPCall, naming only the SIP domain.
     */
    private static final String CONFIG = "<config><sip domain=\"example.org\"/></config>";

    private Application app;
    /** "method:arg0" for every CallEventsListener callback, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Arguments of each requestNumber callback made on the host proxy, recorded as strings.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /** Calls arriving at the other users' phones, and the reasons their calls closed. */
    private final List<IVoIPCall> ringing = new CopyOnWriteArrayList<>();
    private final List<Integer> closed = new CopyOnWriteArrayList<>();
    /**
     * Every phone made by phone(), kept so that tearDown can release each one. A plain list is
     * used because only the test thread adds to it.
     */
    private final List<IVoIPClient> phones = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted before every test, so the controller's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // The controller is a process-wide singleton, so it is deinitialised after every test,
        // before the phones are released.
        CallController.getInstance().deinit();
        for (IVoIPClient phone : phones) {
            phone.release();
        }
    }

    private static String config(String user) {
        return "<config><username>" + user + "@example.org</username></config>";
    }

    /** Another user's phone on the stand-in network; calls to it ring there until the test answers. */
    private IVoIPClient phone(String user) {
        // Each phone gets its own HandlerThread, so its delegate callbacks run off the main
        // looper.
        HandlerThread thread = new HandlerThread(user);
        thread.start();
        IVoIPDelegate delegate = IVoIPDelegate.Factory.createDelegate(thread.getLooper());
        // These handlers run on the phone's thread while the test thread reads the lists, which is
        // why the lists are CopyOnWriteArrayList.
        delegate.registerHandler((IVoIPDelegate.IncomingCallHandler) (call, video) -> ringing.add(call));
        delegate.registerHandler((IVoIPDelegate.CallClosedHandler) (call, reason) -> closed.add(reason));
        IVoIPClient phone = VoIPFactory.createVoIPClient(new BSVoIPConfig(config(user), "Test", null, null), false,
                delegate, null);
        phone.signIn();
        phones.add(phone);
        return phone;
    }

    /** A host's controller, signed in as alice as its configuration download would have it. */
    private ICallController signIn() throws Exception {
        ICallController controller = CallingModule.init(app, host());
        controller.configure("alice", true, false, false, true, false, false, true, loader(), null, Activity.class);
        // The events listener is set on the singleton before the VoIP manager starts, so events
        // from the login are recorded too.
        CallController.getInstance().setCallEventsListener(listener());
        CallController.getInstance().getVoipManager().init(config("alice"), "Test", null);
        // Login finishes asynchronously, so the method waits on isSipConnected before returning
        // the controller.
        CallController.getInstance().getSipConnectionManager().loginSipOnly();
        await("sign-in", controller::isSipConnected);
        return controller;
    }

    private int count(String event) {
        // Counts entries equal to the name or starting with "name:". For example,
        // count("onLastCallTerminated") matches "onLastCallTerminated:false".
        return (int) events.stream().filter(e -> e.equals(event) || e.startsWith(event + ":")).count();
    }

    private ICallInfoLoader loader() {
        // Answers every call-info lookup at once with the name "Meeting" and null for the other
        // two values.
        return (number, listener) -> listener.onCallInfoUpdated("Meeting", null, null);
    }

    private ICallCallbacks host() {
        return (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestNumber")) {
                        requested.add(String.valueOf(args[0]));
                    }
                    // Returns false for boolean methods and 0 for int methods, because a proxy
                    // returning null for a primitive return type throws on unboxing. Other methods
                    // get null.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
    }

    private CallEventsListener listener() {
        return (CallEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallEventsListener.class}, (proxy, method, args) -> {
                    // onTimeChanged is left out of the record, so counts and index checks see only
                    // the other callbacks.
                    if (!method.getName().equals("onTimeChanged")) {
                        // An entry is "name:firstArg", or just the name when there are no
                        // arguments. For example, updateMuteUIControls(true) becomes
                        // "updateMuteUIControls:true".
                        events.add(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
                    }
                    return null;
                });
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds, and the timeout message names what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round idles the main looper so work posted there runs, then sleeps 20 ms to
            // give the other threads time.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private void awaitEvent(String event) throws Exception {
        awaitEvent(event, 1);
    }

    private void awaitEvent(String event, int times) throws Exception {
        // The description includes the events seen so far, so a timeout shows what did arrive.
        await(event + " x" + times + " in " + events, () -> count(event) >= times);
    }

    private ILiveMeetingCallController startMeeting() throws Exception {
        ILiveMeetingCallController controller = CallingModule.initLiveMeeting(app, host());
        controller.configureLiveMeeting(loader(), Activity.class, "Live Meeting");
        // setRejectOnNativeCallAnswered is set before the call starts; the native-call test relies
        // on it. The final true asks for video, as the first test's isVideo check shows.
        controller.setRejectOnNativeCallAnswered();
        controller.setCallEventsListener(listener());
        controller.startVoIPCall(CONFIG, "sip:meeting@conf.example.org", "token", true);
        awaitEvent("callEstablished");
        return controller;
    }

    @Test
    public void meetingCallRunsFromStartToEndWithMuteAndVideoAndStartsAgainAfterDeinit() throws Exception {
        ILiveMeetingCallController controller = startMeeting();
        Call call = controller.getCurrentCall();
        assertTrue(call.isVideo());
        assertTrue(controller.hasNetworkConnectivity());

        controller.executeMute();
        assertTrue(call.isMuted());
        controller.executeMute();
        assertFalse(call.isMuted());
        // The two mute events arrive in order: true, then false.
        assertTrue(events.indexOf("updateMuteUIControls:true") < events.indexOf("updateMuteUIControls:false"));
        controller.muteVideo(true);
        controller.swapCamera();

        controller.endCall();
        // An ended meeting call reports onLastCallTerminated with false, while a call rejected by
        // the far end reports true.
        awaitEvent("onLastCallTerminated:false");
        assertNull(controller.getCurrentCall());

        controller.deinit();
        // Events are cleared after deinit, so awaitEvent waits for the new call's callEstablished
        // instead of counting the first one.
        events.clear();
        controller.startVoIPCall(CONFIG, "sip:meeting@conf.example.org", "token", false);
        awaitEvent("callEstablished");
        assertNotNull(controller.getCurrentCall());
    }

    @Test
    public void audioRoutesSwitchBetweenSpeakerAndHandset() throws Exception {
        ILiveMeetingCallController controller = startMeeting();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        controller.audioThroughSpeaker();
        // The speaker switch is checked both on AudioManager and through the listener event. It is
        // awaited because it lands asynchronously.
        await("speaker", () -> audio.isSpeakerphoneOn() && events.contains("onSpeakerPhoneSwitched:true"));
        assertTrue(controller.getSpeakerOn());
        controller.audioThroughHandset();
        await("handset", () -> !audio.isSpeakerphoneOn() && events.contains("onSpeakerPhoneSwitched:false"));
        assertFalse(controller.isAudioThroughBluetooth());
    }

    @Test
    public void nativeCallAnsweredDuringTheMeetingCallEndsIt() throws Exception {
        ILiveMeetingCallController controller = startMeeting();
        List<Integer> heard = new ArrayList<>();
        TelephonyStateListener nativeListener = (state, number) -> heard.add(state);
        controller.addNativeCallListener(nativeListener);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // A native call going off-hook ends the meeting call and is also passed to the added
        // native-call listener.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isNativeCallInProgress());
        awaitEvent("onLastCallTerminated:false");
        assertNull(controller.getCurrentCall());
        assertTrue(heard.contains(TelephonyManager.CALL_STATE_OFFHOOK));
    }

    @Test
    public void callPlacedHeldResumedAndEnded() throws Exception {
        ICallController controller = signIn();
        CallController calls = CallController.getInstance();

        controller.onNumberChosenNewVoiceCall(null, "echo");
        awaitEvent("callEstablished");
        Call call = controller.getCurrentCall();
        assertFalse(call.isVideo());
        assertEquals(2, calls.getCallState());
        controller.sendDTMF('5');

        calls.toggleHold();
        // The first toggleHold puts the call on hold and fires onCallStatusHold with false. The
        // second toggleHold resumes the call.
        awaitEvent("onCallStatusHold:false");
        assertTrue(call.isOnHold());
        assertEquals(3, calls.getCallState());
        calls.toggleHold();
        awaitEvent("onCallStatusResume");
        assertFalse(call.isOnHold());

        // The call is ended by its id, after which no calls remain and isCurrentlyCalling is
        // false.
        controller.endCall(call.getId());
        awaitEvent("onLastCallTerminated:false");
        assertTrue(controller.getAllCalls().isEmpty());
        assertFalse(controller.isCurrentlyCalling());
    }

    @Test
    public void incomingCallsDeclinedAnsweredWaitingAndSwapped() throws Exception {
        ICallController controller = signIn();
        CallController calls = CallController.getInstance();
        IVoIPClient bob = phone("bob");
        IVoIPClient carol = phone("carol");

        bob.startCallWithUri("sip:alice@example.org", 0);
        await("ringing", () -> controller.getAllCalls().size() == 1);
        assertEquals(Call.STATE_RINGING, controller.getAllCalls().get(0).getState());
        calls.declineIncomingCall();
        // Declining makes bob's phone report its call closed with reason 2.
        await("rejected at bob", () -> closed.contains(2));
        assertTrue(controller.getAllCalls().isEmpty());

        bob.startCallWithUri("sip:alice@example.org", 0);
        await("ringing again", () -> controller.getAllCalls().size() == 1);
        Call fromBob = controller.getAllCalls().get(0);
        // acceptWaitingCall also answers this call while it is the only one and still ringing.
        calls.acceptWaitingCall(false, fromBob.getId());
        awaitEvent("callEstablished");

        carol.startCallWithUri("sip:alice@example.org", 0);
        await("waiting", () -> controller.getAllCalls().size() == 2);
        // A second incoming call during an active one becomes the background call in
        // STATE_WAITING.
        Call fromCarol = calls.getBackgroundCall();
        assertEquals(Call.STATE_WAITING, fromCarol.getState());
        // Accepting it holds bob, makes carol current, fires updateBackgroundView and a second
        // callEstablished.
        calls.acceptWaitingCall(false, fromCarol.getId());
        awaitEvent("updateBackgroundView");
        awaitEvent("callEstablished", 2);
        assertTrue(controller.isCurrentCall(fromCarol.getId()));
        assertTrue(fromBob.isOnHold());

        // swapCalls makes bob current again. Carol's hold completes asynchronously, so it is
        // awaited.
        calls.swapCalls();
        awaitEvent("updateBackgroundView", 2);
        assertTrue(controller.isCurrentCall(fromBob.getId()));
        await("carol held", fromCarol::isOnHold);
        assertTrue(controller.hasBackgroundCalls());
    }

    @Test
    public void callTransferredToAnotherUser() throws Exception {
        ICallController controller = signIn();
        phone("bob");
        phone("carol");

        controller.onNumberChosenNewVoiceCall(null, "bob");
        await("bob rings", () -> ringing.size() == 1);
        // The test answers on bob's side through the call recorded by his incoming-call handler.
        ringing.get(0).acceptCall(0);
        awaitEvent("callEstablished");

        // A direct transfer makes carol's phone ring and ends alice's call. The call reaching
        // carol reports bob as its URI user name.
        controller.onNumberChosenTransferDirect(null, "carol");
        await("carol rings", () -> ringing.size() == 2);
        awaitEvent("onLastCallTerminated");
        assertNull(controller.getCurrentCall());
        assertEquals("bob", ringing.get(1).callUri().getUserName());
    }

    @Test
    public void busyToneIsReleasedWhenTheNextCallRingsBack() throws Exception {
        // The tone players made here are never prepared: Robolectric cannot read the raw tone's descriptor.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every MediaPlayer created is recorded, so the newest one after the rejection is taken as
        // the busy tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ICallController controller = signIn();
        phone("bob");

        controller.onNumberChosenNewVoiceCall(null, "bob");
        await("bob rings", () -> ringing.size() == 1);
        ringing.get(0).rejectCall();
        awaitEvent("onLastCallTerminated:true");
        MediaPlayer busy = players.get(players.size() - 1);

        controller.onNumberChosenNewVoiceCall(null, "bob");
        // Once a newer player exists for the ring-back, the busy player must be in the END state,
        // meaning it was released.
        await("ring-back", () -> players.get(players.size() - 1) != busy);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(busy).getState());
    }

    @Test
    public void incomingCallArrivingWhileNoScreenListensCanBeAnswered() throws Exception {
        ICallController controller = signIn();
        CallController calls = CallController.getInstance();
        IVoIPClient bob = phone("bob");

        // The controller is removed as the SIP call manager's UI listener while the call arrives.
        // The call still lands in getAllCalls and can be accepted once the listener is set again.
        calls.getSipCallManager().removeUIListener(calls);
        bob.startCallWithUri("sip:alice@example.org", 0);
        await("ringing", () -> controller.getAllCalls().size() == 1);
        calls.getSipCallManager().setUIListener(calls);
        calls.acceptWaitingCall(false, controller.getAllCalls().get(0).getId());
        awaitEvent("callEstablished");
    }

    @Test
    public void participantJoinsTheConferenceWhileAnotherCallIsCurrent() throws Exception {
        ICallController controller = signIn();
        CallController calls = CallController.getInstance();
        phone("bob");
        phone("carol");

        controller.onNumberChosenNewVoiceCall(null, "100");
        awaitEvent("callEstablished");
        controller.onNumberChosenConference(null, "bob");
        await("bob rings", () -> ringing.size() == 1 && calls.getConfCall() != null);
        // The call to "200" becomes the current, accepted, non-conference call while the
        // conference with bob still exists.
        controller.onNumberChosenNewVoiceCall(null, "200");
        await("second call", () -> !controller.getCurrentCall().isConference()
                && controller.getCurrentCall().isAccepted());

        controller.onNumberChosenConference(null, "carol");
        await("carol rings", () -> ringing.size() == 2);
        // Although another call is current, the invitation reaching carol carries alice as its URI
        // user name.
        assertEquals("alice", ringing.get(1).callUri().getUserName());
    }
}
