/*
 * Builds XSI request bodies as strings, with no state kept between calls. Each public method
 * follows the same order: open starts a builder with the XML declaration and the root element in
 * the XSI namespace, element appends each child whose value is not null, and close appends the
 * root's end tag and returns the text. Repeated data (locations, phone numbers, queues, call ids)
 * is wrapped in a list element and written one child group per entry. Text values pass through
 * escape, so markup characters in user input stay text.
 */
package com.belrito.android.xsilibrary.writer;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;

import java.util.List;

/**
 * Writes the XML bodies of the XSI PUT and POST requests, in the documents that XsiParser reads
 * (its comment lists them). Null values are left out.
 */
public class XsiWriter {

	/**
	 * Declared once as the default namespace on the root, so every unprefixed child element
	 * belongs to it too.
	 */
	private static final String XSI_NAMESPACE = "http://schema.broadsoft.com/xsi";

	/**
	 * A null roomName or date leaves out its element, so the conference may be sent with only a
	 * title or only a start time.
	 */
	public String writeCreateMeetMeConferenceXml(String roomName, String date) {
		StringBuilder xml = open("Conference");
		element(xml, "title", roomName);
		element(xml, "startTime", date);
		return close(xml, "Conference");
	}

	public String writeActivateMeetMeConferenceXml(String date) {
		StringBuilder xml = open("Conference");
		element(xml, "startTime", date);
		return close(xml, "Conference");
	}

	/**
	 * The phone number goes into the body only for a new location; an existing one is addressed
	 * by the URL.
	 */
	public String writeBroadWorksAnywhereLocServicesXml(BroadWorksAnywhereLocData location,
			boolean isNew) {
		StringBuilder xml = open("BroadWorksAnywhereLocation");
		// With isNew false the phoneNumber element is skipped, and the body starts at description.
		location(xml, location, isNew);
		return close(xml, "BroadWorksAnywhereLocation");
	}

	public String writeBroadWorksAnywhereServicesXml(BroadWorksAnywhereData data) {
		// open returns the builder, so the list's start tag can be chained onto it.
		StringBuilder xml = open("BroadWorksAnywhere").append("<locations>");
		for (BroadWorksAnywhereLocData location : data.getLocations()) {
			xml.append("<location>");
			// Every entry in the full list carries its phone number, since the list names all
			// locations rather than addressing one by URL.
			location(xml, location, true);
			xml.append("</location>");
		}
		xml.append("</locations>");
		return close(xml, "BroadWorksAnywhere");
	}

	private static void location(StringBuilder xml, BroadWorksAnywhereLocData location,
			boolean withPhoneNumber) {
		// Elements are written in a fixed order, and only the phone number depends on the flag.
		if (withPhoneNumber) {
			element(xml, "phoneNumber", location.getTelephoneNumber());
		}
		element(xml, "description", location.getDescription());
		element(xml, "active", location.isActive());
		element(xml, "answerConfirmationRequired", location.hasAnswerConfirmation());
		element(xml, "broadworksCallControl", location.hasCallControl());
		element(xml, "useDiversionInhibitor", location.useDiversionInhibitor());
	}

	/**
	 * The settings this data holds (active, phones to ring) are written alike for the 19.0 and
	 * the 20.0 schema; the caller sends the matching protocol version.
	 */
	public String writeBroadWorksMobilityServicesXml(BroadWorksMobilityData data,
			boolean aboveR20) {
		StringBuilder xml = open("BroadWorksMobility");
		element(xml, "active", data.isActive());
		element(xml, "phonesToRing", data.getPhonesToRing());
		return close(xml, "BroadWorksMobility");
	}

	/**
	 * The settings of one mobile identity, with the identity itself.
	 */
	public String writeBroadWorksMobilityServicesXmlV21(BroadWorksMobilityData data) {
		StringBuilder xml = open("BroadWorksMobility");
		element(xml, "active", data.isActive());
		element(xml, "phonesToRing", data.getPhonesToRing());
		// Without an identity no mobileIdentity element is written, and the body is the same as
		// the one from writeBroadWorksMobilityServicesXml.
		BroadWorksMobileIdentity identity = data.getMobileIdentity();
		if (identity != null) {
			xml.append("<mobileIdentity>");
			element(xml, "uri", identity.getIdentityUri());
			element(xml, "mobileNumber", identity.getMobileNumber());
			element(xml, "callingLineIdEnabled", identity.isCallingLineIdEnabled());
			element(xml, "alertingEnabled", identity.isAlertingEnabled());
			xml.append("</mobileIdentity>");
		}
		return close(xml, "BroadWorksMobility");
	}

	public String writeBroadWorksMobilityCallingLineIdXml(boolean callingLineId) {
		// The root is mobileIdentity itself and holds one setting, so only calling line id is
		// changed; writeBroadWorksMobilityAlertingXml below does the same for alerting.
		StringBuilder xml = open("mobileIdentity");
		element(xml, "callingLineIdEnabled", callingLineId);
		return close(xml, "mobileIdentity");
	}

	public String writeBroadWorksMobilityAlertingXml(boolean alerting) {
		StringBuilder xml = open("mobileIdentity");
		element(xml, "alertingEnabled", alerting);
		return close(xml, "mobileIdentity");
	}

	public String writeVoiceMessagingServiceRequest(BroadWorksVoiceMailData data) {
		StringBuilder xml = open("VoiceMessaging");
		element(xml, "active", data.isActive());
		return close(xml, "VoiceMessaging");
	}

