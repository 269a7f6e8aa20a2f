/*
 * Exercises each group of XsiRequestManager calls against a local XSI server that is restarted
 * from its seed file before every test, so writes never carry over between tests. Most tests
 * follow the same pattern: read a setting, change it, send it back, then read it again to check
 * what the server kept. The manager helper builds a manager for any user, secret, token type,
 * domain and failure listener. Token type -1 means a password and 0 a bearer token, as the sign-in
 * test shows. Separate tests cover sign-in failures and a gateway error page.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.http.AuthenticateInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import xsiserver.XsiServer;

/**
 * Each kind of request of XsiRequestManager against the stand-in XSI server (a fresh copy of its seed data per test).
 */
@RunWith(RobolectricTestRunner.class)
public class XsiRequestManagerTest {

	/**
	 * The seeded user that the default manager signs in as; its password is "alice-secret".
	 */
	private static final String USER = "alice@xsi.test";
	private static final String ACTIONS = "/com.broadsoft.xsi-actions/";

	private final Context context = RuntimeEnvironment.getApplication();
	private XsiServer server;
	private String domain;
	private XsiRequestManager xsi;

	/**
	 * A new server per test keeps the seed data unchanged for the next test.
	 */
	@Before
	public void startServer() throws Exception {
		server = new XsiServer(0, -1, new File("stubs/java/xsiserver/data.xml"));
		domain = "http://127.0.0.1:" + server.getHttpPort();
		xsi = manager(USER, "alice-secret", -1, domain, null);
	}

	@After
	public void stopServer() {
		xsi.release();
		server.stop();
	}

	/**
	 * All managers share the same context, actions path and agent string, and differ only in the
	 * given user, secret, token type, domain and failure listener.
	 */
	private XsiRequestManager manager(String user, String secret, int tokenType, String domain,
			XsiListener listener) {
		return new XsiRequestManager(context, new XsiCredentials(user, secret, tokenType, domain, ACTIONS, true),
				listener, "test-agent");
	}

	@Test
	public void signsInOverHttpAndHttpsWithPasswordDigestOrTokenAndReadsTheVersion() throws Exception {
		// Static calls made before any sign-in: the authentication options the server offers, and
		// the SSO identity providers for the user.
		AuthenticateInfo info = XsiRequestManager.getAuthenticateInfo(context, "test-agent", domain);
		assertTrue(info.hasBearer() && info.hasBroadWorksSSO());
		assertEquals("https://sso.xsi.test/idp",
				XsiRequestManager.getSsoIdpList("test-agent", domain, USER).get(0).getUrl());

		assertEquals(21, xsi.getVersion().getMajorVersion());
		// The long-lived bearer token is then used as the secret with token type 0, and the
		// profile read succeeds.
		String token = XsiRequestManager.getLongLiveToken("test-agent", domain, USER, "alice-secret").getBearer();
		assertEquals("Alice", manager(USER, token, 0, domain, null).getProfileRequest().getFirstName());
		assertNotNull(xsi.getXSILoginToken());
		assertEquals("Bob", manager("bob@xsi.test", "bob-secret", -1, domain, null).getProfileRequest()
				.getFirstName());

		// Restarted with a second port argument of 0, which gives the server an HTTPS port. The
		// domain is then passed without a scheme.
		server.stop();
		server = new XsiServer(0, 0, new File("stubs/java/xsiserver/data.xml"));
		XsiRequestManager secure = manager(USER, "alice-secret", -1, "127.0.0.1:" + server.getHttpsPort(), null);
		try {
			// signing in with the user's password trusts no certificate the system doesn't
			XsiRequestManager.getLongLiveToken("test-agent", "127.0.0.1:" + server.getHttpsPort(), USER, "alice-secret");
			fail();
		} catch (XsiException expected) {
		}
		// The same HTTPS request succeeds for the manager, unlike the static token request just
		// above.
		assertEquals("acme", secure.getProfileRequest().getServiceProviderId());
		// The same manager still reads the profile after the change, so it goes on signing in with
		// the new password.
		secure.updatePassword("alice-secret", "new-secret");
		assertEquals("Alice", secure.getProfileRequest().getFirstName());
	}

