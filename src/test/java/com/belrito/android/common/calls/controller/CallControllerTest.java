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
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.module.ICallInfoLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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

    private static final String CONFIG = "<config><sip domain=\"example.org\"/></config>";

    private Application app;
    /** "method:arg0" for every CallEventsListener callback, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private ICallInfoLoader loader() {
        return (number, listener) -> listener.onCallInfoUpdated("Meeting", null, null);
    }

    private ICallCallbacks host() {
        return (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestNumber")) {
                        requested.add(String.valueOf(args[0]));
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
    }

    private CallEventsListener listener() {
        return (CallEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallEventsListener.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("onTimeChanged")) {
                        events.add(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
                    }
                    return null;
                });
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private void awaitEvent(String event) throws Exception {
        await(event + " in " + events, () -> events.stream().anyMatch(e -> e.equals(event) || e.startsWith(event + ":")));
    }

    private ILiveMeetingCallController startMeeting() throws Exception {
        ILiveMeetingCallController controller = CallingModule.initLiveMeeting(app, host());
        controller.configureLiveMeeting(loader(), Activity.class, "Live Meeting");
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
        assertTrue(events.indexOf("updateMuteUIControls:true") < events.indexOf("updateMuteUIControls:false"));
        controller.muteVideo(true);
        controller.swapCamera();

        controller.endCall();
        awaitEvent("onLastCallTerminated:false");
        assertNull(controller.getCurrentCall());

        controller.deinit();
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

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isNativeCallInProgress());
        awaitEvent("onLastCallTerminated:false");
        assertNull(controller.getCurrentCall());
        assertTrue(heard.contains(TelephonyManager.CALL_STATE_OFFHOOK));
    }
}