	public String writeVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData data) {
		StringBuilder xml = open("VoiceMessagingGreetings");
		element(xml, "busyGreeting", data.getBusyGreeting());
		element(xml, "noAnswerGreeting", data.getNoAnswerGreeting());
		return close(xml, "VoiceMessagingGreetings");
	}

	/**
	 * The root names the feature (200 do not disturb, 201 always, 202 no answer, 203 busy, 204
	 * not reachable); only no answer has a number of rings, and do not disturb no number.
	 */
	public String writeCallForwardServicesXml(int forwardType, CallForwardData data) {
		// Any forwardType outside 200 to 203 falls to the default, so both 204 and an unknown
		// value such as 0 give CallForwardingNotReachable.
		String root;
		switch (forwardType) {
		case 200:
			root = "DoNotDisturb";
			break;
		case 201:
			root = "CallForwardingAlways";
			break;
		case 202:
			root = "CallForwardingNoAnswer";
			break;
		case 203:
			root = "CallForwardingBusy";
			break;
		default:
			root = "CallForwardingNotReachable";
			break;
		}
		StringBuilder xml = open(root);
		element(xml, "active", data.isActive());
		// Do not disturb forwards nowhere, so it never gets a forwardToPhoneNumber.
		if (forwardType != 200) {
			element(xml, "forwardToPhoneNumber", data.getForwardToPhoneNumber());
		}
		// Only no answer waits a number of rings before forwarding; for example 202 with 4 rings
		// adds <numberOfRings>4</numberOfRings> after the number.
		if (forwardType == 202) {
			element(xml, "numberOfRings", data.getNumberOfRings());
		}
		return close(xml, root);
	}

	public String writeSimultaneousRingServicesXml(SimRingData data) {
		StringBuilder xml = open("SimultaneousRingPersonal");
		element(xml, "active", data.isActive());
		// An empty phone list still writes the wrapper, as <simRingLocations></simRingLocations>.
		xml.append("<simRingLocations>");
		for (String number : data.getPhoneNumbers()) {
			xml.append("<simRingLocation>");
			element(xml, "address", number);
			xml.append("</simRingLocation>");
		}
		xml.append("</simRingLocations>");
		return close(xml, "SimultaneousRingPersonal");
	}

	public String writeCallWaitingServicesXml(boolean enable) {
		StringBuilder xml = open("CallWaiting");
		// The primitive flag is boxed and never null, so active is always written.
		element(xml, "active", enable);
		return close(xml, "CallWaiting");
	}

	public String writeSecurityClassificationServiceXml(String classificationOverride) {
		StringBuilder xml = open("SecurityClassification");
		element(xml, "overrideLevel", classificationOverride);
		return close(xml, "SecurityClassification");
	}

	public String writeSequentialRingServicesXml(SequentialRingData data) {
		StringBuilder xml = open("SequentialRing");
		element(xml, "ringBaseLocationFirst", data.isRingBaseLocationFirst());
		xml.append("<locations>");
		for (String number : data.getPhoneNumbers()) {
			xml.append("<location>");
			element(xml, "address", number);
			xml.append("</location>");
		}
		xml.append("</locations>");
		return close(xml, "SequentialRing");
	}

	/**
	 * The agent state and the agent's availability in each queue.
	 */
	public String writeCallCenterServicesXml(CallCenterData data) {
		StringBuilder xml = open("CallCenter");
		element(xml, "agentACDState", data.getAgentState());
		xml.append("<callCenterList>");
		// Each queue gives one callCenterDetails group, holding the queue's user id and whether
		// the agent is available in it.
		for (CallCenterQueueData queue : data.getCallCenterQueues()) {
			xml.append("<callCenterDetails>");
			element(xml, "serviceUserId", queue.getServiceUserId());
			element(xml, "available", queue.isAvailable());
			xml.append("</callCenterDetails>");
		}
		xml.append("</callCenterList>");
		return close(xml, "CallCenter");
	}

	public String writePersonalAssistantXml(PersonalAssistantData data) {
		StringBuilder xml = open("PersonalAssistant");
		element(xml, "presence", data.getPresence());
		element(xml, "attendantNumber", data.getAttendantNumber());
		return close(xml, "PersonalAssistant");
	}

	/**
	 * Asks for an instant collaboration room.
	 */
	public String writeUVSInstantRoomXml() {
		StringBuilder xml = open("CollaborateRoom");
		// The room type is fixed; no other value is written by this class.
		element(xml, "roomType", "Instant");
		return close(xml, "CollaborateRoom");
	}

	public String writeUpdatePassword(String oldPassword, String newPassword) {
		StringBuilder xml = open("Password");
		// Both passwords are escaped like any text, and a null one leaves out its element.
		element(xml, "oldPassword", oldPassword);
		element(xml, "newPassword", newPassword);
		return close(xml, "Password");
	}

	public String writeConferenceCallsXml(List<String> callIds) {
		StringBuilder xml = open("Conference").append("<conferenceParticipantList>");
		for (String callId : callIds) {
			xml.append("<conferenceParticipant>");
			element(xml, "callId", callId);
			xml.append("</conferenceParticipant>");
		}
		// The participant list's end tag is appended before close adds the root's; an empty
		// callIds gives an empty list.
		return close(xml.append("</conferenceParticipantList>"), "Conference");
	}

	private static StringBuilder open(String root) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root)
				.append(" xmlns=\"").append(XSI_NAMESPACE).append("\">");
	}

	private static String close(StringBuilder xml, String root) {
		// The builder is consumed here; adding to it after close would not change the returned
		// text.
		return xml.append("</").append(root).append('>').toString();
	}

	/**
	 * Works on any object through toString, so a Boolean gives true or false and a number gives
	 * its digits.
	 */
	private static void element(StringBuilder xml, String name, Object value) {
		if (value != null) {
			xml.append('<').append(name).append('>').append(escape(value.toString()))
					.append("</").append(name).append('>');
		}
	}

	private static String escape(String text) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again; "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c", while the other
		// order would turn "&lt;" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