	@Test
	public void aWrongPasswordIsRefusedAndReported() throws Exception {
		// The listener is counted, and exactly one report is expected for one refused profile
		// read.
		AtomicInteger failures = new AtomicInteger();
		try {
			manager(USER, "wrong", -1, domain, failures::incrementAndGet).getProfileRequest();
			fail();
		} catch (UnauthorizedXsiException expected) {
			assertEquals(1, failures.get());
		}
		try {
			// A wrong old password fails the change with XsiRequestException. The manager stays
			// signed in with its original password.
			xsi.updatePassword("wrong", "other");
			fail();
		} catch (XsiRequestException expected) {
			assertEquals("Alice", xsi.getProfileRequest().getFirstName());
		}
	}

	@Test
	public void forwardingAndDoNotDisturbAreSetThenReadBack() throws Exception {
		// Service 201 starts inactive in the seed data. It is turned on with a forward-to number,
		// written, and read back.
		CallForwardData always = xsi.getCallForwardServicesRequest(201);
		assertFalse(always.isActive());
		always.setActive(true);
		always.setForwardToPhoneNumber("+15550104321");
		xsi.putCallForwardServicesRequest(201, always);
		CallForwardData read = xsi.getCallForwardServicesRequest(201);
		assertTrue(read.isActive());
		assertEquals("+15550104321", read.getForwardToPhoneNumber());
		assertEquals(3, xsi.getCallForwardServicesRequest(202).getNumberOfRings());

		// A new, otherwise empty object with only active set is enough to switch on service 200.
		CallForwardData dnd = new CallForwardData();
		dnd.setActive(true);
		xsi.putCallForwardServicesRequest(200, dnd);
		assertTrue(xsi.getCallForwardServicesRequest(200).isActive());
		assertTrue(xsi.getBroadWorksRemoteOfficeEnabledServiceRequest());
		assertTrue(xsi.getCallFromBlockIDRequest());
		assertTrue(xsi.getCallSettingsSupportedServicesRequest().isFeatureSupported(212));
	}

	@Test
	public void anErrorPageInsteadOfAnXsiAnswerIsAFailure() throws Exception {
		// This server answers every request with a 502 HTML page. The manager must raise
		// HttpXsiException instead of treating the page as an XSI answer.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", exchange -> {
			byte[] page = "<html><body>Bad Gateway</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(502, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		gateway.start();
		try {
			manager(USER, "alice-secret", -1, "http://127.0.0.1:" + gateway.getAddress().getPort(), null)
					.deleteCallLogRequest();
			fail();
		} catch (HttpXsiException expected) {
		} finally {
			// Stops the gateway with no delay, in finally, so its port is freed even when the
			// assertion fails.
			gateway.stop(0);
		}
	}

	@Test
	public void ringSettingsAreSetDeletedAndReadBack() throws Exception {
		SimRingData simRing = xsi.getSimRingServicesRequest();
		assertEquals(Arrays.asList("+15550102222", "+15550103333"), simRing.getPhoneNumbers());
		// Deleting one seeded number leaves only the other. Turning the setting off is then
		// written from the object read earlier.
		assertTrue(xsi.deleteSimultaneousRingLocServicesRequest("+15550102222"));
		assertEquals(Arrays.asList("+15550103333"), xsi.getSimRingServicesRequest().getPhoneNumbers());
		simRing.setActive(false);
		xsi.putSimRingServicesRequest(simRing);
		assertFalse(xsi.getSimRingServicesRequest().isActive());

		SequentialRingData sequential = xsi.getSequentialRingServicesRequest();
		// The new number is appended to the fetched list. After a seeded number is deleted, the
		// server keeps the remaining seed first and the new one last.
		sequential.getPhoneNumbers().add("+15550101111");
		xsi.putSequentialRingServicesRequest(sequential);
		assertTrue(xsi.deleteSequentialRingLocServicesRequest("+15550104444"));
		assertEquals(Arrays.asList("+15550105555", "+15550101111"),
				xsi.getSequentialRingServicesRequest().getPhoneNumbers());

		xsi.putCallWaitingServicesRequest(false);
		assertFalse(xsi.getCallWaitingServicesRequest());
	}

