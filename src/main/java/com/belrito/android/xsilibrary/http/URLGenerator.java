package com.belrito.android.xsilibrary.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.R;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;

/**
 * Builds the URL of each XSI request: domain + actions path + "v2.0/user/<user>/..." for the
 * user's own resources. User ids, numbers and other ids are URL-encoded as one path segment or
 * query value. In directory queries "*x*" means "contains x".
 *
 * Forms chosen where XSI leaves a choice (a server must answer the same):
 * locations of sequential ring, simultaneous ring and anywhere are ".../Location/<number>";
 * the enhanced call log types are 32 Placed, 64 Received and 128 Missed; a mobile identity URI and
 * the URI of its calling line id come from the server and are relative to the actions path;
 * a call center's unavailable codes are those of the user's service provider and group, and a
 * queue's profile is "v2.0/callcenter/<queue's service user id>/profile".
 */
public class URLGenerator {

	private final String domain;
	// the actions path without its trailing "/"
	private final String actionsRoot;
	private final String xsiRoot;
	private final String userRoot;

	/**
	 * @param domain      "scheme://host[:port]" without a trailing "/"
	 * @param actionsPath starts and ends with "/"; when empty, R.string.default_actions_path
	 */
	public URLGenerator(Context ctx, String username, String domain, String actionsPath) {
		if (TextUtils.isEmpty(actionsPath)) {
			actionsPath = ctx.getString(R.string.default_actions_path);
		}
		this.domain = domain;
		actionsRoot = domain + actionsPath.substring(0, actionsPath.length() - 1);
		xsiRoot = actionsRoot + "/v2.0";
		userRoot = xsiRoot + "/user/" + encode(username);
	}

	private static String encode(String value) {
		return Uri.encode(value);
	}

	private String service(String name) {
		return userRoot + "/services/" + name;
	}

	/**
	 * A URI that the server gave, e.g. "/v2.0/user/<user>/...", below the actions path.
	 */
	private String serverUri(String uri) {
		return actionsRoot + uri;
	}

	public String generateVersionUrl() {
		return xsiRoot + "/versions";
	}

	public String generateJLogoutUrl() {
		return domain + "/j_logout";
	}

	public String generateProfileUrl() {
		return userRoot + "/profile";
	}

	public String generateFACUrl() {
		return userRoot + "/profile/Fac";
	}

	public String generatUpdatePasswordUrl() {
		return userRoot + "/profile/Password";
	}

	public String generateXSILoginTokenUrl() {
		return userRoot + "/profile/loginToken";
	}

	public String generateAccessDevicesUrl() {
		return userRoot + "/profile/Device";
	}

	public String generateDeviceTokenUrl(String deviceName, String deviceLevel) {
		return userRoot + "/profile/Device/Token?deviceName=" + encode(deviceName)
				+ "&deviceLevel=" + encode(deviceLevel);
	}

	public String generateCallSettingsSupportedServicesUrl() {
		return userRoot + "/services";
	}

	/**
	 * @param featureCode a code of CallSettingsData: 200 to 204 (do not disturb and the call
	 *                    forwardings) or 206 (calling line id delivery blocking)
	 * @return null for any other code
	 */
	public String generateCallSettingsServicesUrl(int featureCode) {
		String name;
		switch (featureCode) {
		case 200:
			name = "DoNotDisturb";
			break;
		case 201:
			name = "CallForwardingAlways";
			break;
		case 202:
			name = "CallForwardingNoAnswer";
			break;
		case 203:
			name = "CallForwardingBusy";
			break;
		case 204:
			name = "CallForwardingNotReachable";
			break;
		case 206:
			name = "CallingLineIDDeliveryBlocking";
			break;
		default:
			return null;
		}
		return service(name);
	}

	public String generateRemoteOfficeUrl() {
		return service("RemoteOffice");
	}

	public String generateCallWaitingUrl() {
		return service("CallWaiting");
	}

	public String generateSimRingPersonalUrl() {
		return service("SimultaneousRingPersonal");
	}

	public String generateSimultaneousRingLocDeleteUrl(String tn) {
		return generateSimRingPersonalUrl() + "/Location/" + encode(tn);
	}

	public String generateSequentialRingServicesUrl() {
		return service("SequentialRing");
	}

	public String generateSequentialRingDeleteUrl(String tn) {
		return generateSequentialRingServicesUrl() + "/Location/" + encode(tn);
	}

	public String generateBroadWorksAnywhereServicesUrl() {
		return service("BroadWorksAnywhere");
	}

