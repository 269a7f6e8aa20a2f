/*
 * Registers this device for pushes through the call controller and checks the server's record of
 * it, then unregisters and checks that the record is gone. setUp starts the server, builds a
 * request manager for the test user, and gives the controller host callbacks that hand out a fixed
 * push token. The test reads the stored registrations straight from the server over HTTP, so it
 * does not depend on what the controller reports.
 */
package com.belrito.android.common.push;

import static com.belrito.android.common.calls.controller.CallControllerTest.await;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.XsiCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import xsiserver.XsiServer;

/**
 * This device's push registration, made and removed on the stand-in XSI server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPNRegistrationManagerTest {

    /**
     * Path prefix of the actions service. It is shared by the request manager's credentials and by
     * the direct GET in registrations(), so both reach the same tree.
     */
    private static final String ACTIONS = "/com.broadsoft.xsi-actions/";

    private XsiServer server;
    private XsiRequestManager xsi;
    private CallController controller;

    @Before
    public void setUp() throws Exception {
        // The port is not fixed here; every later URL reads it back through getHttpPort().
        server = new XsiServer(0, -1, new File("stubs/java/xsiserver/data.xml"));
        xsi = new XsiRequestManager(RuntimeEnvironment.getApplication(), new XsiCredentials("alice@xsi.test",
                "alice-secret", -1, "http://127.0.0.1:" + server.getHttpPort(), ACTIONS, true), null, "test-agent");
        // Host callbacks built as a dynamic proxy. Boolean methods answer false and int methods
        // answer 0. getCallPushToken answers "token-1", which the test later finds under a name
        // element on the server. Every other method answers null.
        ICallCallbacks host = (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0
                            : method.getName().equals("getCallPushToken") ? "token-1" : null;
                });
        controller = (CallController) CallingModule.init(RuntimeEnvironment.getApplication(), host);
        // The controller is given the request manager built above, so its push registration goes
        // to this server for the same user.
        controller.configure("alice@xsi.test", true, false, false, false, false, false, true, (number, listener) -> { },
                xsi, Activity.class);
        controller.updateConfiguration("alice@xsi.test", true, true, false, true);
        // The secure ANDROID_ID is set to "a1b2", which becomes the first part of the expected
        // registration id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2");
    }

    @After
    public void tearDown() {
        xsi.release();
        server.stop();
    }

    /**
     * Fetches the user's push registrations as raw text. It sends Basic credentials built from
     * "user:password" in UTF-8 and returns the whole response body.
     */
    private String registrations() throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort()
                + ACTIONS + "v2.0/user/alice@xsi.test/profile/PushNotificationRegistrations")
                .openConnection();
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("alice@xsi.test:alice-secret".getBytes(StandardCharsets.UTF_8)));
        return new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void registrationIsStoredOnTheServerAndDeletedOnUnregister() throws Exception {
        String id = "a1b2" + RuntimeEnvironment.getApplication().getPackageName() + "-Android-alice@xsi.test";
        controller.refreshPushToken();
        // The refresh finishes off the calling thread, so the test polls the stored preference
        // until it holds the id before querying the server.
        await("the registration", () -> id.equals(InternalCallSharedPreferences.getRegistrationId()));
        String stored = registrations();
        assertTrue(stored, stored.contains("<registrationId>" + id + "</registrationId>"));
        assertTrue(stored, stored.contains("<name>token-1</name>"));
        assertTrue(stored, stored.contains("<event>NEW_CALL</event>"));

        // Unregistering clears the stored id once it completes. The server listing must then no
        // longer contain the id at all.
        controller.unregisterPushToken();
        await("the delete", () -> InternalCallSharedPreferences.getRegistrationId() == null);
        assertTrue(registrations(), !registrations().contains(id));
    }
}