	@Test
	public void anywhereLocationsAndMobilityAreKept() throws Exception {
		BroadWorksAnywhereLocData office = new BroadWorksAnywhereLocData();
		office.setTelephoneNumber("+15550106000");
		office.setDescription("Office");
		// added to a list left empty
		assertTrue(xsi.deleteBroadWorksAnywhereLocServicesRequest("+15550106666"));
		// The location is posted first and then updated by its number with active set. The read
		// shows a single active location with the given description.
		xsi.postBroadWorksAnywhereLocServicesRequest(office);
		office.setActive(true);
		xsi.putBroadWorksAnywhereLocServicesRequest("+15550106000", office);
		BroadWorksAnywhereData anywhere = xsi.getBroadWorksAnywhereServicesRequest();
		assertEquals(1, anywhere.getLocations().size());
		assertEquals("Office", anywhere.getLocations().get(0).getDescription());
		assertTrue(anywhere.getLocations().get(0).isActive());
		assertEquals(Arrays.asList("+15550100500", "+15550100501"), xsi.getBroadWorksPortalNumbers());

		// The same boolean flag is passed on both the read and the write of the mobility setting.
		BroadWorksMobilityData mobility = xsi.getBroadWorksMobilityServicesRequest(true);
		assertEquals("Both", mobility.getPhonesToRing());
		mobility.setPhonesToRing("Fixed");
		xsi.putBroadWorksMobilityServicesRequest(mobility, true);
		assertEquals("Fixed", xsi.getBroadWorksMobilityServicesRequest(true).getPhonesToRing());
		// The first mobile identity's URI is used to switch its calling line ID on, and the change
		// is then read back.
		BroadWorksMobileIdentity identity = xsi.getBroadWorksMobilityMobileIdentitiesRequest().get(0);
		xsi.putMobilityCallingLineIdState(identity.getIdentityUri(), true);
		assertTrue(xsi.getMobilityCallingLineIdState(identity.getIdentityUri()).isCallingLineIdEnabled());
		assertEquals("+15550108888", xsi.getBroadWorksMobilityMobileIdentityRequest("+15550108888")
				.getMobileNumber());
	}

	@Test
	public void callLogsAreReadAndDeleted() throws Exception {
		CallLogData logs = xsi.getCallLogServiceRequest();
		assertEquals("Bob Baker", logs.getPlaced().get(0).getName());
		assertEquals("1003", logs.getReceived().get(0).getPhoneNumber());
		CallLogInfo missed = logs.getMissed().get(0);
		// Deleting the single missed entry empties that list. The delete-all call then also
		// empties the placed list.
		assertTrue(xsi.deleteUserCallLogRequest(missed));
		assertTrue(xsi.getCallLogServiceRequest().getMissed().isEmpty());
		assertTrue(xsi.deleteCallLogRequest());
		assertTrue(xsi.getCallLogServiceRequest().getPlaced().isEmpty());

		// The enhanced log is a separate store, seeded with one received entry and cleared by its
		// own delete.
		assertEquals(1, xsi.getEnhancedCallLogRequest().getReceived().size());
		assertTrue(xsi.deleteAllEnhancedCallLogRequest());
		assertTrue(xsi.getEnhancedCallLogRequest().getReceived().isEmpty());
	}