	/**
	 * The list of locations, to which a new location is posted.
	 */
	public String generateBroadWorksAnywhereLocServicesUrl() {
		return generateBroadWorksAnywhereServicesUrl() + "/Location";
	}

	public String generateBroadWorksAnywhereLocServicesUrl(String tn) {
		return generateBroadWorksAnywhereLocServicesUrl() + "/" + encode(tn);
	}

	public String generateBroadWorksAnywhereLocDeleteUrl(String tn) {
		return generateBroadWorksAnywhereLocServicesUrl(tn);
	}

	public String generateBroadworksAnywhereportalPath() {
		return generateBroadWorksAnywhereServicesUrl() + "/Portal";
	}

	public String generateBroadWorksMobilityUrl() {
		return service("BroadWorksMobility");
	}

	public String generateBroadWorksMobilityUrlWithMobileIdentity(String num) {
		return generateBroadWorksMobilityUrl() + "/MobileIdentity/" + encode(num);
	}

	public String getMobileIdentityUrl(String identityUri) {
		return serverUri(identityUri);
	}

	public String generateMobilityCallingLineIdUrl(String url) {
		return serverUri(url);
	}

	public String generateVoiceMessagingUrl() {
		return service("VoiceMessaging");
	}

	public String generateVoiceGreetingsUrl() {
		return generateVoiceMessagingUrl() + "/Greetings";
	}

	/**
	 * @param messageId null for the list of all messages
	 */
	public String generateVoiceMessagingMessagesUrl(String messageId) {
		String url = userRoot + "/VoiceMessagingMessages";
		if (messageId != null) {
			url += "/" + encode(messageId);
		}
		return url;
	}

	public String generatePendingVoiceMessgingUrl() {
		return generateVoiceMessagingMessagesUrl(null) + "/Summary";
	}

	public String generateRefreshVoiceMessagingMessagesUrl() {
		return generateVoiceMessagingMessagesUrl(null) + "/Refresh";
	}

	public String generateSecurityClassificationUrl() {
		return service("SecurityClassification");
	}

	public String generateCallRecordingUrl() {
		return service("CallRecording");
	}

	public String generatePersonalAssistantServiceUrl() {
		return service("PersonalAssistant");
	}

	public String generateCallCenterServiceUrl() {
		return service("CallCenter");
	}

	public String generateCallCenterUnavailableCodeUrl(UserProfileData userProfile) {
		return xsiRoot + "/serviceprovider/" + encode(userProfile.getServiceProviderId())
				+ "/group/" + encode(userProfile.getGroupId())
				+ "/services/CallCenter/UnavailableCodes";
	}

	public String generateCallCenterProfileUrl(String serviceUserId) {
		return xsiRoot + "/callcenter/" + encode(serviceUserId) + "/profile";
	}

	/**
	 * The Location header of a created room ends with "collaborate/room/<id>".
	 */
	public String generateUVSDataUrl() {
		return service("collaborate");
	}

	public String generateUVSRoomUrl() {
		return generateUVSDataUrl() + "/room";
	}

	public String generateMeetMeConferencePath() {
		return service("MeetMeConferencing");
	}

