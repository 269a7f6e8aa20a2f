/*
 * Checks the notifications the calling library posts: the ongoing-call notification from a
 * foreground service during a live-meeting call, the counted missed-calls notification with its
 * listeners, and the voicemail, Xsi calling and ring splash notifications. Each tap intent must
 * open the hosting Activity class with the expected action or call id. setUp builds a live-meeting
 * controller whose host proxy names the application "Live Meeting". The await helper comes from
 * CallControllerTest.
 */
package com.belrito.android.common.notification;

import static com.belrito.android.common.calls.controller.CallControllerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.service.IncallStateNotificationForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The calling library's notifications, shown through a controller configured with a hosting class.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationManagerTest {

    private Application app;
    private NotificationManager notifications;
    private CallController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The proxy returns false and 0 for primitive return types, "Live Meeting" for
        // getApplicationName, and null for everything else.
        ICallCallbacks host = (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0
                            : method.getName().equals("getApplicationName") ? "Live Meeting" : null;
                });
        // The cast exposes getAppNotificationManager and getNewMissedCallsCount, which the tests
        // call on the concrete controller.
        controller = (CallController) CallingModule.initLiveMeeting(app, host);
        controller.configureLiveMeeting((number, listener) -> listener.onCallInfoUpdated("Meeting", null, null),
                Activity.class, "Live Meeting");
    }

    /** The activity intent that a tap on the notification sends (immutable, as Android 12 and later require). */
    static Intent tap(Notification notification) {
        // Every use of tap also asserts that the content intent is immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void ongoingCallNotificationIsShownDuringTheCallAndGoneAfterIt() throws Exception {
        controller.startVoIPCall("<config><sip domain=\"example.org\"/></config>", "sip:meeting@conf.example.org",
                "token", true);
        await("the call", () -> controller.getCurrentCall() != null
                && controller.getCurrentCall().getState() == Call.STATE_ACCEPTED);
        Call call = controller.getCurrentCall();

        // Robolectric only records the service start, so the test builds and starts the service
        // itself from the recorded intent to read its foreground notification.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(IncallStateNotificationForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<IncallStateNotificationForegroundService> service =
                Robolectric.buildService(IncallStateNotificationForegroundService.class, start).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(call.getDisplayName(), ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CallNotificationManager.ONGOING_CHANNEL_ID, ongoing.getChannelId());
        assertEquals(Activity.class.getName(), tap(ongoing).getComponent().getClassName());
        // The tap intent carries the current call's id in EXTRA_CALL_ID, with -1 meaning it is
        // absent.
        assertEquals(call.getId(), tap(ongoing).getIntExtra("EXTRA_CALL_ID", -1));

        // the system reports the service in the foreground, which the manager waits for before stopping it
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Ending the call stops the service. The test then destroys the service and expects no
        // notifications to remain.
        controller.endCall();
        await("the service stopped", () -> shadowOf(app).getNextStoppedService() != null);
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void missedCallsAreCountedAndNotifiedAndTheirTapOpensTheHostingClass() {
        CallNotificationManager manager = controller.getAppNotificationManager();
        List<String> heard = new ArrayList<>();
        // The proxy records each callback name. It returns the boolean from List.add, which Proxy
        // ignores for void methods.
        manager.addMessageNotifiable((ICallMessageNotifiable) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallMessageNotifiable.class}, (proxy, method, args) -> heard.add(method.getName())));

        manager.showMissedCallsNotification("Alice");
        // Missed calls use notification id 8. With one missed call, the text contains the caller's
        // name.
        Notification one = shadowOf(notifications).getNotification(8);
        assertTrue(one.extras.getString(Notification.EXTRA_TEXT).contains("Alice"));
        manager.showMissedCallsNotification("Bob");
        assertEquals(2, controller.getNewMissedCallsCount());
        // The second missed call reuses id 8, and the text now contains the count 2.
        Notification two = shadowOf(notifications).getNotification(8);
        assertTrue(two.extras.getString(Notification.EXTRA_TEXT).contains("2"));
        assertEquals(CallNotificationManager.CALL_CHANNEL_ID, two.getChannelId());
        assertEquals(Activity.class.getName(), tap(two).getComponent().getClassName());
        assertEquals(CallNotificationManager.ACTION_MISSED_CALLS, tap(two).getAction());

        // Cancelling resets the count to 0, removes notification 8, and notifies onMissedCallRead
        // once after the two onMissedCall callbacks.
        manager.cancelMissedCallsNotification();
        assertEquals(0, controller.getNewMissedCallsCount());
        assertNull(shadowOf(notifications).getNotification(8));
        assertEquals(List.of("onMissedCall", "onMissedCall", "onMissedCallRead"), heard);
    }

    @Test
    public void voicemailXsiCallAndRingSplashTapsOpenTheHostingClassWithTheirAction() {
        CallNotificationManager manager = controller.getAppNotificationManager();
        manager.showVoicemailNotification(3);
        manager.showXsiCallingNotification();
        manager.showRingSplashNotification();

        // Each row pairs a notification id with its expected tap action. The Xsi action is
        // compared with the literal "action_xsi_call".
        String[][] expected = {{"7", CallNotificationManager.ACTION_VOICEMAIL}, {"9", "action_xsi_call"},
            {"10", CallNotificationManager.ACTION_RING_SPLASH}};
        for (String[] one : expected) {
            Notification notification = shadowOf(notifications).getNotification(Integer.parseInt(one[0]));
            assertNotNull(one[1], notification);
            assertEquals(Activity.class.getName(), tap(notification).getComponent().getClassName());
            assertEquals(one[1], tap(notification).getAction());
        }
        // Only the voicemail and Xsi notifications are cancelled; the ring splash notification is
        // left in place.
        manager.cancelVoicemailNotification();
        manager.cancelXsiCallingNotification();
        assertNull(shadowOf(notifications).getNotification(7));
        assertNull(shadowOf(notifications).getNotification(9));
    }
}