	@Test
	public void theDirectoryIsSearchedPageByPage() throws Exception {
		List<Integer> pages = new ArrayList<>();
		AtomicReference<ArrayList<ContactInfo>> found = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// An empty search string with start 0 returns all enterprise entries. They arrive in pages
		// of 2, 2 and 1, and the fifth contact completes the result.
		xsi.searchDirectory("", new DirectoryContactsSearchListener() {
			@Override
			public void onSearchUpdated(ArrayList<ContactInfo> page, String search, SubDirectoryTypes type,
					int total) {
				pages.add(page.size());
			}

			@Override
			public void onSearchCompleted(ArrayList<ContactInfo> contacts, String search) {
				found.set(contacts);
				done.countDown();
			}

			@Override
			public void onSearchFailed(XsiException e) {
				// A failure also releases the latch, so the test fails on the assertions below
				// instead of hanging.
				done.countDown();
			}
		}, 0, Arrays.asList(SubDirectoryTypes.ENTERPRISE));
		// Waits at most 10 seconds for the search to complete or fail.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(2, 2, 1), pages);
		assertEquals("Meet-Me", found.get().get(4).getFirstName());

		ArrayList<ContactInfo> carol = xsi.getContactInfoByNumber("1003", Arrays.asList(SubDirectoryTypes.ENTERPRISE));
		assertEquals("Chen", carol.get(0).getLastName());
		assertEquals("+15550100900", xsi.getCachedBridgeNumber("bridge1@xsi.test").getNumber());
	}

	@Test
	public void meetMeAndCollaborationRoomsAreFoundAndCreated() throws Exception {
		MeetMeConferenceRoomData weekly = xsi.getMeetMeConferenceRoomData("Weekly");
		assertEquals("7001", weekly.getConferenceId());
		assertEquals("2026-12-14T09:00:00", weekly.getStartTime());
		// Creating a room for the bridge gives it an id that a lookup by name returns, and the new
		// room is active.
		MeetMeConferenceRoomData standup = xsi.setMeetMeConferenceRoomData("Standup", "bridge1@xsi.test");
		assertEquals(standup.getConferenceId(), xsi.getMeetMeConferenceRoomData("Standup").getConferenceId());
		assertTrue(xsi.getMeetMeConferenceRoomData("Standup").isActive());
		assertFalse(weekly.isActive());
		// Activating the inactive room keeps its start time.
		xsi.activateMeetMeConference(weekly);
		assertEquals(weekly.getStartTime(), xsi.getMeetMeConferenceRoomData("Weekly").getStartTime());
		assertTrue(xsi.getMeetMeConferenceRoomData("Weekly").isActive());

		assertEquals("alice-room", xsi.getUVSDataRequest().getRoomId());
		assertTrue(xsi.postUVSInstantRoomRequest().startsWith("room"));
	}

	@Test
	public void dialMakesACallThatIsListedAndLogged() throws Exception {
		// Dialling returns a call id that is first in the call list. Its details name the remote
		// party from the directory.
		CallInfoData call = xsi.startNewCallbackServiceRequest("1002");
		assertEquals(call.getCallId(), xsi.getAllCallsRequest().getCalls().get(0).getCallId());
		CallsCallDetailsData details = xsi.getCallDetailsRequest(call.getCallId());
		// the user's mobility rings both phones: a call-back, alerting first
		assertEquals("Alerting", details.getState());
		assertEquals("tel:1002", details.getRemoteAddress());
		assertEquals("Bob Baker", details.getRemoteName());
		// Two placed entries: the seeded one plus the call just made.
		assertEquals(2, xsi.getCallLogServiceRequest().getPlaced().size());
		assertTrue(xsi.getCallingPartyNumberRequest("+15550100001", "1002").startsWith("+1555019"));
	}