	public String generateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridge) {
		return generateMeetMeConferencePath() + "/" + encode(bridge.getBridgeId());
	}

	/**
	 * A conference is created by posting it to its bridge.
	 */
	public String generateCreateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridge) {
		return generateMeetMeConferenceRoomUrl(bridge);
	}

	public String generateMeetMeConferenceRoomDetailsUrl(MeetMeConferenceRoomData room) {
		return generateMeetMeConferenceRoomUrl(room.getBridgeData()) + "/"
				+ encode(room.getConferenceId());
	}

	public String generateBasicCallLogServiceUrl() {
		return userRoot + "/directories/CallLogs";
	}

	/**
	 * @param callLog its type (Placed, Received or Missed, as the parser sets it) and its id
	 */
	public String generateCallLogDeleteUrl(CallLogInfo callLog) {
		return generateBasicCallLogServiceUrl() + "/" + encode(callLog.getType()) + "/"
				+ encode(callLog.getId());
	}

	public String generateEnhancedCallLogServiceUrl() {
		return userRoot + "/directories/EnhancedCallLogs";
	}

	/**
	 * @param callLogType 32 placed, 64 received, 128 missed
	 * @return null for any other type
	 */
	public String generateEnhancedCallLogDeleteUrl(int callLogType) {
		String type;
		switch (callLogType) {
		case 32:
			type = "Placed";
			break;
		case 64:
			type = "Received";
			break;
		case 128:
			type = "Missed";
			break;
		default:
			return null;
		}
		return generateEnhancedCallLogServiceUrl() + "/" + type;
	}

	public String generateRetrieveAllCallsUrl() {
		return userRoot + "/calls";
	}

	public String generateRetrieveCallDetailsUrl(String callId) {
		return generateRetrieveAllCallsUrl() + "/" + encode(callId);
	}

	/**
	 * A command on one of the user's calls (Hold, Talk); the call id "Conference" names the
	 * user's conference.
	 */
	public String generateCallActionUrl(String callId, String action) {
		return generateRetrieveCallDetailsUrl(callId) + "/" + action;
	}

	public String generateCallTransferUrl(String callId, String targetCallId) {
		return generateCallActionUrl(callId, "ConsultTransfer") + "?targetCallId=" + encode(targetCallId);
	}

	public String generateCallBlindTransferUrl(String callId, String address) {
		return generateCallActionUrl(callId, "BlindTransfer") + "?address=" + encode(address);
	}

	/**
	 * @param mobilitySupported the call first rings the user's mobile (BroadWorks Mobility)
	 * @param isUVS             the conference is a collaboration room
	 */
	public String generateNewCallUrl(String calledPartyNumber, String conferenceId,
			String pin, boolean mobilitySupported, boolean isUVS) {
		StringBuilder url = new StringBuilder(generateRetrieveAllCallsUrl())
				.append("/new?address=").append(encode(calledPartyNumber));
		if (!TextUtils.isEmpty(conferenceId)) {
			url.append("&conferenceId=").append(encode(conferenceId));
		}
		if (!TextUtils.isEmpty(pin)) {
			url.append("&pin=").append(encode(pin));
		}
		if (mobilitySupported) {
			url.append("&location=BroadWorksMobility");
		}
		if (isUVS) {
			url.append("&collaborate=true");
		}
		return url.toString();
	}

	/**
	 * The routing number (IMRN) to dial for a call from callingPartyNumber to calledPartyNumber.
	 */
	public String generateImrnUrl(String callingPartyNumber, String calledPartyNumber) {
		return generateRetrieveAllCallsUrl() + "/Imrn?callingPartyNumber="
				+ encode(callingPartyNumber) + "&calledPartyNumber=" + encode(calledPartyNumber);
	}

	private StringBuilder directory(SubDirectoryTypes type) {
		StringBuilder url = new StringBuilder(userRoot).append("/directories/");
		// ENTERPRISE_COMMON gives EnterpriseCommon
		for (String word : type.name().split("_")) {
			url.append(word.charAt(0)).append(word.substring(1).toLowerCase());
		}
		return url;
	}

	private static StringBuilder appendNumberQuery(StringBuilder url, String value) {
		String number = encode(value);
		return url.append("?searchCriteriaModeOr=true&number=").append(number)
				.append("&extension=").append(number).append("&mobileNo=").append(number);
	}

	/**
	 * Contacts whose number, extension or mobile number is the given number.
	 */
	public StringBuilder generatePhoneSearchDirectoryUrlStringBuilder(String number,
			SubDirectoryTypes type) {
		return appendNumberQuery(directory(type), number);
	}

	public StringBuilder generateEnterpriseUserIdUrlStringBuilder(String userId) {
		return directory(SubDirectoryTypes.ENTERPRISE).append("?userId=").append(encode(userId));
	}

	public StringBuilder generateEnterpriseImpIdUrlStringBuilder(String impId) {
		return directory(SubDirectoryTypes.ENTERPRISE).append("?impId=").append(encode(impId));
	}

	/**
	 * An empty search gives the whole directory, without a query. Otherwise contacts whose number,
	 * extension or mobile number (searchNumbers) or whose first or last name contains the search;
	 * with fullNameSupported the enterprise directory is searched by full name instead.
	 */
	public StringBuilder generateDirectoryUrlStringBuilder(String search, String sortColumn,
			boolean searchNumbers, SubDirectoryTypes type, boolean fullNameSupported) {
		StringBuilder url = directory(type);
		char separator = '&';
		if (TextUtils.isEmpty(search)) {
			separator = '?';
		} else if (searchNumbers) {
			appendNumberQuery(url, "*" + search + "*");
		} else if (fullNameSupported && type == SubDirectoryTypes.ENTERPRISE) {
			url.append("?name=").append(encode("*" + search + "*"));
		} else {
			String name = encode("*" + search + "*");
			url.append("?searchCriteriaModeOr=true&firstName=").append(name)
					.append("&lastName=").append(name);
		}
		if (!TextUtils.isEmpty(sortColumn)) {
			url.append(separator).append("sortColumn=").append(encode(sortColumn));
		}
		return url;
	}
}
