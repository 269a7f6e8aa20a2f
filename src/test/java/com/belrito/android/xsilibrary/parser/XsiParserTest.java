/*
 * Runs XsiParser over XML documents written inline and over the bodies that XsiWriter produces for
 * the same data objects. Each round trip checks that writer and parser agree on element names,
 * namespaces and value forms. The inline documents hold server answers the writer does not
 * produce, such as errors, message lists, directories, call logs and versions. Results are read
 * back through the parsed objects' getters, so a value that the writer drops or the parser skips
 * fails the matching assertion.
 */
package com.belrito.android.xsilibrary.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.http.BroadWorksProtocolVersion;
import com.belrito.android.xsilibrary.writer.XsiWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The parser on the documents of the library's requests, and on what the writer wrote for the same data.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiParserTest {

	/**
	 * A new instance per test, because JUnit creates a fresh object of the class for each test
	 * method.
	 */
	private final XsiParser parser = new XsiParser();
	private final XsiWriter writer = new XsiWriter();

	/**
	 * Prefixes an XML declaration so that each inline body reads as a complete document; the body
	 * carries no namespace unless it writes one itself.
	 */
	private static Reader xml(String body) {
		return new StringReader("<?xml version=\"1.0\"?>" + body);
	}

	@Test
	public void errorDocumentThrowsXsiRequestExceptionAndOtherBodiesDoNot() throws Exception {
		// An ErrorInfo document must throw, and the exception carries the summary text as its
		// message and the errorCode element as its code.
		try {
			parser.checkXsiResponse(xml("<ErrorInfo xmlns=\"http://schema.broadsoft.com/xsi\">"
					+ "<summary>[Error 4008] User not found</summary><errorCode>4008</errorCode></ErrorInfo>"));
			fail();
		} catch (XsiRequestException e) {
			assertEquals("[Error 4008] User not found", e.getMessage());
			assertEquals("4008", e.getErrorCode());
		}
		// A normal service document and a wholly empty body both pass without an exception.
		parser.checkXsiResponse(xml("<CallWaiting><active>true</active></CallWaiting>"));
		parser.checkXsiResponse(new StringReader(""));
		// HttpRetriever tells a plain-text error body by an exception other than XsiRequestException
		try {
			// Text that is not XML must raise an XsiException but not its XsiRequestException
			// subtype; the first catch fails the test if the subtype arrives.
			parser.checkXsiResponse(new StringReader("Service Unavailable"));
			fail();
		} catch (XsiRequestException e) {
			fail();
		} catch (XsiException expected) {
		}
		try {
			// A null reader makes the parse method throw NetworkProblemException.
			parser.parseCallWaitingServicesXmlResponse(null);
			fail();
		} catch (NetworkProblemException expected) {
		}
	}

	@Test
	public void callSettingsReadWhatTheWriterWrote() throws Exception {
		CallForwardData noAnswer = new CallForwardData();
		noAnswer.setActive(true);
		// The number holds an ampersand and spaces, so the round trip also checks that the writer
		// escapes them and the parser restores them.
		noAnswer.setForwardToPhoneNumber("+4930 & 1");
		noAnswer.setNumberOfRings(4);
		// Service id 202 is written as CallForwardingNoAnswer in the XSI namespace, which the next
		// assertion checks.
		String body = writer.writeCallForwardServicesXml(202, noAnswer);
		assertTrue(body.contains("<CallForwardingNoAnswer xmlns=\"http://schema.broadsoft.com/xsi\">"));
		CallForwardData read = parser.parseCallForwardServicesXmlResponse(new StringReader(body), 202);
		assertTrue(read.isActive());
		assertEquals("+4930 & 1", read.getForwardToPhoneNumber());
		assertEquals(4, read.getNumberOfRings());
		// do not disturb has no number
		read = parser.parseCallForwardServicesXmlResponse(
				new StringReader(writer.writeCallForwardServicesXml(200, noAnswer)), 200);
		assertTrue(read.isActive());
		assertNull(read.getForwardToPhoneNumber());

		// The value written is false, so a parse that defaulted to true would fail.
		assertFalse(parser.parseCallWaitingServicesXmlResponse(
				new StringReader(writer.writeCallWaitingServicesXml(false))));

		SimRingData simRing = new SimRingData();
		simRing.setActive(true);
		// Two numbers in a set order; the list comparison checks both the count and the order
		// after the round trip.
		simRing.setPhoneNumbers(new ArrayList<String>(Arrays.asList("100", "200")));
		SimRingData simRead = parser.parseSimRingServicesXmlResponse(
				new StringReader(writer.writeSimultaneousRingServicesXml(simRing)));
		assertTrue(simRead.isActive());
		assertEquals(simRing.getPhoneNumbers(), simRead.getPhoneNumbers());

		SequentialRingData sequential = new SequentialRingData();
		sequential.setRingBaseLocationFirst(true);
		// The number is added through the list that the getter returns, so it is the object's own
		// list that gets written.
		sequential.getPhoneNumbers().add("300");
		SequentialRingData sequentialRead = parser.parseSequentialRingServicesXmlResponse(
				new StringReader(writer.writeSequentialRingServicesXml(sequential)));
		assertTrue(sequentialRead.isRingBaseLocationFirst());
		assertEquals(sequential.getPhoneNumbers(), sequentialRead.getPhoneNumbers());
	}

	@Test
	public void anywhereAndMobilityReadWhatTheWriterWrote() throws Exception {
		// Only the number, description, active and call control are set; answer confirmation and
		// diversion inhibitor stay at their defaults and must read back false.
		BroadWorksAnywhereLocData location = new BroadWorksAnywhereLocData();
		location.setTelephoneNumber("+4930123");
		location.setDescription("home");
		location.setActive(true);
		location.setCallControl(true);
		BroadWorksAnywhereData anywhere = new BroadWorksAnywhereData();
		anywhere.getLocations().add(location);
		BroadWorksAnywhereLocData listed = parser.parseBroadWorksAnywhereServicesXmlResponse(
				new StringReader(writer.writeBroadWorksAnywhereServicesXml(anywhere))).getLocations().get(0);
		assertEquals("+4930123", listed.getTelephoneNumber());
		assertEquals("home", listed.getDescription());
		assertTrue(listed.isActive() && listed.hasCallControl());
		assertFalse(listed.hasAnswerConfirmation() || listed.useDiversionInhibitor());
		// a location is addressed by its URL once it exists
		assertEquals("+4930123", parser.parseBroadWorksAnywhereLocServicesXmlResponse(new StringReader(
				writer.writeBroadWorksAnywhereLocServicesXml(location, true))).getTelephoneNumber());
		// The flag decides the number: the body written with true keeps the telephone number, and
		// the one written with false parses to a null number.
		assertNull(parser.parseBroadWorksAnywhereLocServicesXmlResponse(new StringReader(
				writer.writeBroadWorksAnywhereLocServicesXml(location, false))).getTelephoneNumber());

		BroadWorksMobileIdentity identity = new BroadWorksMobileIdentity();
		// The identity URI has the same form that URLGenerator joins under the actions path.
		identity.setIdentityUri("/v2.0/user/u/services/BroadWorksMobility/MobileIdentity/1");
		identity.setMobileNumber("+49170");
		identity.setAlertingEnabled(true);
		BroadWorksMobilityData mobility = new BroadWorksMobilityData();
		mobility.setActive(true);
		mobility.setPhonesToRing("Both");
		mobility.setMobileIdentity(identity);
		// The V21 body carries the mobile identity, and parsing with true restores its URI, number
		// and alerting flag.
		String body = writer.writeBroadWorksMobilityServicesXmlV21(mobility);
		BroadWorksMobilityData read = parser.parseBroadWorksMobilityServicesXmlResponse(new StringReader(body), true);
		assertTrue(read.isActive());
		assertEquals("Both", read.getPhonesToRing());
		assertEquals(identity.getIdentityUri(), read.getMobileIdentity().getIdentityUri());
		assertEquals("+49170", read.getMobileIdentity().getMobileNumber());
		assertTrue(read.getMobileIdentity().isAlertingEnabled());
		// The body from the other writer, parsed with false, gives no mobile identity at all.
		assertNull(parser.parseBroadWorksMobilityServicesXmlResponse(new StringReader(
				writer.writeBroadWorksMobilityServicesXml(mobility, true)), false).getMobileIdentity());
		// The V21 body also parses as a list of identities, here with exactly one entry.
		assertEquals(1, parser.parseBroadWorksMobileIdentities(new StringReader(body)).size());
		// A calling-line-id body parses to an identity list whose first entry has the flag set.
		assertTrue(parser.parseBroadWorksMobileIdentities(new StringReader(
				writer.writeBroadWorksMobilityCallingLineIdXml(true))).get(0).isCallingLineIdEnabled());
	}

	@Test
	public void voiceMailReadsSettingsMessagesAndAudio() throws Exception {
		BroadWorksVoiceMailData voiceMail = new BroadWorksVoiceMailData();
		voiceMail.setActive(true);
		// Only the active flag is set, and it survives the voice messaging round trip.
		assertTrue(parser.parseVoiceMessagingServiceRequest(new StringReader(
				writer.writeVoiceMessagingServiceRequest(voiceMail))).isActive());
		BroadWorksVoiceGreetingsData greetings = new BroadWorksVoiceGreetingsData();
		// The two greetings differ, so swapping busy and no-answer on either side would fail.
		greetings.setBusyGreeting("Personal");
		greetings.setNoAnswerGreeting("Default");
		BroadWorksVoiceGreetingsData read = parser.parseVoiceGreetingsServiceRequest(
				new StringReader(writer.writeVoiceGreetingsServiceRequest(greetings)));
		assertEquals("Personal", read.getBusyGreeting());
		assertEquals("Default", read.getNoAnswerGreeting());

		// The summary's child elements come back in a map keyed by element name, with their text
		// as the value.
		assertEquals("2", parser.parsePendingVoiceMessagesRequest(xml("<VoiceMessagingMessageSummary>"
				+ "<summary><newMessages>2</newMessages></summary></VoiceMessagingMessageSummary>")).get("newMessages"));
		// Each messageInfo becomes one message, and its read element sets the read flag.
		assertTrue(parser.parseVoiceMessagesRequest(xml("<VoiceMessagingMessages><messageInfo>"
				+ "<messageId>m1</messageId><read>true</read></messageInfo></VoiceMessagingMessages>")).get(0).isRead());
		// The content element's text is decoded to raw bytes, which must equal the bytes of the
		// string RIFF.
		assertArrayEquals("RIFF".getBytes(), parser.parseMessageDataRequest(
				xml("<VoiceMessage><content>UklGRg==</content></VoiceMessage>")));
	}

	@Test
	public void callCenterPersonalAssistantAndClassificationReadWhatTheWriterWrote() throws Exception {
		CallCenterQueueData queue = new CallCenterQueueData();
		queue.setServiceUserId("queue1@test.local");
		queue.setAvailable(true);
		CallCenterData callCenter = new CallCenterData();
		callCenter.setAgentState("Unavailable");
		callCenter.getCallCenterQueues().add(queue);
		// The agent state and the queue list, with each queue's service user id and availability,
		// survive the round trip.
		CallCenterData read = parser.parseCallCenterServicesXmlResponse(
				new StringReader(writer.writeCallCenterServicesXml(callCenter)));
		assertEquals("Unavailable", read.getAgentState());
		assertEquals("queue1@test.local", read.getCallCenterQueues().get(0).getServiceUserId());
		assertTrue(read.getCallCenterQueues().get(0).isAvailable());
		// an inactive code is not offered
		assertEquals("{1=Lunch}", parser.parseCallCenterUnavailableCodeXmlResponse(xml("<ACDAgentUnavailableCodes>"
				+ "<unavailableCodeDetail><code>1</code><description>Lunch</description><active>true</active></unavailableCodeDetail>"
				+ "<unavailableCodeDetail><code>2</code><description>Old</description><active>false</active></unavailableCodeDetail>"
				+ "</ACDAgentUnavailableCodes>")).getCodes().toString());

		PersonalAssistantData assistant = new PersonalAssistantData();
		// The presence value contains a space, which must come back unchanged.
		assistant.setPresence("Business Trip");
		assistant.setAttendantNumber("500");
		PersonalAssistantData assistantRead = parser.parsePersonalAssistantXmlResponse(
				new StringReader(writer.writePersonalAssistantXml(assistant)));
		assertEquals("Business Trip", assistantRead.getPresence());
		assertEquals("500", assistantRead.getAttendantNumber());

		// A level that is written as the override reads back as the override level.
		assertEquals("Secret", parser.parseSecurityClassificationServicesXmlResponse(new StringReader(
				writer.writeSecurityClassificationServiceXml("Secret"))).getOverrideLevel());
		// A document with only allowed levels gives them in document order and leaves the override
		// level null.
		SecurityClassificationData levels = parser.parseSecurityClassificationServicesXmlResponse(xml(
				"<SecurityClassification><allowedLevels><level>Secret</level><level>Public</level></allowedLevels>"
				+ "</SecurityClassification>"));
		assertEquals(Arrays.asList("Secret", "Public"), levels.getAllowedLevels());
		assertNull(levels.getOverrideLevel());
	}

	@Test
	public void meetMeRoomsAreFoundCreatedAndStarted() throws Exception {
		// Bridges keep document order, so index 1 is b2, the active one.
		MeetMeConferenceBridgeData bridge = parser.parseMeetMeConferenceBridgeData(xml("<MeetMeConferencing>"
				+ "<conferenceBridge><bridgeId>b1</bridgeId><active>false</active></conferenceBridge>"
				+ "<conferenceBridge><bridgeId>b2</bridgeId><active>true</active></conferenceBridge>"
				+ "</MeetMeConferencing>")).get(1);
		assertEquals("b2", bridge.getBridgeId());
		assertTrue(bridge.isActive());
		// Each parsed room is linked to the bridge passed in, which the equality check on
		// getBridgeData compares.
		MeetMeConferenceRoomData room = parser.parseMeetMeConferenceRoomData(xml("<Conferences><conference>"
				+ "<conferenceId>c1</conferenceId><title>Weekly</title></conference></Conferences>"), bridge).get(0);
		assertEquals("c1", room.getConferenceId());
		assertEquals(bridge, room.getBridgeData());
		// Details parsed into an existing room replace its title and start time with the values
		// the writer wrote for a new conference.
		parser.parseMeetMeConferenceRoomDetails(new StringReader(
				writer.writeCreateMeetMeConferenceXml("Weekly sync", "2026-12-17T10:00:00")), room);
		assertEquals("Weekly sync", room.getTitle());
		assertEquals("2026-12-17T10:00:00", room.getStartTime());
		// The create response holds only the conference id; the title, bridge and start time come
		// from the arguments, and the new room is marked active.
		MeetMeConferenceRoomData created = parser.parseCreateMeetMeConferenceXmlResponce("Daily", bridge,
				xml("<ConferenceAdd><conferenceId>c2</conferenceId></ConferenceAdd>"), "2026-12-17T11:00:00");
		assertEquals("c2", created.getConferenceId());
		assertEquals("Daily", created.getTitle());
		assertTrue(created.isActive());
	}

	@Test
	public void servicesVersionDirectoriesLogsAndCallsAreRead() throws Exception {
		// Services are matched by name, and the uri element is optional.
		CallSettingsData services = parser.parseServicesXmlResponse(xml("<Services>"
				+ "<service><name>Remote Office</name><uri>/v2.0/user/u/services/RemoteOffice</uri></service>"
				+ "<service><name>Voice Messaging User</name></service><service><name>Collaborate - Audio</name></service>"
				+ "</Services>"));
		// Features 205 and 221 come from the three listed services, while 208 and 219 do not.
		assertTrue(services.isFeatureSupported(205));
		assertTrue(services.isFeatureSupported(221));
		assertFalse(services.isFeatureSupported(208));
		assertTrue(services.hasVoiceMailLicense());
		// The Collaborate - Audio name is reported with the spaces around its dash removed.
		assertEquals("Collaborate-Audio", services.getBusinessCommunicatorUVSLicense());
		assertFalse(services.isFeatureSupported(219));
		// Copying the entry of a supported feature to another id makes that id count as supported.
		services.setFeature(219, services.getFeature(205));
		assertTrue(services.isFeatureSupported(219));

		// a patched command turns the enterprise directory's full-name search on before 21.5
		BroadWorksProtocolVersion versions = new BroadWorksProtocolVersion();
		// reconfigure takes the parsed version data; the reported version 21.sp1 appears to
		// devices as 21.1.
		versions.reconfigure(parser.parseVersion(xml("<Versions><version>21.sp1</version><patchedCommands>"
				+ "<patchedCommand><uri>/v2.0/user/%userid%/directories/enterprise</uri><value>21.5</value>"
				+ "</patchedCommand></patchedCommands></Versions>")));
		assertTrue(versions.hasEnterpriseDirectorySupportForSearchByFullName());
		assertEquals("21.1", versions.getVersionForDevices());

		// One list collects the contacts of both parses, with the Enterprise entries first and the
		// Personal entries after them.
		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		// Enterprise returns totalAvailableRecords (7), not the single entry present, and maps the
		// hiragana last name and the extension onto the contact.
		assertEquals(7, parser.parseSubDirTotalXmlResponse(xml("<Enterprise><totalAvailableRecords>7"
				+ "</totalAvailableRecords><enterpriseDirectory><directoryDetails><firstName>Ann</firstName>"
				+ "<hiraganaLastName>あ</hiraganaLastName><extension>12</extension></directoryDetails>"
				+ "</enterpriseDirectory></Enterprise>"), contacts, SubDirectoryTypes.ENTERPRISE));
		// Personal carries no total element, and the return is 1, the number of its entries.
		assertEquals(1, parser.parseSubDirTotalXmlResponse(xml("<Personal><entry><name>Bob</name>"
				+ "<number>55</number></entry></Personal>"), contacts, SubDirectoryTypes.PERSONAL));
		assertEquals("Ann", contacts.get(0).getFirstName());
		assertEquals("あ", contacts.get(0).getHgLastName());
		// With only an extension in the entry, the extension becomes the default number.
		assertEquals("12", contacts.get(0).getDefaultNumber());
		assertEquals("Bob", contacts.get(1).getDisplayName());

		// An empty placed element gives an empty list, while each missed entry gets the type
		// Missed and its callLogId as its id.
		CallLogData logs = parser.parseCallLogXmlResponse(xml("<CallLogs><placed/><missed><callLogsEntry>"
				+ "<callLogId>7</callLogId><phoneNumber>100</phoneNumber></callLogsEntry></missed></CallLogs>"), null);
		assertTrue(logs.getPlaced().isEmpty());
		assertEquals("Missed", logs.getMissed().get(0).getType());
		assertEquals("7", logs.getMissed().get(0).getId());

		// The remote party's name and address map to the remote name and remote address, with the
		// tel: prefix kept.
		CallsCallDetailsData call = parser.parseRetreiveCallDetailsXmlResponse(xml("<Call><callId>c1</callId>"
				+ "<personality>Originator</personality><state>Alerting</state>"
				+ "<remoteParty><name>Ann</name><address>tel:100</address></remoteParty></Call>"));
		assertEquals("Alerting", call.getState());
		assertEquals("Ann", call.getRemoteName());
		assertEquals("tel:100", call.getRemoteAddress());
	}
}
