/*
 * Feeds push payloads to the controller and checks where each one ends up: the voicemail count,
 * notifications, the missed-call count, the stored registration id, or the host's new-call
 * callback. Every payload carries a registration id, and the controller accepts it only when that
 * id equals the one stored in setUp. A host proxy records the name of each callback so tests can
 * see what reached the host. The controller is set up for meetings, and its number resolver
 * answers at once with a fixed title.
 */
package com.belrito.android.common.push;

import static com.belrito.android.common.calls.controller.CallControllerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pushes for this device's registration, through the controller, to their notifications and calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPushNotificationsManagerTest {

    /**
     * Registration id stored in preferences during setUp and put into every payload that push()
     * builds.
     */
    private static final String REGISTRATION = "device-org.belrito.livemeeting-Android-alice";

    private Application app;
    private NotificationManager notifications;
    private CallController controller;
    /** The host callbacks the library made, by name. */
    private final List<String> told = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants RECORD_AUDIO to the application before the controller is created.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Records each callback name, then answers false for boolean methods, 0 for int methods
        // and null otherwise.
        ICallCallbacks host = (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    told.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        controller = (CallController) CallingModule.initLiveMeeting(app, host);
        // The resolver calls back synchronously with the title "Meeting" for any number.
        controller.configureLiveMeeting((number, listener) -> listener.onCallInfoUpdated("Meeting", null, null),
                Activity.class, "Live Meeting");
        // Pushes are matched against this stored id. The last test replaces the payload's id and
        // sees the push refused.
        InternalCallSharedPreferences.setRegistrationId(REGISTRATION);
    }

    /**
     * Builds a payload from a type and alternating key/value pairs, after putting the registration
     * id and type first. For example, push("X", "a", "1") gives {registrationId=REGISTRATION,
     * type=X, a=1}. A pair with the key "registrationId" or "type" overrides the default, and an
     * odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> push(String type, String... keysAndValues) {
        HashMap<String, String> data = new HashMap<>();
        data.put("registrationId", REGISTRATION);
        data.put("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * Returns null when nothing is posted under the id; otherwise it returns the notification's
     * main text.
     */
    private String text(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void voicemailRingSplashAndDeregistrationPushesReachTheirResults() {
        // A voicemail push with newMessages=3 sets the controller's count to 3 and puts that
        // number into the text of notification 7.
        assertTrue(controller.onNewPushNotification(push(PushNotification.TYPE_VOICE_MAIL, "newMessages", "3")));
        assertEquals(3, controller.getVMCount());
        assertTrue(text(7).contains("3"));

        assertTrue(controller.onNewPushNotification(push(PushNotification.TYPE_RING_SPLASH, "sender", "Bob",
                "callingNumber", "sip:5550100@example.org")));
        assertNotNull(shadowOf(notifications).getNotification(10));

        // A deregistration push removes the stored registration id.
        assertTrue(controller.onNewPushNotification(push(PushNotification.TYPE_DEREGISTRATION,
                "reason", "RegistrationFailed")));
        assertNull(InternalCallSharedPreferences.getRegistrationId());
    }

    @Test
    public void newCallPushSignsSipInAndGoesToTheVoipClientAsDoesACallUpdate() throws Exception {
        // the meeting call makes the VoIP clients; the registered one is not signed in
        controller.startVoIPCall("<config><sip domain=\"example.org\"/></config>", "sip:meeting@conf.example.org",
                "token", true);
        controller.updateConfiguration("alice", true, true, true, true);
        assertFalse(controller.getSipConnectionManager().isSipConnected());

        // The handoff to the host happens asynchronously, so the test waits for the callback name
        // before checking the SIP connection.
        assertTrue(controller.onNewPushNotification(push(PushNotification.TYPE_NEW_CALL, "sender", "Alice")));
        await("the new call handed on", () -> told.contains("onNewCallPushNotification"));
        assertTrue(controller.getSipConnectionManager().isSipConnected());
        // A call-status-change push is accepted, but no notification is posted under id 8.
        assertTrue(controller.onNewPushNotification(push(PushNotification.TYPE_CALL_STATUS_CHANGE)));
        assertNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void newCallPushWithSipOffIsAMissedCall() {
        // Every configuration flag is off here. The same push therefore counts one missed call,
        // names the sender in notification 8, and never reaches the host's new-call callback.
        controller.updateConfiguration("alice", false, false, false, false);
        assertTrue(controller.onNewPushNotification(push(PushNotification.TYPE_NEW_CALL, "sender", "Alice")));
        assertEquals(1, controller.getNewMissedCallsCount());
        assertTrue(text(8).contains("Alice"));
        assertFalse(told.contains("onNewCallPushNotification"));
    }

    @Test
    public void pushesForAnotherRegistrationOrOfUnknownTypeAreIgnored() {
        // The payload is valid apart from its registration id. Both this push and the unknown type
        // are refused without changing the voicemail count or posting any notification.
        HashMap<String, String> other = push(PushNotification.TYPE_VOICE_MAIL, "newMessages", "2");
        other.put("registrationId", "another-device");
        assertFalse(controller.onNewPushNotification(other));
        assertFalse(controller.onNewPushNotification(push("UNKNOWN")));
        assertEquals(0, controller.getVMCount());
        assertEquals(0, shadowOf(notifications).size());
    }
}