	@Test
	public void voiceMessagesAreListedPlayedMarkedAndDeleted() throws Exception {
		// Two seeded messages, the first unread. The pending count is a string, "1" at the start.
		ArrayList<CallLogInfo> messages = xsi.getVoiceMessagesRequest();
		assertEquals(2, messages.size());
		assertFalse(messages.get(0).isRead());
		assertEquals("1", xsi.getPendingVoiceMessagesRequest().get("newMessages"));
		xsi.markAsReadVoiceMessagesRequest("m1");
		assertEquals("0", xsi.getPendingVoiceMessagesRequest().get("newMessages"));
		// A null id marks every message unread, so the count rises to "2".
		xsi.markAsUnreadVoiceMessagesRequest(null);
		assertEquals("2", xsi.getPendingVoiceMessagesRequest().get("newMessages"));
		// The first four bytes of message m1's audio are "RIFF".
		assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(xsi.getVoiceMessagesRequest("m1"), 4));
		assertTrue(xsi.deleteVoiceMessagesRequest("m2"));
		assertEquals(1, xsi.getVoiceMessagesRequest().size());
		xsi.putRefreshVoiceMessagesRequest();

		assertTrue(xsi.getVoiceMessagingServiceRequest().isActive());
		BroadWorksVoiceGreetingsData greetings = xsi.getVoiceGreetingsServiceRequest();
		greetings.setBusyGreeting("Personal");
		xsi.putVoiceGreetingsServiceRequest(greetings);
		assertEquals("Personal", xsi.getVoiceGreetingsServiceRequest().getBusyGreeting());
	}

	@Test
	public void callCenterQueuesAndAgentStateAreReadAndSet() throws Exception {
		UserProfileData profile = xsi.getProfileRequest();
		// The boolean differs between the first read (false) and the re-read after the write
		// (true).
		CallCenterData callCenter = xsi.getCallCenterServicesRequest(profile, false);
		assertEquals("Support Queue", callCenter.getCallCenterQueues().get(0).getName());
		assertEquals("Lunch", callCenter.getUnavailableCodesData().getCodes().get("10"));
		callCenter.setAgentState("Unavailable");
		// The agent state and the second queue's availability are changed on the fetched object,
		// written, and then checked on the re-read.
		callCenter.getCallCenterQueues().get(1).setAvailable(true);
		xsi.putCallCenterServicesRequest(callCenter);
		CallCenterData read = xsi.getCallCenterServicesRequest(profile, true);
		assertEquals("Unavailable", read.getAgentState());
		assertTrue(read.getCallCenterQueues().get(1).isAvailable());
	}

	@Test
	public void securityClassificationProfileDevicesAndAssistantAreKept() throws Exception {
		SecurityClassificationData classification = xsi.getSecurityClassificationServiceRequest();
		assertEquals(Arrays.asList("Unclassified", "Confidential", "Secret"), classification.getAllowedLevels());
		// Setting the override level to one of the allowed levels is read back as that level.
		xsi.putSecurityClassificationServiceRequest("Secret");
		assertEquals("Secret", xsi.getSecurityClassificationServiceRequest().getOverrideLevel());

		assertEquals("1001", xsi.getProfileRequest().getExtension());
		assertEquals("alice-desk", xsi.getAccessDevices().get(0).getDeviceName());
		// A device token is requested for the named device with "Group" as the second argument,
		// and it must not be null.
		assertNotNull(xsi.getDeviceToken("alice-mobile", "Group"));
		assertEquals("*78", xsi.getFACServiceRequest().getCodes().get("Do Not Disturb Activation"));
		assertEquals("On Demand", xsi.getCallRecordingModeServiceRequest());
		PersonalAssistantData assistant = xsi.getPersonalAssistantServiceRequest();
		// The presence is changed on the fetched object, written, and read back.
		assistant.setPresence("Business Trip");
		xsi.putPersonalAssistantServiceRequest(assistant);
		assertEquals("Business Trip", xsi.getPersonalAssistantServiceRequest().getPresence());
	}
}
