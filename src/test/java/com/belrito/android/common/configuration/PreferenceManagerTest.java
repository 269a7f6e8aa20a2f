/*
 * Tests PreferenceManager as a password-protected key-value database. A later write to a key
 * replaces the earlier one. A second manager on the same context reads and deletes what the first
 * wrote. Clearing the default shared preferences loses the database password, so a new manager
 * starts empty. The AndroidKeyStoreStandIn is installed before each test and uninstalled after it.
 */
package com.belrito.android.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belrito.android.xsilibrary.util.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Before
    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void uninstallKeyStore() {
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void storesOneValuePerKeyReadsItBackAcrossManagersAndDeletesIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager first = new PreferenceManager(ctx);
        // A missing key returns the default passed in.
        assertEquals("none", first.getPreference("voip", "none"));
        first.storePreference("voip", "true");
        // The second write to "voip" replaces the first, so "false" is read back.
        first.storePreference("voip", "false");
        first.storePreference("other", "x");

        // a new manager finds the database password again and reads what the first stored
        PreferenceManager second = new PreferenceManager(ctx);
        assertEquals("false", second.getPreference("voip", null));
        second.deletePreference("voip");
        // A deletion by the second manager is visible to the first, and it affects only that key.
        assertNull(first.getPreference("voip", null));
        assertEquals("x", first.getPreference("other", null));
    }

    @Test
    public void lostPasswordStartsAnEmptyDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        new PreferenceManager(ctx).storePreference("token", "abc");
        // Clearing the default shared preferences is how the test loses the password; the new
        // manager then reads null for the stored "token".
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        assertNull(new PreferenceManager(ctx).getPreference("token", null));
    }
}
