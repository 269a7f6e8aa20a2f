/*
 * Signs in to a local XSI server as the seeded user and prints the results of a few library calls:
 * version, profile, a forwarding setting written and read back, a directory lookup, a dialled call
 * with its state, placed-call logs and pending voice mail. It asserts nothing, so only an
 * exception fails it. The server and the request manager are released in finally, whatever
 * happens.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import xsiserver.XsiServer;

/**
 * The XSI library's example (Android's classes come from Robolectric): starts the stand-in XSI server, signs in as
 * alice and prints what a few of the library's calls bring back. Run: mvn -B test -Dtest=XsiLibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class XsiLibraryExample {

	@Test
	public void run() throws Exception {
		// The port comes from the system property xsi.server.port and falls back to 0; the actual
		// port is read back just after.
		XsiServer server = new XsiServer(Integer.getInteger("xsi.server.port", 0), -1,
				new File("stubs/java/xsiserver/data.xml"));
		Context context = RuntimeEnvironment.getApplication();
		String domain = "http://127.0.0.1:" + server.getHttpPort();
		// Token type -1 pairs with a password here, as it does in XsiRequestManagerTest.
		XsiRequestManager xsi = new XsiRequestManager(context, new XsiCredentials("alice@xsi.test",
				"alice-secret", -1, domain, "/com.broadsoft.xsi-actions/", false), null, "xsi-example");
		try {
			System.out.println("XSI server: " + domain + ", version " + xsi.getVersion().getMajorVersion());
			UserProfileData me = xsi.getProfileRequest();
			System.out.println("signed in as " + me.getFirstName() + " " + me.getLastName() + ", number "
					+ me.getNumber() + ", extension " + me.getExtension());

			// Reads service 201, turns it on, writes it back, then reads it again, so the printed
			// value comes from the server rather than from the local object.
			CallForwardData always = xsi.getCallForwardServicesRequest(201);
			always.setActive(true);
			xsi.putCallForwardServicesRequest(201, always);
			always = xsi.getCallForwardServicesRequest(201);
			System.out.println("forward always: " + always.isActive() + " to " + always.getForwardToPhoneNumber());

			for (ContactInfo contact : xsi.getContactInfoByNumber("1002",
					Arrays.asList(SubDirectoryTypes.ENTERPRISE))) {
				System.out.println("directory, 1002: " + contact.getFirstName() + " " + contact.getLastName());
			}
			// The returned call id is used straight away to ask the server for that call's state.
			CallInfoData call = xsi.startNewCallbackServiceRequest("1002");
			System.out.println("dialled 1002: call " + call.getCallId() + ", "
					+ xsi.getCallDetailsRequest(call.getCallId()).getState());
			for (CallLogInfo log : xsi.getCallLogServiceRequest().getPlaced()) {
				System.out.println("placed: " + log.getName() + " " + log.getPhoneNumber() + " at " + log.getTime());
			}
			System.out.println("voice mail: " + xsi.getPendingVoiceMessagesRequest());
		} finally {
			xsi.release();
			server.stop();
		}
	}
}
