/*
 * Checks that CallSharedPreferences settings start at their defaults, that setters change what
 * getters return, and that the values are stored through PreferenceManager, where a new manager
 * reads them as strings. Also checks that the push registration id and token can be set and
 * cleared with null. setUp installs AndroidKeyStoreStandIn before CallingModule.init, and tearDown
 * deinitialises the controller before uninstalling it, so init and deinit both run while it is
 * installed.
 */
package com.belrito.android.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.xsilibrary.util.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class CallSharedPreferencesTest {

    private Application app;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // The host proxy returns false for boolean methods, 0 for int methods and null otherwise,
        // so callbacks with primitive return types never unbox null.
        CallingModule.init(app, (ICallCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICallCallbacks.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
    }

    @After
    public void tearDown() {
        CallController.getInstance().deinit();
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void settingsStartAtTheirDefaultsAndPersistInTheLibraryStore() {
        // Defaults: VoIP over cellular and VoIP mode are on, while logging, log writing, crash
        // reporting and call quality info are off.
        assertTrue(CallSharedPreferences.isVoipOverCellularEnabled());
        assertTrue(CallSharedPreferences.isVoipModeActive());
        assertFalse(CallSharedPreferences.isLoggingEnabled() || CallSharedPreferences.isLogWritingEnabled()
                || CallSharedPreferences.isCrashReportingEnabled() || CallSharedPreferences.isCallQualityInfoEnabled());

        CallSharedPreferences.setVoipModeActive(false);
        CallSharedPreferences.setLoggingEnabled(true);
        CallSharedPreferences.setLogWritingEnabled(true);
        CallSharedPreferences.setCrashReportingEnabled(true);
        CallSharedPreferences.setCallQualityInfoEnabled(true);
        assertFalse(CallSharedPreferences.isVoipModeActive());
        assertTrue(CallSharedPreferences.isLoggingEnabled() && CallSharedPreferences.isLogWritingEnabled()
                && CallSharedPreferences.isCrashReportingEnabled() && CallSharedPreferences.isCallQualityInfoEnabled());

        // what a later start of the application reads from the database
        PreferenceManager afterRestart = new PreferenceManager(app);
        // Values are stored as the strings "false" and "true" under keys prefixed "call_pref_".
        assertEquals("false", afterRestart.getPreference("call_pref_voip_mode_active", null));
        assertEquals("true", afterRestart.getPreference("call_pref_logging", null));
    }

    @Test
    public void pushRegistrationIsKeptUntilClearedWithNull() {
        // With nothing stored yet, the registration id reads null.
        assertNull(InternalCallSharedPreferences.getRegistrationId());
        InternalCallSharedPreferences.setRegistrationId("device-1-Android-alice");
        InternalCallSharedPreferences.setToken("token-1");
        assertEquals("device-1-Android-alice", InternalCallSharedPreferences.getRegistrationId());
        // Setting null removes the stored value. After setToken(null), a new manager reads null
        // for "internal_pref_push_token".
        InternalCallSharedPreferences.setRegistrationId(null);
        InternalCallSharedPreferences.setToken(null);
        assertNull(InternalCallSharedPreferences.getRegistrationId());
        assertNull(new PreferenceManager(app).getPreference("internal_pref_push_token", null));
    }
}
