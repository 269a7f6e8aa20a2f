package com.belrito.android.xsilibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

	private static final String PACKAGE = "org.belrito.livemeeting";

	@Before
	public void installKeyStore() {
		AndroidKeyStoreStandIn.install();
	}

	@After
	public void uninstallKeyStore() {
		AndroidKeyStoreStandIn.uninstall();
	}

	/** PreferenceDatabaseAdapter keeps its database password as encrypt gives it and reads it back with decrypt. */
	@Test
	public void decryptGivesBackWhatEncryptStored() {
		Context ctx = RuntimeEnvironment.getApplication();

		String stored = CryptoUtils.encrypt(ctx, PACKAGE, "q8ks0e3vt1");
		assertNotEquals("q8ks0e3vt1", stored);
		assertEquals("q8ks0e3vt1", CryptoUtils.decrypt(PACKAGE, stored));
		// the second password is encrypted with the same key pair
		assertEquals("second", CryptoUtils.decrypt(PACKAGE, CryptoUtils.encrypt(ctx, PACKAGE, "second")));

		// without the key (another alias) the result is null, so the adapter starts a new database
		assertNull(CryptoUtils.decrypt("other.package", stored));
	}
}
