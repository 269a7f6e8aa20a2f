package com.belrito.android.xsilibrary.parser;

import android.content.Context;
import android.util.Base64;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityMobileIdentityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.PatchedCommandVersion;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XSI documents (namespace http://schema.broadsoft.com/xsi) into the data classes.
 * Elements are found by tag name anywhere below the root, so wrapping elements are optional.
 * A null Reader (no body) throws NetworkProblemException, a body that is not XML XsiException.
 *
 * Document roots and elements per kind of request (XsiWriter writes the same for PUT and POST):
 * <ul>
 * <li>errors: ErrorInfo (summary, summaryEnglish, errorCode)</li>
 * <li>version: Versions (version "21.5", patchedCommands/patchedCommand (uri, value...))</li>
 * <li>services: Services (service (name, uri)...)</li>
 * <li>forwarding, DND: CallForwardingAlways, CallForwardingNoAnswer, CallForwardingBusy,
 * CallForwardingNotReachable, DoNotDisturb (active, forwardToPhoneNumber, numberOfRings)</li>
 * <li>RemoteOffice, CallingLineIDDeliveryBlocking, CallWaiting (active)</li>
 * <li>SimultaneousRingPersonal (active, simRingLocations/simRingLocation/address);
 * SequentialRing (ringBaseLocationFirst, locations/location/address)</li>
 * <li>BroadWorksAnywhere (locations/location...); BroadWorksAnywhereLocation (phoneNumber,
 * description, active, answerConfirmationRequired, broadworksCallControl, useDiversionInhibitor);
 * BroadWorksAnywherePortal (portalNumber...)</li>
 * <li>BroadWorksMobility (active, phonesToRing, mobileIdentity (uri, mobileNumber,
 * callingLineIdEnabled, alertingEnabled)...); a mobile identity's own URL: mobileIdentity;
 * BroadWorksMobilityMobileIdentity (mobileNumber, active)</li>
 * <li>call logs: CallLogs, EnhancedCallLogs (placed, received, missed, each
 * callLogsEntry (callLogId, name, phoneNumber, time))</li>
 * <li>directories: Enterprise, Group (startIndex, numberOfRecords, totalAvailableRecords,
 * directoryDetails (firstName, lastName, hiraganaFirstName, hiraganaLastName, number, extension,
 * mobile, emailAddress, impId)...); EnterpriseCommon, GroupCommon (commonPhoneEntry (name,
 * number)...); Personal (entry (name, number)...)</li>
 * <li>meet-me: MeetMeConferencing (conferenceBridge (bridgeId, active)...); Conferences
 * (conference (conferenceId, title)...); Conference (conferenceId, title, startTime, active);
 * POST answer ConferenceAdd (conferenceId)</li>
 * <li>collaborate: Collaborate (roomId); POST body CollaborateRoom (roomType)</li>
 * <li>calls: CallStartInfo (callId, externalTrackingId); Calls (call (callId,
 * externalTrackingId)...); Call (callId, personality, state, remoteParty (name, address));
 * IMRN (imrn)</li>
 * <li>voice mail: VoiceMessaging (active); VoiceMessagingGreetings (busyGreeting,
 * noAnswerGreeting); VoiceMessagingMessageSummary (any leaf elements, such as newMessages);
 * VoiceMessagingMessages (messageInfo (messageId, name, phoneNumber, time, read)...);
 * VoiceMessage (content, Base64)</li>
 * <li>call center: CallCenter (agentACDState, callCenterDetails (serviceUserId, available)...);
 * ACDAgentUnavailableCodes (unavailableCodeDetail (code, description, active)...);
 * CallCenterProfile (name)</li>
 * <li>SecurityClassification (allowedLevels/level..., overrideLevel); CallRecording
 * (recordingMode); PersonalAssistant (presence, attendantNumber)</li>
 * <li>profile: Profile (userId, firstName, lastName, number, extension, groupId,
 * serviceProviderId); Fac (featureAccessCode (codeName, code)...); AccessDevices
 * (accessDevice (deviceName, deviceLevel)...); DeviceToken (token); LoginToken (token);
 * PUT body Password (oldPassword, newPassword)</li>
 * </ul>
 */
public class XsiParser {

	// service names of the services document, by feature code of CallSettingsData
	private static final String[][] SERVICE_FEATURES = {
			{ "Do Not Disturb", "200" }, { "Call Forwarding Always", "201" },
			{ "Call Forwarding No Answer", "202" }, { "Call Forwarding Busy", "203" },
			{ "Call Forwarding Not Reachable", "204" }, { "Remote Office", "205" },
			{ "Calling Line ID Delivery Blocking", "206" }, { "BroadWorks Anywhere", "207" },
			{ "BroadWorks Mobility", "208" }, { "Integrated IMRN", "209" },
			{ "Client License 19", "210" }, { "Simultaneous Ring Personal", "211" },
			{ "Call Waiting", "212" }, { "Sequential Ring", "213" },
			{ "Voice Messaging User", "214" }, { "Third-Party Voice Mail Support", "215" },
			{ "Call Center - Basic", "216" }, { "Call Center - Standard", "216" },
			{ "Call Center - Premium", "216" }, { "Basic Call Logs", "217" },
			{ "Enhanced Call Logs", "218" }, { "Call Recording", "219" },
			{ "Personal Assistant", "222" } };

	/**
	 * Throws XsiRequestException when the body is an XSI error document; an empty body or any
	 * other XML document passes. A body that is not XML throws XsiException.
	 */
	public void checkXsiResponse(Reader reader) throws XsiException {
		String body = read(reader);
		if (body.trim().isEmpty()) {
			return;
		}
		Element root = parse(new StringReader(body));
		if ("ErrorInfo".equals(root.getTagName())) {
			String summary = text(root, "summary");
			throw new XsiRequestException(summary != null ? summary
					: text(root, "summaryEnglish"), text(root, "errorCode"));
		}
	}

	public BroadWorksVersion parseVersion(Reader reader) throws XsiException {
		Element root = root(reader);
		BroadWorksVersion version = new BroadWorksVersion();
		String[] numbers = String.valueOf(text(root, "version")).split("\\.");
		version.setMajorVersion(number(numbers[0]));
		version.setMinorVersion(numbers.length > 1 ? number(numbers[1]) : 0);
		for (Element element : all(root, "patchedCommand")) {
			PatchedCommand command = new PatchedCommand();
			command.setUri(text(element, "uri"));
			for (Element value : all(element, "value")) {
				PatchedCommandVersion commandVersion = new PatchedCommandVersion();
				commandVersion.setValue(value.getTextContent().trim());
				command.getCommandVersions().add(commandVersion);
			}
			version.getPatchedCommands().add(command);
		}
		return version;
	}

	/**
	 * Marks each known service of the list as supported and keeps all service names for the
	 * licence checks.
	 */
	public CallSettingsData parseServicesXmlResponse(Reader reader) throws XsiException {
		CallSettingsData data = new CallSettingsData();
		ArrayList<String> names = new ArrayList<String>();
		for (Element service : all(root(reader), "service")) {
			String name = text(service, "name");
			names.add(name);
			for (String[] feature : SERVICE_FEATURES) {
				if (feature[0].equals(name)) {
					data.setFeatureSupported(Integer.parseInt(feature[1]), true);
				}
			}
		}
		data.setServiceNames(names);
		return data;
	}

	/**
	 * Reads a forwarding or do-not-disturb document; the feature code only names its root.
	 */
	public CallForwardData parseCallForwardServicesXmlResponse(Reader reader, int forwardType)
			throws XsiException {
		Element root = root(reader);
		CallForwardData data = new CallForwardData();
		data.setActive(bool(root, "active"));
		data.setForwardToPhoneNumber(text(root, "forwardToPhoneNumber"));
		data.setNumberOfRings(number(text(root, "numberOfRings")));
		return data;
	}

	/**
	 * The active flag of the service with the given feature code (205, remote office).
	 */
	public boolean parseBroadWorksEnabledServicesXmlResponse(Reader reader, int featureCode)
			throws XsiException {
		return bool(root(reader), "active");
	}

	public boolean parseCallingLineIDDeliveryBlockingResponse(Reader reader) throws XsiException {
		return bool(root(reader), "active");
	}

	public boolean parseCallWaitingServicesXmlResponse(Reader reader) throws XsiException {
		return bool(root(reader), "active");
	}

	public SimRingData parseSimRingServicesXmlResponse(Reader reader) throws XsiException {
		Element root = root(reader);
		SimRingData data = new SimRingData();
		data.setActive(bool(root, "active"));
		data.setPhoneNumbers(texts(root, "address"));
		return data;
	}

	public SequentialRingData parseSequentialRingServicesXmlResponse(Reader reader)
			throws XsiException {
		Element root = root(reader);
		SequentialRingData data = new SequentialRingData();
		data.setRingBaseLocationFirst(bool(root, "ringBaseLocationFirst"));
		data.setPhoneNumbers(texts(root, "address"));
		return data;
	}

	public BroadWorksAnywhereData parseBroadWorksAnywhereServicesXmlResponse(Reader reader)
			throws XsiException {
		BroadWorksAnywhereData data = new BroadWorksAnywhereData();
		for (Element location : all(root(reader), "location")) {
			data.getLocations().add(location(location));
		}
		return data;
	}

	public BroadWorksAnywhereLocData parseBroadWorksAnywhereLocServicesXmlResponse(Reader reader)
			throws XsiException {
		return location(root(reader));
	}

	private static BroadWorksAnywhereLocData location(Element element) {
		BroadWorksAnywhereLocData location = new BroadWorksAnywhereLocData();
		location.setTelephoneNumber(text(element, "phoneNumber"));
		location.setDescription(text(element, "description"));
		location.setActive(bool(element, "active"));
		location.setAnswerConfirmation(bool(element, "answerConfirmationRequired"));
		location.setCallControl(bool(element, "broadworksCallControl"));
		location.setUseDiversionInhibitor(bool(element, "useDiversionInhibitor"));
		return location;
	}

	public List<String> parseBroadworksAnywherePortalData(Reader reader) throws XsiException {
		return texts(root(reader), "portalNumber");
	}

	/**
	 * Reads the Mobility settings; in the per-identity form (v21) also the mobile identity.
	 */
	public BroadWorksMobilityData parseBroadWorksMobilityServicesXmlResponse(Reader reader,
			boolean v21) throws XsiException {
		Element root = root(reader);
		BroadWorksMobilityData data = new BroadWorksMobilityData();
		data.setActive(bool(root, "active"));
		data.setPhonesToRing(text(root, "phonesToRing"));
		if (v21) {
			List<Element> identities = all(root, "mobileIdentity");
			data.setMobileIdentity(identities.isEmpty() ? null : identity(identities.get(0)));
		}
		return data;
	}

	public ArrayList<BroadWorksMobileIdentity> parseBroadWorksMobileIdentities(Reader reader)
			throws XsiException {
		ArrayList<BroadWorksMobileIdentity> identities = new ArrayList<BroadWorksMobileIdentity>();
		for (Element element : all(root(reader), "mobileIdentity")) {
			identities.add(identity(element));
		}
		return identities;
	}

	private static BroadWorksMobileIdentity identity(Element element) {
		BroadWorksMobileIdentity identity = new BroadWorksMobileIdentity();
		identity.setIdentityUri(text(element, "uri"));
		identity.setMobileNumber(text(element, "mobileNumber"));
		identity.setCallingLineIdEnabled(bool(element, "callingLineIdEnabled"));
		identity.setAlertingEnabled(bool(element, "alertingEnabled"));
		return identity;
	}

	public BroadWorksMobilityMobileIdentityData parseBroadWorksMobilityMobileIdentityXmlResponse(
			Reader reader) throws XsiException {
		Element root = root(reader);
		BroadWorksMobilityMobileIdentityData data = new BroadWorksMobilityMobileIdentityData();
		data.setMobileNumber(text(root, "mobileNumber"));
		data.setActive(bool(root, "active"));
		return data;
	}

	/**
	 * Basic and enhanced call logs; each entry's type (Placed, Received, Missed) is the path
	 * segment that deletes it.
	 */
	public CallLogData parseCallLogXmlResponse(Reader reader, Context ctx) throws XsiException {
		Element root = root(reader);
		CallLogData data = new CallLogData();
		addCallLogs(root, "placed", "Placed", data.getPlaced());
		addCallLogs(root, "received", "Received", data.getReceived());
		addCallLogs(root, "missed", "Missed", data.getMissed());
		return data;
	}

	private static void addCallLogs(Element root, String list, String type,
			ArrayList<CallLogInfo> logs) {
		for (Element group : all(root, list)) {
			for (Element entry : all(group, "callLogsEntry")) {
				CallLogInfo log = new CallLogInfo();
				log.setId(text(entry, "callLogId"));
				log.setType(type);
				log.setName(text(entry, "name"));
				log.setPhoneNumber(text(entry, "phoneNumber"));
				log.setTime(text(entry, "time"));
				logs.add(log);
			}
		}
	}

	/**
	 * Fills contacts with the entries of one directory page and returns totalAvailableRecords
	 * (the entries read when the document has no total).
	 */
	public int parseSubDirTotalXmlResponse(Reader reader, ArrayList<ContactInfo> contacts,
			SubDirectoryTypes type) throws XsiException {
		Element root = root(reader);
		int before = contacts.size();
		if (type == SubDirectoryTypes.ENTERPRISE || type == SubDirectoryTypes.GROUP) {
			for (Element entry : all(root, "directoryDetails")) {
				ContactInfo contact = new ContactInfo();
				contact.setFirstName(text(entry, "firstName"));
				contact.setLastName(text(entry, "lastName"));
				contact.setHgFirstName(text(entry, "hiraganaFirstName"));
				contact.setHgLastName(text(entry, "hiraganaLastName"));
				contact.setNumber(text(entry, "number"));
				contact.setExtension(text(entry, "extension"));
				contact.setMobile(text(entry, "mobile"));
				contact.setEmailAddress(text(entry, "emailAddress"));
				contact.setImpId(text(entry, "impId"));
				contacts.add(contact);
			}
		} else {
			String entryName = type == SubDirectoryTypes.PERSONAL ? "entry" : "commonPhoneEntry";
			for (Element entry : all(root, entryName)) {
				ContactInfo contact = new ContactInfo();
				contact.setDisplayName(text(entry, "name"));
				contact.setNumber(text(entry, "number"));
				contacts.add(contact);
			}
		}
		String total = text(root, "totalAvailableRecords");
		return total != null ? number(total) : contacts.size() - before;
	}

	/**
	 * Enterprise directory entries, as searched by user id.
	 */
	public int parseDirTotalXmlResponse(Reader reader, ArrayList<ContactInfo> contacts)
			throws XsiException {
		return parseSubDirTotalXmlResponse(reader, contacts, SubDirectoryTypes.ENTERPRISE);
	}

	/**
	 * Enterprise directory entries, as searched by IMP id.
	 */
	public void parseContactInfoResponse(Reader reader, ArrayList<ContactInfo> contacts)
			throws XsiException {
		parseSubDirTotalXmlResponse(reader, contacts, SubDirectoryTypes.ENTERPRISE);
	}

	public ArrayList<MeetMeConferenceBridgeData> parseMeetMeConferenceBridgeData(Reader reader)
			throws XsiException {
		ArrayList<MeetMeConferenceBridgeData> bridges = new ArrayList<MeetMeConferenceBridgeData>();
		for (Element element : all(root(reader), "conferenceBridge")) {
			MeetMeConferenceBridgeData bridge = new MeetMeConferenceBridgeData();
			bridge.setBridgeId(text(element, "bridgeId"));
			bridge.setActive(bool(element, "active"));
			bridges.add(bridge);
		}
		return bridges;
	}

	public ArrayList<MeetMeConferenceRoomData> parseMeetMeConferenceRoomData(Reader reader,
			MeetMeConferenceBridgeData bridge) throws XsiException {
		ArrayList<MeetMeConferenceRoomData> rooms = new ArrayList<MeetMeConferenceRoomData>();
		for (Element element : all(root(reader), "conference")) {
			MeetMeConferenceRoomData room = new MeetMeConferenceRoomData();
			room.setBridgeData(bridge);
			room.setConferenceId(text(element, "conferenceId"));
			room.setTitle(text(element, "title"));
			rooms.add(room);
		}
		return rooms;
	}

	/**
	 * Fills the room in place with its details; what the document lacks stays as it was.
	 */
	public void parseMeetMeConferenceRoomDetails(Reader reader, MeetMeConferenceRoomData room)
			throws XsiException {
		Element root = root(reader);
		if (text(root, "title") != null) {
			room.setTitle(text(root, "title"));
		}
		if (text(root, "startTime") != null) {
			room.setStartTime(text(root, "startTime"));
		}
		room.setActive(bool(root, "active"));
	}

	/**
	 * The room just created on the bridge with the given title and start time; the answer gives
	 * its conference id.
	 */
	public MeetMeConferenceRoomData parseCreateMeetMeConferenceXmlResponce(String roomName,
			MeetMeConferenceBridgeData bridge, Reader reader, String date) throws XsiException {
		MeetMeConferenceRoomData room = new MeetMeConferenceRoomData();
		room.setConferenceId(text(root(reader), "conferenceId"));
		room.setBridgeData(bridge);
		room.setTitle(roomName);
		room.activateRoom(date);
		return room;
	}

	public UVSData parseUVSDataXmlResponse(Reader reader) throws XsiException {
		UVSData data = new UVSData();
		data.setRoomId(text(root(reader), "roomId"));
		return data;
	}

	public CallInfoData parseCallStartInfoXmlResponse(Reader reader) throws XsiException {
		return callInfo(root(reader));
	}

	private static CallInfoData callInfo(Element element) {
		CallInfoData call = new CallInfoData();
		call.setCallId(text(element, "callId"));
		call.setExternalTrackingId(text(element, "externalTrackingId"));
		return call;
	}

	public CallsCallData parseRetreiveAllCallsXmlResponse(Reader reader) throws XsiException {
		CallsCallData data = new CallsCallData();
		for (Element call : all(root(reader), "call")) {
			data.getCalls().add(callInfo(call));
		}
		return data;
	}

	/**
	 * The calls in the user's conference.
	 */
	public CallsCallData parseConferenceXmlResponse(Reader reader) throws XsiException {
		CallsCallData data = new CallsCallData();
		for (Element participant : all(root(reader), "conferenceParticipant")) {
			data.getCalls().add(callInfo(participant));
		}
		return data;
	}

	public CallsCallDetailsData parseRetreiveCallDetailsXmlResponse(Reader reader)
			throws XsiException {
		Element root = root(reader);
		CallsCallDetailsData data = new CallsCallDetailsData();
		data.setCallId(text(root, "callId"));
		data.setPersonality(text(root, "personality"));
		data.setState(text(root, "state"));
		List<Element> remote = all(root, "remoteParty");
		if (!remote.isEmpty()) {
			data.setRemoteName(text(remote.get(0), "name"));
			data.setRemoteAddress(text(remote.get(0), "address"));
		}
		return data;
	}

	/**
	 * The routing number (IMRN) for a call from the calling to the called party.
	 */
	public String parseCallSessionXmlResponse(Reader reader) throws XsiException {
		return text(root(reader), "imrn");
	}

	public BroadWorksVoiceMailData parseVoiceMessagingServiceRequest(Reader reader)
			throws XsiException {
		BroadWorksVoiceMailData data = new BroadWorksVoiceMailData();
		data.setActive(bool(root(reader), "active"));
		return data;
	}

	public BroadWorksVoiceGreetingsData parseVoiceGreetingsServiceRequest(Reader reader)
			throws XsiException {
		Element root = root(reader);
		BroadWorksVoiceGreetingsData data = new BroadWorksVoiceGreetingsData();
		data.setBusyGreeting(text(root, "busyGreeting"));
		data.setNoAnswerGreeting(text(root, "noAnswerGreeting"));
		return data;
	}

	/**
	 * Every leaf element of the summary by its name, such as newMessages to "2".
	 */
	public HashMap<String, String> parsePendingVoiceMessagesRequest(Reader reader)
			throws XsiException {
		HashMap<String, String> summary = new HashMap<String, String>();
		NodeList elements = root(reader).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.getElementsByTagName("*").getLength() == 0) {
				summary.put(element.getTagName(), element.getTextContent().trim());
			}
		}
		return summary;
	}

	public ArrayList<CallLogInfo> parseVoiceMessagesRequest(Reader reader) throws XsiException {
		ArrayList<CallLogInfo> messages = new ArrayList<CallLogInfo>();
		for (Element element : all(root(reader), "messageInfo")) {
			CallLogInfo message = new CallLogInfo();
			message.setId(text(element, "messageId"));
			message.setName(text(element, "name"));
			message.setPhoneNumber(text(element, "phoneNumber"));
			message.setTime(text(element, "time"));
			message.setRead(bool(element, "read"));
			messages.add(message);
		}
		return messages;
	}

	/**
	 * The audio of one voice message, null when the document has no content.
	 */
	public byte[] parseMessageDataRequest(Reader reader) throws XsiException {
		String content = text(root(reader), "content");
		return content == null ? null : Base64.decode(content, Base64.DEFAULT);
	}

	public CallCenterData parseCallCenterServicesXmlResponse(Reader reader) throws XsiException {
		Element root = root(reader);
		CallCenterData data = new CallCenterData();
		data.setAgentState(text(root, "agentACDState"));
		for (Element element : all(root, "callCenterDetails")) {
			CallCenterQueueData queue = new CallCenterQueueData();
			queue.setServiceUserId(text(element, "serviceUserId"));
			queue.setAvailable(bool(element, "available"));
			data.getCallCenterQueues().add(queue);
		}
		return data;
	}

	/**
	 * The codes an agent may choose: those not marked inactive.
	 */
	public CallCenterUnavailableCodesData parseCallCenterUnavailableCodeXmlResponse(
			Reader reader) throws XsiException {
		CallCenterUnavailableCodesData data = new CallCenterUnavailableCodesData();
		for (Element element : all(root(reader), "unavailableCodeDetail")) {
			if (!"false".equalsIgnoreCase(text(element, "active"))) {
				data.getCodes().put(text(element, "code"), text(element, "description"));
			}
		}
		return data;
	}

	/**
	 * The name of a call center queue.
	 */
	public String parseCallCenterProfile(Reader reader) throws XsiException {
		return text(root(reader), "name");
	}

	public SecurityClassificationData parseSecurityClassificationServicesXmlResponse(
			Reader reader) throws XsiException {
		Element root = root(reader);
		SecurityClassificationData data = new SecurityClassificationData();
		data.setAllowedLevels(texts(root, "level"));
		data.setOverrideLevel(text(root, "overrideLevel"));
		return data;
	}

	public String parseCallRecordingServicesXmlResponse(Reader reader) throws XsiException {
		return text(root(reader), "recordingMode");
	}

	public PersonalAssistantData parsePersonalAssistantXmlResponse(Reader reader)
			throws XsiException {
		Element root = root(reader);
		PersonalAssistantData data = new PersonalAssistantData();
		data.setPresence(text(root, "presence"));
		data.setAttendantNumber(text(root, "attendantNumber"));
		return data;
	}

	public UserProfileData parseProfileXmlResponse(Reader reader) throws XsiException {
		Element root = root(reader);
		UserProfileData data = new UserProfileData();
		data.setUserId(text(root, "userId"));
		data.setFirstName(text(root, "firstName"));
		data.setLastName(text(root, "lastName"));
		data.setNumber(text(root, "number"));
		data.setExtension(text(root, "extension"));
		data.setGroupId(text(root, "groupId"));
		data.setServiceProviderId(text(root, "serviceProviderId"));
		return data;
	}

	public FeatureAccessCodes parseFACXmlResponse(Reader reader) throws XsiException {
		FeatureAccessCodes codes = new FeatureAccessCodes();
		for (Element element : all(root(reader), "featureAccessCode")) {
			codes.getCodes().put(text(element, "codeName"), text(element, "code"));
		}
		return codes;
	}

	public ArrayList<AccessDevice> parseDeviceXmlResponse(Reader reader) throws XsiException {
		ArrayList<AccessDevice> devices = new ArrayList<AccessDevice>();
		for (Element element : all(root(reader), "accessDevice")) {
			AccessDevice device = new AccessDevice();
			device.setDeviceName(text(element, "deviceName"));
			device.setDeviceLevel(text(element, "deviceLevel"));
			devices.add(device);
		}
		return devices;
	}

	public String parseDeviceTokenXmlResponse(Reader reader) throws XsiException {
		return text(root(reader), "token");
	}

	public String parseXSILoginToken(Reader reader) throws XsiException {
		return text(root(reader), "token");
	}

	private static Element root(Reader reader) throws XsiException {
		if (reader == null) {
			throw new NetworkProblemException();
		}
		return parse(reader);
	}

	private static Element parse(Reader reader) throws XsiException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// fail quietly: the default handler prints every fatal error
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(reader)).getDocumentElement();
		} catch (Exception e) {
			throw new XsiException("Not an XSI document: " + e.getMessage());
		}
	}

	private static String read(Reader reader) throws XsiException {
		if (reader == null) {
			return "";
		}
		StringBuilder body = new StringBuilder();
		try (BufferedReader lines = new BufferedReader(reader)) {
			char[] buffer = new char[1024];
			for (int n; (n = lines.read(buffer)) > 0;) {
				body.append(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new XsiException("Unreadable XSI response");
		}
		return body.toString();
	}

	/**
	 * The element and the elements below it with the given tag name, in document order.
	 */
	private static List<Element> all(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		if (name.equals(parent.getTagName())) {
			elements.add(parent);
		}
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	/**
	 * The trimmed text of the first element below parent with the given name, null if none.
	 */
	private static String text(Element parent, String name) {
		Node node = parent.getElementsByTagName(name).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	private static ArrayList<String> texts(Element parent, String name) {
		ArrayList<String> texts = new ArrayList<String>();
		for (Element element : all(parent, name)) {
			texts.add(element.getTextContent().trim());
		}
		return texts;
	}

	private static boolean bool(Element parent, String name) {
		return "true".equalsIgnoreCase(text(parent, name));
	}

	/**
	 * The digits of the text as a number ("sp1" gives 1), 0 when there are none.
	 */
	private static int number(String text) {
		String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
