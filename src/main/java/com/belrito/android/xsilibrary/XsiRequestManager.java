/*
 * Turns each public call into one or more HTTP requests for the user's Xsi account. The
 * URLGenerator builds the URL, the XsiWriter builds any XML body, and the shared HttpRetriever
 * sends it with the username, password and token flag. The XsiParser then turns the reply into
 * data objects or checks it for an error status. Instance requests other than
 * downloadConfiguration and doJLogout first pass checkCredentials, so nothing goes out while the
 * username, password or domain is empty. Directory searches run as DirectorySearchTask instances
 * on one Timer, where each new search stops the previous one and results go to a
 * DirectoryContactsSearchListener. getVersion or setVersion changes the protocol versions sent
 * with later requests, while static helpers cover login steps that need no instance:
 * authentication discovery, SSO providers, long-lived tokens and the browser SSO screen.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityMobileIdentityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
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
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.http.AuthenticateInfo;
import com.belrito.android.xsilibrary.http.BroadWorksProtocolVersion;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.http.URLGenerator;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.android.xsilibrary.sso.LongLiveToken;
import com.belrito.android.xsilibrary.sso.SsoIdp;
import com.belrito.android.xsilibrary.util.CryptoUtils;
import com.belrito.android.xsilibrary.writer.XsiWriter;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the XSI requests and passes the directory search results to the
 * listeners.
 * 
 */
public class XsiRequestManager {

	/**
	 * Kept so the URL generator and the call-log parser, which both receive it, can reach app
	 * resources.
	 */
	private Context ctx;
	/**
	 * One HTTP client shared by every request of this manager; release() frees it, while the
	 * static helpers create and release their own short-lived retrievers.
	 */
	private HttpRetriever httpRetriever;
	/**
	 * Supplies the protocol version string sent with each request; it keeps its initial
	 * configuration until getVersion or setVersion calls reconfigure on it.
	 */
	private BroadWorksProtocolVersion broadWorksProtocolVersion;
	private String username;
	private String password;
	/**
	 * Raw token type from the credentials; -1 is the only value that means plain password login,
	 * and any other value makes isToken true for every request.
	 */
	private int tokenType;
	private boolean isToken;
	/**
	 * Normalized in the constructor to carry a scheme and no trailing slash; when null or empty,
	 * checkCredentials rejects every checked request.
	 */
	private String domain;
	private String actionsPath;
	private URLGenerator urlGenerator;
	private XsiParser xsiParser;
	private XsiWriter xsiWriter;
	/**
	 * A single Timer thread runs the directory searches one after another; release() cancels it,
	 * and scheduling a search on a cancelled Timer throws IllegalStateException.
	 */
	private Timer searchTimer = new Timer();
	/**
	 * The most recently scheduled search, kept so the next search can cancel and stop it before
	 * scheduling its own.
	 */
	private DirectorySearchTask directorySearchTask;

	/**
	 * Full directory list fetched once by a cached search and then filtered locally; it stays null
	 * until a fetch succeeds, so a failed or stopped load is retried by the next cached search.
	 */
	private ArrayList<ContactInfo> globalContacts;
	/**
	 * Held while globalContacts is checked and loaded, so two cached searches never download the
	 * whole directory at the same time.
	 */
	private ReentrantLock globalContactsLock = new ReentrantLock();

	/**
	 * Bridge id to contact cache filled by getCachedBridgeNumber; the shown code only adds
	 * entries, so it lives as long as this manager.
	 */
	private HashMap<String, ContactInfo> contactInfoMap = new HashMap<String, ContactInfo>();

	/**
	 * The call id that names the user's conference in the call requests.
	 */
	public static final String CONFERENCE_CALL_ID = "Conference";
	private static final String HTTPS = "https";
	/**
	 * Scheme separator: a domain or URL containing it keeps its own scheme, one without it gets
	 * "https" put in front.
	 */
	private static final String PREFIX = "://";
	private static final String TAG = XsiRequestManager.class.getSimpleName();

	/**
	 * Accepts strings made only of digits, hyphens, parentheses, dots, spaces and plus signs, so
	 * "+1 (555) 010-2000" matches while "Ab 5" does not; the star also accepts an empty string,
	 * which isGlobalPhoneNumber rejects separately.
	 */
	private static final Pattern GLOBAL_PHONE_NUMBER_PATTERN = Pattern
			.compile("^[0-9-(). \\+]*$");

	/**
	 * @param context
	 * @param credentials
	 * @param xsiListener
	 * @param userAgent
	 */
	public XsiRequestManager(Context context, XsiCredentials credentials,
			XsiListener xsiListener, String userAgent) {
		ctx = context;

		broadWorksProtocolVersion = new BroadWorksProtocolVersion();
		// All later requests of this instance go through this retriever, which receives the
		// listener and the certificate flag from the credentials.
		httpRetriever = new HttpRetriever(userAgent,
				credentials.areAllHttpsCertificatesAllowed(), xsiListener);

		username = credentials.getUsername();
		password = credentials.getPassword();

		tokenType = credentials.getTokenType();
		isToken = tokenType != -1;

		domain = credentials.getDomain();
		if (domain != null) {
			if (!domain.contains(PREFIX)) {
				domain = HTTPS + PREFIX + domain;
			}
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}
		}

		actionsPath = credentials.getXsiActionsPath();
		xsiParser = new XsiParser();
		xsiWriter = new XsiWriter();
		// The generator is built after normalization, so it receives the scheme-bearing,
		// slash-trimmed domain.
		urlGenerator = new URLGenerator(ctx, username, domain, actionsPath);
	}

	/**
	 * Release all local data and resources used by the HTTP service
	 * 
	 */
	public void release() {

		Thread logoutThread = new Thread("jlogoutThread") {
			@Override
			public void run() {
				super.run();
			}
		};

		logoutThread.start();

		// Cancelling the timer drops scheduled searches and ends its thread; any search started
		// after release() fails when it tries to schedule.
		searchTimer.cancel();

		if (httpRetriever != null) {
			// The listener is detached before the logout request, and a failing logout is only
			// logged, so httpRetriever.release() is reached in either case.
			httpRetriever.removeListener();

			try {
				doJLogout();
			} catch (XsiException e) {
				Log.e(TAG, "error while JLogout", e);
			}

			httpRetriever.release();
		}
	}

	/**
	 * Notifies the httpRetriever that internet connectivity is OK
	 */
	public void internetAvailable() {
		if (httpRetriever != null) {
			httpRetriever.networkAvailable();
		}
	}

	/**
	 * Notifies the httpRetriever that internet connectivity is broken
	 */
	public void internetUnavailable() {
		if (httpRetriever != null) {
			httpRetriever.networkUnavailable();
		}
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the token type
	 */
	public int getTokenType() {
		return tokenType;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * @return the actionsPath
	 */
	public String getActionsPath() {
		return actionsPath;
	}

	/**
	 * Requests obtaining the CallingPartyNumber
	 * 
	 * @param callingPartyNumber
	 * @param calledPartyNumber
	 * 
	 * @return
	 * @throws XsiException
	 */
	public String getCallingPartyNumberRequest(String callingPartyNumber,
			String calledPartyNumber) throws XsiException {
		checkCredentials();

		// Both numbers travel in the URL; the POST has no body, and the parser extracts a single
		// string from the XML reply.
		String url = urlGenerator.generateImrnUrl(callingPartyNumber,
				calledPartyNumber);

		Reader httpResult = httpRetriever.post(url, username, password,
				isToken, null, broadWorksProtocolVersion
						.getSupportedServerVersion());

		return xsiParser.parseCallSessionXmlResponse(httpResult);
	}

	/**
	 * Starts a new CB request
	 * 
	 * @param calledPartyNumber
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber)
			throws XsiException {
		// Plain call: no conference id, no pin and not a UVS call.
		return startNewCallbackServiceRequest(calledPartyNumber, null, null,
				false);
	}

	/**
	 * Starts a new CB request
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber,
			String conferenceId, String pin, boolean isUVS)
			throws XsiException {

		boolean isBroadWorksMobilityFeatureSupported = false;
		
		// The mobility check makes its own GET first; any XsiException from it is logged and the
		// call goes ahead as if mobility were off, so a failing mobility lookup does not block the
		// call.
		try {
			isBroadWorksMobilityFeatureSupported = isBroadWorksMobilityFeatureSupported();	
		} catch (XsiException e) {
			Log.e(TAG, "error in startNewCallbackServiceRequest", e);
		}
		
		checkCredentials();

		// Whether mobility is usable changes the URL the generator builds; the call is started by
		// a bodyless POST and the reply parsed into CallInfoData.
		String url = urlGenerator.generateNewCallUrl(calledPartyNumber,
				conferenceId, pin, isBroadWorksMobilityFeatureSupported, isUVS);

		Reader httpResult = httpRetriever.post(url, username, password,
				isToken, null, broadWorksProtocolVersion
						.getSupportedServerVersion());

		return xsiParser.parseCallStartInfoXmlResponse(httpResult);
	}

	/**
	 * Prepares a list of access devices
	 * 
	 * @return array list of available access devices
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateAccessDevicesUrl();

		// Device requests use getVersionForDevices instead of the general server version, as
		// getDeviceToken does too.
		Reader httpResult = httpRetriever.get(url, username, password,
				isToken, broadWorksProtocolVersion.getVersionForDevices());

		return xsiParser.parseDeviceXmlResponse(httpResult);
	}

	/**
	 * Gets the device token for the given level and device name
	 * 
	 * @param deviceName
	 *            name of device
	 * @param deviceLevel
	 *            level of device
	 * 
	 * @return device token
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public String getDeviceToken(String deviceName, String deviceLevel)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateDeviceTokenUrl(deviceName,
				deviceLevel);

		// The token request is a bodyless POST; deviceName and deviceLevel reach the server only
		// through the generated URL.
		Reader httpResult = httpRetriever.post(url, username, password,
				isToken, null, broadWorksProtocolVersion
						.getVersionForDevices());

		return xsiParser.parseDeviceTokenXmlResponse(httpResult);
	}

	/**
	 * Check if the string is a global phone number
	 * 
	 * @param string
	 * @return
	 */
	public static boolean isGlobalPhoneNumber(String string) {
		boolean isGPN;

		// Null or empty never counts as a phone number, even though the pattern alone would match
		// an empty string.
		if (TextUtils.isEmpty(string)) {
			isGPN = false;
		} else {
			Matcher match = GLOBAL_PHONE_NUMBER_PATTERN.matcher(string);
			isGPN = match.matches();
		}

		return isGPN;
	}

	/**
	 * Triggers a new cached directory search.
	 * 
	 * @param searchString
	 * @param xsiListener
	 */
	public void searchCachedDirectory(String searchString,
			DirectoryContactsSearchListener xsiListener,
			List<SubDirectoryTypes> directorySources) {
		// Runs at once with delay 0 against the locally cached full directory; the search string
		// is filtered on the device and not sent to the server.
		searchDirectory(searchString, null, xsiListener, 0, directorySources,
				true, -1);
	}

	/**
	 * Triggers a new directory search.
	 * 
	 * @param searchString
	 * @param xsiListener
	 */
	public void searchDirectory(String searchString,
			DirectoryContactsSearchListener xsiListener, long delay,
			List<SubDirectoryTypes> directorySources) {
		// Searches the server with no sort column and start index -1, which fetches every page of
		// each source, after delay milliseconds.
		searchDirectory(searchString, null, xsiListener, delay,
				directorySources, false, -1);
	}

	/**
	 * Triggers a new directory search.
	 * 
	 * @param searchString
	 * @param sortColumn
	 * @param xsiListener
	 */
	public void searchDirectory(String searchString, String sortColumn,
			DirectoryContactsSearchListener xsiListener, long delay,
			List<SubDirectoryTypes> directorySources) {
		searchDirectory(searchString, sortColumn, xsiListener, delay,
				directorySources, false, -1);
	}

	/**
	 * Triggers a new directory search.
	 * 
	 * @param searchString
	 * @param sortColumn
	 * @param xsiListener
	 * @param delay
	 * @param directorySources
	 */
	public void searchDirectory(String searchString, String sortColumn,
			DirectoryContactsSearchListener xsiListener, long delay,
			List<SubDirectoryTypes> directorySources,
			boolean isCacheContactInfoNeeded, int startIndex) {
		// Stopping the previous search comes first: a task still waiting never runs, and a running
		// one makes no further page requests and skips its completion callback.
		cancelPreviousSearch();
		// The phone-number check is computed once here and handed to the URL generator, which
		// shapes the directory query with it.
		boolean shouldSearchNumbers = isGlobalPhoneNumber(searchString);
		directorySearchTask = new DirectorySearchTask(searchString, sortColumn,
				shouldSearchNumbers, xsiListener, directorySources,
				isCacheContactInfoNeeded, startIndex);
		// The delay is in milliseconds; a new search within that time replaces this one before it
		// sends anything.
		searchTimer.schedule(directorySearchTask, delay);
	}

	/**
	 * TimerTask.cancel stops a task that has not started, stopSearch sets the flag a running task
	 * checks between steps, and purge removes cancelled tasks from the timer queue.
	 */
	private void cancelPreviousSearch() {
		if (directorySearchTask != null) {
			directorySearchTask.cancel();
			directorySearchTask.stopSearch();
			searchTimer.purge();
		}
	}

	/**
	 * Returns a list of contacts with number, extension or mobile matching the
	 * number input. Returns null if no contact or more than 1 contact matches
	 * with "number".
	 * 
	 * @param number
	 * @param directorySources
	 * @return
	 * @throws XsiException
	 */
	public ArrayList<ContactInfo> getContactInfoByNumber(String number,
			List<SubDirectoryTypes> directorySources) throws XsiException {
		checkCredentials();
		ArrayList<ContactInfo> matchingContactsData = null;

		// Sources are tried in list order, and the first one that yields a single unambiguous
		// contact wins; number and directorySources must be non-null.
		for (SubDirectoryTypes dirType : directorySources) {
			StringBuilder enterpriseUrlStringBuilder = urlGenerator
					.generatePhoneSearchDirectoryUrlStringBuilder(number,
							dirType);

			Reader httpResult = httpRetriever.get(
					enterpriseUrlStringBuilder.toString(), username, password,
					isToken, broadWorksProtocolVersion
							.getDirectoryVersion(dirType));

			// A fresh list per source keeps hits from an earlier source out of this one's
			// decision.
			matchingContactsData = new ArrayList<ContactInfo>();

			xsiParser.parseSubDirTotalXmlResponse(httpResult,
					matchingContactsData, dirType);
			// A single hit is returned as it is, without checking that it equals the number
			// exactly.
			if (matchingContactsData.size() == 1) {
				return matchingContactsData;
			} else if (matchingContactsData.size() > 1) {
				// Several hits are narrowed to exact matches on number, extension or mobile: for
				// "1234", hits with extension "1234" and number "51234" leave only the first,
				// which is then returned.
				ArrayList<ContactInfo> exactContactsData = new ArrayList<ContactInfo>();
				for (ContactInfo contactInfo : matchingContactsData) {
					if (number.equals(contactInfo.getNumber())
							|| number.equals(contactInfo.getExtension())
							|| number.equals(contactInfo.getMobile())) {
						exactContactsData.add(contactInfo);
					}
				}
				if (exactContactsData.size() == 1) {
					matchingContactsData = exactContactsData;
					return matchingContactsData;
				}
			}
		}

		// Null when no source gave exactly one hit or one exact match, and also when
		// directorySources is empty.
		return null;
	}

	/**
	 * Request bridge number from default user id
	 * 
	 * @param defaultUserId
	 *            - id of default user
	 * @throws XsiException
	 */
	public ArrayList<ContactInfo> getBridgeNumberFromDefaultId(
			String defaultUserId) throws XsiException {
		ArrayList<ContactInfo> tempContactsData = null;
		// An empty or null id returns null without a request; otherwise the enterprise directory
		// is queried by user id and the parsed list, possibly empty, is returned.
		if (TextUtils.isEmpty(defaultUserId)) {
			return tempContactsData;
		}

		checkCredentials();

		// default user id search in enterprise
		StringBuilder enterpriseUrlStringBuilder = urlGenerator
				.generateEnterpriseUserIdUrlStringBuilder(defaultUserId);

		Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder
				.toString(), username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		tempContactsData = new ArrayList<ContactInfo>();

		xsiParser.parseDirTotalXmlResponse(httpResult, tempContactsData);

		return tempContactsData;
	}

	/**
	 * Starts a new MeetMe request by getting the bridges form server and the
	 * using the first active. Then gets the prepared room data from the same
	 * bridge
	 * 
	 * @param roomName
	 * 
	 * @return MeetMeConferenceRoomData (or null if no room matches)
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 * @throws NoActiveMeetMeBridgeException
	 *             throws this exception if there are no active MeetMe bridges
	 *             and room
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String roomName)
			throws XsiException {
		checkCredentials();

		MeetMeConferenceBridgeData usedBridge = null;
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

		// Bridges are scanned in the order the server returned them; the first active one is used
		// even when later bridges are also active.
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (bridge.isActive()) {
				// take first active bridge
				usedBridge = bridge;
				break;
			}
		}

		// Having no active bridge at all is reported by NoActiveMeetMeBridgeException, not by a
		// null return.
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}

		return getMeetMeConferenceRoomData(usedBridge, roomName);
	}

	/**
	 * Starts a new MeetMe request by getting the bridges form server and the
	 * using the default bridge if it is active, otherwise the first active.
	 * Then gets the prepared room data from the same bridge
	 * 
	 * @param roomName
	 * @param defaultBridgeId
	 * 
	 * @return MeetMeConferenceRoomData (or null if no room matches)
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 * @throws NoActiveMeetMeBridgeException
	 *             throws this exception if there are no active MeetMe bridges
	 *             and room
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String roomName,
			String defaultBridgeId) throws XsiException {
		checkCredentials();

		MeetMeConferenceBridgeData usedBridge = null;
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// defaultBridgeId must be non-null; a matching default that is inactive is passed over
			// and the fallback below applies.
			if (defaultBridgeId.equals(bridge.getBridgeId())) {
				if (bridge.isActive()) {
					// taking the default since it is set
					usedBridge = bridge;
					break;
				}
			}
		}

		if (usedBridge == null) {
			// the default is not set or not active

			// take first active bridge
			for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
				if (bridge.isActive()) {
					// take first active bridge
					usedBridge = bridge;
					break;
				}
			}

			if (usedBridge == null) {
				throw new NoActiveMeetMeBridgeException();
			}
		}

		return getMeetMeConferenceRoomData(usedBridge, roomName);
	}

	/**
	 * Gets the MeetMe bridges from the server
	 * 
	 * @return
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public ArrayList<MeetMeConferenceBridgeData> getMeetMeConferenceBridgeData()
			throws XsiException {
		checkCredentials();

		// One GET; the parsed list is what the bridge pickers in this class scan.
		String meetmeConferenceBridgeUrl = urlGenerator
				.generateMeetMeConferencePath();

		Reader httpResult = httpRetriever.get(meetmeConferenceBridgeUrl,
				username, password, isToken, broadWorksProtocolVersion
						.getSupportedServerVersion());

		return xsiParser.parseMeetMeConferenceBridgeData(httpResult);
	}

	/**
	 * Gets all room data in a bridge and then tries to load information for the
	 * room with given name
	 * 
	 * @param bridgeData
	 * @param myRoomName
	 * 
	 * @return MeetMeConferenceRoomData (or null if no room matches)
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(
			MeetMeConferenceBridgeData bridgeData, String myRoomName)
			throws XsiException {
		checkCredentials();

		// Two requests at most: the bridge's room list, then details only for the chosen room.
		ArrayList<MeetMeConferenceRoomData> roomDataArray = getMeetMeConferenceRoomData(bridgeData);

		MeetMeConferenceRoomData searchedRoom = null;
		for (MeetMeConferenceRoomData room : roomDataArray) {
			String roomTitle = room.getTitle();
			// Matching is by substring of the title, first in list order: "Sales" selects a room
			// titled "Sales Weekly" if that room comes first, and rooms without a title are
			// skipped.
			if (roomTitle != null && roomTitle.contains(myRoomName)) {
				searchedRoom = room;
				break;
			}
		}

		if (searchedRoom == null) {
			// empty array
			searchedRoom = null;
		}

		else {
			// The details are parsed into the same room object that was found in the list, and
			// that object is returned.
			String specificRoomUrl = urlGenerator
					.generateMeetMeConferenceRoomDetailsUrl(searchedRoom);

			Reader httpResult = httpRetriever.get(specificRoomUrl, username,
					password, isToken, broadWorksProtocolVersion
							.getSupportedServerVersion());

			xsiParser.parseMeetMeConferenceRoomDetails(httpResult,
					searchedRoom);
		}

		return searchedRoom;
	}

	/**
	 * Gets all room data in a Meet Me bridge
	 * 
	 * @param bridgeData
	 * 
	 * @return array of MeetMeConferenceRoomData (empty if the bridge has no rooms)
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	private ArrayList<MeetMeConferenceRoomData> getMeetMeConferenceRoomData(
			MeetMeConferenceBridgeData bridgeData) throws XsiException {
		checkCredentials();

		String meetmeConferenceRoomDataUrl = urlGenerator
				.generateMeetMeConferenceRoomUrl(bridgeData);

		Reader httpResult = httpRetriever.get(meetmeConferenceRoomDataUrl,
				username, password, isToken, broadWorksProtocolVersion
						.getSupportedServerVersion());

		// The parser receives the bridge along with the reply when it builds each room's data.
		return xsiParser.parseMeetMeConferenceRoomData(httpResult, bridgeData);
	}

	/**
	 * Creates a new room in the default bridge (if it is active), using the
	 * given room name
	 * 
	 * @param myRoomName
	 * @param defaultBridgeId
	 * 
	 * @return data about the new room
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 * @throws NoActiveMeetMeBridgeException
	 *             throws this exception if there are no active MeetMe bridges
	 *             and room
	 */
	public MeetMeConferenceRoomData setMeetMeConferenceRoomData(
			String myRoomName, String defaultBridgeId) throws XsiException {
		checkCredentials();

		MeetMeConferenceBridgeData usedBridge = null;
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

		// Unlike the room lookup there is no fallback here: unless the default bridge is found and
		// active, NoActiveMeetMeBridgeException is thrown even when other bridges are active.
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (defaultBridgeId.equals(bridge.getBridgeId())) {
				if (bridge.isActive()) {
					// taking the default since it is set
					usedBridge = bridge;
					break;
				}
			}
		}

		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}

		return createMeetMeConference(myRoomName, usedBridge);
	}

	/**
	 * Creates a new room in the bridge (the first active), using the given room
	 * name
	 * 
	 * @param myRoomName
	 * 
	 * @return data about the new room
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 * @throws NoActiveMeetMeBridgeException
	 *             throws this exception if there are no active MeetMe bridges
	 *             and room
	 */
	public MeetMeConferenceRoomData setMeetMeConferenceRoomData(
			String myRoomName) throws XsiException {
		checkCredentials();

		MeetMeConferenceBridgeData usedBridge = null;
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();

		// Without a default, the first active bridge in server order receives the new room.
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}

		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}

		return createMeetMeConference(myRoomName, usedBridge);

	}

	/**
	 * Creates a new conference in the given bridge
	 * 
	 * @param roomName
	 * @param bridge
	 * @return data about the new room
	 */
	private MeetMeConferenceRoomData createMeetMeConference(String roomName,
			MeetMeConferenceBridgeData bridge) throws XsiException {
		String url = urlGenerator.generateCreateMeetMeConferenceRoomUrl(bridge);

		// Local timestamp in the device's default time zone: year-month-day, a literal T, then
		// hours, minutes and seconds, with no zone suffix.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		String date = dateFormat.format(new Date());

		// The same timestamp string goes into the request body and, with the room name and bridge,
		// to the parser that builds the returned room.
		String httpBody = xsiWriter.writeCreateMeetMeConferenceXml(roomName,
				date);

		Reader httpResult = httpRetriever.post(url, username, password,
				isToken, httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		return xsiParser.parseCreateMeetMeConferenceXmlResponce(roomName,
				bridge, httpResult, date);
	}

	/**
	 * Makes an active new conference using the existing room and bridge data
	 * 
	 * @param room
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public void activateMeetMeConference(MeetMeConferenceRoomData room)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(room);

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		String date = dateFormat.format(new Date());

		String httpBody = xsiWriter.writeActivateMeetMeConferenceXml(date);

		// The room's details URL receives a PUT whose body carries the activation timestamp.
		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);

		// The local room is marked active with the sent timestamp only after checkXsiResponse
		// passes; a failed PUT leaves the object unchanged.
		room.activateRoom(date);
	}

	/**
	 * Returns a list of contacts with IMP ID matching the input.
	 * 
	 * @param impId
	 * @return
	 * @throws XsiException
	 */
	public ArrayList<ContactInfo> getContactInfoByEmail(String impId)
			throws XsiException {
		checkCredentials();

		// IMP id search in enterprise
		StringBuilder enterpriseUrlStringBuilder = urlGenerator
				.generateEnterpriseImpIdUrlStringBuilder(impId);

		// Only the enterprise directory is searched, with that directory's protocol version; the
		// returned list is never null, though it may be empty.
		Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder
				.toString(), username, password, isToken,
				broadWorksProtocolVersion
						.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));

		ArrayList<ContactInfo> data = new ArrayList<ContactInfo>();

		xsiParser.parseContactInfoResponse(httpResult, data);

		return data;
	}

	/**
	 * Requests contact info for bridge id from cache
	 * 
	 * @param bridgeId
	 *            - id of the bridge
	 * @throws XsiException
	 */
	public ContactInfo getCachedBridgeNumber(String bridgeId)
			throws XsiException {
		ContactInfo info = null;

		// A stored contact is answered without a request; otherwise the first entry of the
		// directory lookup is cached and returned, and an empty id or an empty result gives null.
		if (contactInfoMap.get(bridgeId) == null) {
			ArrayList<ContactInfo> data = getBridgeNumberFromDefaultId(bridgeId);
			if (data != null && !data.isEmpty()) {
				info = data.get(0);
				contactInfoMap.put(bridgeId, info);
			} else {
				contactInfoMap.put(bridgeId, null);
			}
		} else {
			info = contactInfoMap.get(bridgeId);
		}

		return info;
	}

	/**
	 * Support for BroadWorks Mobility
	 * @return
	 * @throws XsiException
	 */
	private boolean isBroadWorksMobilityFeatureSupported()
			throws XsiException {

		boolean isBroadWorksMobilitySupported = false;
		// Always asks with bAboveR20 true; mobility counts as usable only when active and ringing
		// "Both" or "Mobile", compared ignoring case, so an active service with any other value
		// gives false.
		BroadWorksMobilityData data = getBroadWorksMobilityServicesRequest(true);
		
		if (data.isActive()) {
			if ("Both".equalsIgnoreCase(data.getPhonesToRing())
					|| "Mobile".equalsIgnoreCase(data.getPhonesToRing())) {
				isBroadWorksMobilitySupported = true;
			}
		}

		return isBroadWorksMobilitySupported;
	}

	/**
	 * Fetches the enabled services
	 * @param callSettingsData
	 * @return
	 */
	public BroadWorksServiceInfo getBroadWorksEnabledServicesRequest(
			CallSettingsData callSettingsData, boolean bAboveR20) {

		// Each service is fetched only when callSettingsData lists its feature id, and each fetch
		// fails on its own: an XsiException leaves that part at its default while the other
		// fetches still run.
		BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();

		// Remote Office
		if (callSettingsData.isFeatureSupported(205)) {
			try {
				serviceInfo.setHasRemoteOffice(
						getBroadWorksRemoteOfficeEnabledServiceRequest());
			} catch (XsiException e) {
				// A failed lookup counts as having no remote office instead of aborting the whole
				// result.
				serviceInfo.setHasRemoteOffice(false);
			}
		} else {
			serviceInfo.setHasRemoteOffice(false);
		}

		// Support for BroadWorks Mobility
		if (callSettingsData.isFeatureSupported(208)) {
			try {
				BroadWorksMobilityData mobilityData =
						getBroadWorksMobilityServicesRequest(bAboveR20);
				// Mobility data is set only when non-null, so on failure or a null reply the
				// BroadWorksServiceInfo keeps its default.
				if (mobilityData != null) {
					 serviceInfo.setBroadWorksMobilityData(mobilityData);
				}
			} catch (XsiException e) {
				// don't update mobility data
			}
		}

		// Support for BroadWorks Anywhere feature
		if (callSettingsData.isFeatureSupported(207)) {
			try {
				BroadWorksAnywhereData anywhereData =
						getBroadWorksAnywhereServicesRequest();
				serviceInfo.setBroadWorksAnywhereData(anywhereData);
			} catch (XsiException e) {
				// don't update anywhere data
			}
		}

		return serviceInfo;
	}

	public boolean getBroadWorksRemoteOfficeEnabledServiceRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateRemoteOfficeUrl();

		Reader httpResult = httpRetriever.get(url, username, password, 
				isToken, broadWorksProtocolVersion.getSupportedServerVersion());

		// The parser receives the feature id 205 along with the reply, the same id the caller
		// checks before calling this.
		return xsiParser.parseBroadWorksEnabledServicesXmlResponse(
				httpResult, 205);
	}

	public BroadWorksVoiceMailData getVoiceMessagingServiceRequest()
			throws XsiException {
		checkCredentials();

		// Reads the voice messaging settings with one GET; putVoiceMessagingServiceRequest writes
		// them back to the URL built by the same generator method.
		String url = urlGenerator.generateVoiceMessagingUrl();

		Reader httpResult = httpRetriever.get(url, username, password, 
				isToken, broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseVoiceMessagingServiceRequest(httpResult);
	}

	public BroadWorksVoiceGreetingsData getVoiceGreetingsServiceRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVoiceGreetingsUrl();

		Reader httpResult = httpRetriever.get(url, username, password,
				isToken, broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseVoiceGreetingsServiceRequest(httpResult);
	}

	/**
	 * Same as getPendingVoiceMessagesRequest
	 * @return
	 * @throws XsiException
	 */
	public HashMap<String, String> getPendingVoiceMessagesRequest2()
			throws XsiException {
		// Delegates unchanged, so both methods make the same request and return the same kind of
		// map.
		return getPendingVoiceMessagesRequest();
	}
	
	public HashMap<String, String> getPendingVoiceMessagesRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generatePendingVoiceMessgingUrl();
		Reader httpResult = httpRetriever.get(url, username, password,
				isToken, broadWorksProtocolVersion.getSupportedServerVersion());

		final HashMap<String, String> bundle = xsiParser
				.parsePendingVoiceMessagesRequest(httpResult);

		// The username is added under the key "user", replacing any parsed entry of that name; the
		// parser must return a non-null map or put throws NullPointerException.
		bundle.put(
				"user",
				username);

		return bundle;
	}

	public ArrayList<CallLogInfo> getVoiceMessagesRequest() throws XsiException {
		checkCredentials();

		// null for getting all voice messages
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(null);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion
						.getSupportedServerVersion());

		return xsiParser.parseVoiceMessagesRequest(httpResult);
	}

	public byte[] getVoiceMessagesRequest(String messageURI)
			throws XsiException {
		checkCredentials();

		// With a message URI the same URL builder addresses one message, and the reply is parsed
		// as that message's raw bytes.
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageURI);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion
						.getSupportedServerVersion());

		return xsiParser.parseMessageDataRequest(httpResult);
	}

	public boolean deleteVoiceMessagesRequest(String messageId)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);

		// The DELETE result is the retriever's boolean, returned as it is with no response check.
		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public void markAsReadVoiceMessagesRequest(String messageId)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);

		// A null id targets the whole mailbox: the URL built for all messages gets
		// "/MarkAllAsRead" instead of "/MarkAsRead".
		if (messageId != null) {
			url += "/MarkAsRead";
		} else {
			url += "/MarkAllAsRead";
		}

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				null, broadWorksProtocolVersion.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	public void markAsUnreadVoiceMessagesRequest(String messageId)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);

		// Same rule as marking read: a null id marks every message unread through
		// "/MarkAllAsUnread".
		if (messageId != null) {
			url += "/MarkAsUnread";
		} else {
			url += "/MarkAllAsUnread";
		}

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				null, broadWorksProtocolVersion.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * @return SimRingData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public SimRingData getSimRingServicesRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateSimRingPersonalUrl();

		// A GET on the personal simultaneous ring URL; putSimRingServicesRequest writes to the
		// same URL.
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseSimRingServicesXmlResponse(httpResult);
	}

	/**
	 * @return boolean
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public boolean getCallWaitingServicesRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallWaitingUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		// The reply is reduced to a single on or off flag by the parser.
		return xsiParser.parseCallWaitingServicesXmlResponse(httpResult);
	}

	/**
	 * @return BroadWorksAnywhereData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		BroadWorksAnywhereData anywhereData = xsiParser
				.parseBroadWorksAnywhereServicesXmlResponse(httpResult);

		// Need to update activeLocation data from server.
		if (anywhereData != null) {
			// One extra GET per location: each summary is overwritten with the detail record
			// fetched by its telephone number, so three locations mean four requests in all, and
			// any failing detail request aborts the whole call.
			ArrayList<BroadWorksAnywhereLocData> locations = anywhereData
					.getLocations();
			for (BroadWorksAnywhereLocData location : locations) {
				BroadWorksAnywhereLocData serverData = getBroadWorksAnywhereLocServicesRequest(location
						.getTelephoneNumber());

				location.setActive(serverData.isActive());
				location.setAnswerConfirmation(serverData
						.hasAnswerConfirmation());
				location.setCallControl(serverData.hasCallControl());
				location.setDescription(serverData.getDescription());
				location.setTelephoneNumber(serverData.getTelephoneNumber());
				location.setUseDiversionInhibitor(serverData
						.useDiversionInhibitor());
			}
		}

		return anywhereData;
	}

	/**
	 * @return CallSettingsData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public CallSettingsData getCallSettingsSupportedServicesRequest()
			throws XsiException {
		checkCredentials();

		// Lists which call settings services the server offers;
		// getBroadWorksEnabledServicesRequest consults this result through isFeatureSupported.
		String url = urlGenerator.generateCallSettingsSupportedServicesUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseServicesXmlResponse(httpResult);
	}

	/**
	 * @param forwardType
	 * @return CallForwardData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public CallForwardData getCallForwardServicesRequest(int forwardType)
			throws XsiException {
		checkCredentials();

		// The same forwardType selects both the URL and how the reply is parsed;
		// putCallForwardServicesRequest writes with the same pair.
		String url = urlGenerator.generateCallSettingsServicesUrl(forwardType);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseCallForwardServicesXmlResponse(httpResult,
				forwardType);
	}

	/**
	 * @param tn
	 *            telephone number of the location
	 * @return BroadWorksAnywhereLocData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(
			String tn) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(tn);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser
				.parseBroadWorksAnywhereLocServicesXmlResponse(httpResult);
	}

	public void putBroadWorksAnywhereLocServicesRequest(String tn,
			BroadWorksAnywhereLocData locData) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(tn);
		// The writer gets the flag false here, while postBroadWorksAnywhereLocServicesRequest,
		// which POSTs a new location to the collection URL, passes true.
		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(
				locData, false);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	public CallLogData getCallLogServiceRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBasicCallLogServiceUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		// The parser needs the context; the enhanced call log is parsed by the same method.
		return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
	}

	public boolean deleteCallLogRequest() throws MissingCredentialsException,
			HttpXsiException, XsiRequestException {
		checkCredentials();

		String url = urlGenerator.generateBasicCallLogServiceUrl();

		// A DELETE on the basic call log URL clears the whole basic log; deleteUserCallLogRequest
		// removes a single entry instead.
		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public boolean deleteUserCallLogRequest(CallLogInfo callLog)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {

		checkCredentials();

		String url = urlGenerator.generateCallLogDeleteUrl(callLog);

		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public CallLogData getEnhancedCallLogRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateEnhancedCallLogServiceUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
	}

	public boolean deleteEnhancedCallLogRequest(int callLogType)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();

		// The callLogType value picks the URL, so one log type is deleted per call.
		String url = urlGenerator.generateEnhancedCallLogDeleteUrl(callLogType);

		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public boolean deleteAllEnhancedCallLogRequest()
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();

		// Three log types are deleted one after another; && short-circuits, so when the delete for
		// 64 returns false the requests for 32 and 128 are never sent and false is returned.
		boolean httpResult = httpRetriever.delete(urlGenerator
				.generateEnhancedCallLogDeleteUrl(64),
				username, password, isToken, broadWorksProtocolVersion
						.getSupportedServerVersion());

		httpResult = httpResult
				&& httpRetriever.delete(urlGenerator
						.generateEnhancedCallLogDeleteUrl(32),
						username, password, isToken,
						broadWorksProtocolVersion
								.getSupportedServerVersion());

		httpResult = httpResult
				&& httpRetriever.delete(urlGenerator
						.generateEnhancedCallLogDeleteUrl(128),
						username, password, isToken,
						broadWorksProtocolVersion
								.getSupportedServerVersion());

		return httpResult;
	}

	/**
	 * @param locationData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public void postBroadWorksAnywhereLocServicesRequest(
			BroadWorksAnywhereLocData locationData) throws XsiException {
		checkCredentials();

		// The collection URL without a telephone number receives a POST to create a location; the
		// writer flag true sets it apart from the update in
		// putBroadWorksAnywhereLocServicesRequest.
		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl();
		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(
				locationData, true);

		Reader httpResult = httpRetriever.post(url, username, password,
				isToken, httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	public boolean deleteBroadWorksAnywhereLocServicesRequest(String tn)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksAnywhereLocDeleteUrl(tn);

		// Deletion uses its own URL builder keyed by the telephone number and returns the
		// retriever's boolean.
		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public BroadWorksMobilityData getBroadWorksMobilityServicesRequest(
			boolean bAboveR20) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksMobilityUrl();

		// The protocol version depends on bAboveR20, and the parser flag false sets this apart
		// from the persona-management variant below, which passes true.
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getVersionForMobility(bAboveR20));

		return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult,
				false);
	}

	public BroadWorksMobilityData getBroadWorksMobilityServicesRequestV21(
			String mobileIdentityUri) throws XsiException {
		checkCredentials();

		// One mobile identity is read from the URL built from its identity URI, under
		// persona-management versioning.
		String url = urlGenerator.getMobileIdentityUrl(mobileIdentityUri);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getVersionForPersonaManagement());

		return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult,
				true);
	}

	public void putBroadWorksAnywhereServicesRequest(
			BroadWorksAnywhereData bwAnywhereData) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();
		String httpBody = xsiWriter
				.writeBroadWorksAnywhereServicesXml(bwAnywhereData);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	public void putBroadWorksMobilityServicesRequest(
			BroadWorksMobilityData mobilityData, boolean bAboveR20)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksMobilityUrl();
		// Both the XML body and the protocol version follow bAboveR20, so a caller should pass the
		// same value it read the data with.
		String httpBody = xsiWriter.writeBroadWorksMobilityServicesXml(
				mobilityData, bAboveR20);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getVersionForMobility(bAboveR20));

		checkXsiResponse(httpResult);
	}

	public void putBroadWorksMobilityServicesRequestV21(
			BroadWorksMobilityData mobilityData) throws XsiException {
		checkCredentials();

		// The target URL comes from the data's own identity URI, so mobilityData must carry a
		// non-null mobile identity.
		String url = urlGenerator.getMobileIdentityUrl(mobilityData
				.getMobileIdentity().getIdentityUri());
		String httpBody = xsiWriter
				.writeBroadWorksMobilityServicesXmlV21(mobilityData);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getVersionForPersonaManagement());

		checkXsiResponse(httpResult);
	}

	public ArrayList<BroadWorksMobileIdentity> getBroadWorksMobilityMobileIdentitiesRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateBroadWorksMobilityUrl();

		// Same URL as getBroadWorksMobilityServicesRequest but with the persona-management
		// version, and parsed as a list of identities.
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getVersionForPersonaManagement());

		return xsiParser.parseBroadWorksMobileIdentities(httpResult);
	}

	public BroadWorksMobilityMobileIdentityData getBroadWorksMobilityMobileIdentityRequest(
			String num) throws XsiException {
		checkCredentials();

		// The number is built into the URL, and the reply is read with the general server version.
		String url = urlGenerator
				.generateBroadWorksMobilityUrlWithMobileIdentity(num);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser
				.parseBroadWorksMobilityMobileIdentityXmlResponse(httpResult);
	}

	public void putMobilityCallingLineIdState(String url, boolean callingLineId)
			throws XsiException {
		checkCredentials();

		// The url argument is not sent as it is: the generator turns it into the calling line id
		// URL, which putMobilityAlerting and getMobilityCallingLineIdState also build.
		url = urlGenerator.generateMobilityCallingLineIdUrl(url);
		String httpBody = xsiWriter
				.writeBroadWorksMobilityCallingLineIdXml(callingLineId);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getVersionForPersonaManagement());

		checkXsiResponse(httpResult);
	}

	public BroadWorksMobileIdentity getMobilityCallingLineIdState(String url)
			throws XsiException {
		checkCredentials();

		url = urlGenerator.generateMobilityCallingLineIdUrl(url);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getVersionForPersonaManagement());

		List<BroadWorksMobileIdentity> result = xsiParser
				.parseBroadWorksMobileIdentities(httpResult);

		// Only the first parsed identity is returned; a null or empty parse result gives null.
		return result != null && result.size() > 0 ? result.get(0) : null;
	}

	/**
	 * A bodyless POST whose reply holds the token; the method is declared to throw Exception, so
	 * callers must catch more than XsiException.
	 */
	public String getXSILoginToken() throws Exception {
		checkCredentials();

		String url = urlGenerator.generateXSILoginTokenUrl();

		Reader httpResult = httpRetriever.post(url, username, password, isToken, null,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseXSILoginToken(httpResult);
	}

	public void putMobilityAlerting(String url, boolean alerting)
			throws XsiException {
		checkCredentials();

		url = urlGenerator.generateMobilityCallingLineIdUrl(url);
		// Alerting is written to the same calling line id URL, only with a different body.
		String httpBody = xsiWriter.writeBroadWorksMobilityAlertingXml(alerting);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getVersionForPersonaManagement());

		checkXsiResponse(httpResult);
	}

	public void putVoiceMessagingServiceRequest(
			BroadWorksVoiceMailData broadWorksVoiceMailData)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVoiceMessagingUrl();

		// The writer serializes the whole settings object, so fields the caller did not change are
		// sent back as they were read.
		String httpBody = xsiWriter
				.writeVoiceMessagingServiceRequest(broadWorksVoiceMailData);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	public void putVoiceGreetingsServiceRequest(
			BroadWorksVoiceGreetingsData broadWorksVoiceGreetingsData)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVoiceGreetingsUrl();
		String httpBody = xsiWriter
				.writeVoiceGreetingsServiceRequest(broadWorksVoiceGreetingsData);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * @param forwardType
	 * @param callForwardData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public void putCallForwardServicesRequest(int forwardType,
			CallForwardData callForwardData) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallSettingsServicesUrl(forwardType);
		// forwardType picks both the URL and the body layout, matching
		// getCallForwardServicesRequest.
		String httpBody = xsiWriter.writeCallForwardServicesXml(forwardType,
				callForwardData);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * @param simRingData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public void putSimRingServicesRequest(SimRingData simRingData)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateSimRingPersonalUrl();
		String httpBody = xsiWriter.writeSimultaneousRingServicesXml(simRingData);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * @param enable
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public void putCallWaitingServicesRequest(boolean enable)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallWaitingUrl();
		// The writer builds a body holding only the on or off flag.
		String httpBody = xsiWriter.writeCallWaitingServicesXml(enable);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * @return SecurityClassificationData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public SecurityClassificationData getSecurityClassificationServiceRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator
				.generateSecurityClassificationUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser
				.parseSecurityClassificationServicesXmlResponse(httpResult);
	}

	/**
	 * @param classificationOverride
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public void putSecurityClassificationServiceRequest(
			String classificationOverride) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateSecurityClassificationUrl();
		// The override string is placed in the body by the writer; the server's reply is only
		// checked for an error.
		String httpBody = xsiWriter
				.writeSecurityClassificationServiceXml(classificationOverride);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * @return the call recording mode
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public String getCallRecordingModeServiceRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallRecordingUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseCallRecordingServicesXmlResponse(httpResult);
	}

	/**
	 * @return FeatureAccessCodes
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public FeatureAccessCodes getFACServiceRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateFACUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseFACXmlResponse(httpResult);
	}

	/**
	 * @return UserProfileData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public UserProfileData getProfileRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateProfileUrl();
		// Profile requests use getVersionForProfile instead of the general server version.
		Reader httpResult = httpRetriever.get(url, username, password,
				isToken, broadWorksProtocolVersion.getVersionForProfile());

		return xsiParser.parseProfileXmlResponse(httpResult);
	}

	public boolean deleteSimultaneousRingLocServicesRequest(String tn)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();

		String url = urlGenerator.generateSimultaneousRingLocDeleteUrl(tn);

		// Removes one simultaneous ring location selected by its telephone number.
		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public SequentialRingData getSequentialRingServicesRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateSequentialRingServicesUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseSequentialRingServicesXmlResponse(httpResult);
	}

	public void putSequentialRingServicesRequest(SequentialRingData sequentialRingData)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateSequentialRingServicesUrl();
		// The whole sequential ring object is written back in one PUT to the URL it was read from.
		String httpBody = xsiWriter
				.writeSequentialRingServicesXml(sequentialRingData);

		Reader httpResult = httpRetriever.put(url, username, password,
				isToken, httpBody,
				broadWorksProtocolVersion.getSupportedServerVersion());

		checkXsiResponse(httpResult);

	}

	public boolean deleteSequentialRingLocServicesRequest(String tn)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {

		checkCredentials();

		String url = urlGenerator.generateSequentialRingDeleteUrl(tn);

		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	/**
	 * @return CallsCallData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public CallsCallData getAllCallsRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateRetrieveAllCallsUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		// Returns every current call of the user as parsed by the all-calls parser.
		return xsiParser.parseRetreiveAllCallsXmlResponse(httpResult);
	}

	/**
	 * @return boolean
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public boolean getCallFromBlockIDRequest() throws XsiException {
		checkCredentials();

		// Reuses generateCallSettingsServicesUrl, the builder getCallForwardServicesRequest uses,
		// with the fixed id 206, and reads a single flag from the reply.
		String url = urlGenerator
				.generateCallSettingsServicesUrl(206);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseCallingLineIDDeliveryBlockingResponse(httpResult);
	}

	/**
	 * @return CallsCallDetailsData
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 * 
	 */
	public CallsCallDetailsData getCallDetailsRequest(String callID)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateRetrieveCallDetailsUrl(callID);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseRetreiveCallDetailsXmlResponse(httpResult);
	}

	/**
	 * Holds one of the user's calls, on whichever device it runs; "Conference" holds the
	 * conference.
	 */
	public void holdCallRequest(String callID) throws XsiException {
		putCallActionRequest(urlGenerator.generateCallActionUrl(callID, "Hold"));
	}

	/**
	 * Answers an alerting call or resumes a held one; the user's other active call is held.
	 */
	public void talkCallRequest(String callID) throws XsiException {
		putCallActionRequest(urlGenerator.generateCallActionUrl(callID, "Talk"));
	}

	/**
	 * Connects the remote parties of the two calls; both calls leave the user.
	 */
	public void transferCallRequest(String callID, String targetCallID)
			throws XsiException {
		putCallActionRequest(urlGenerator.generateCallTransferUrl(callID, targetCallID));
	}

	/**
	 * Hands the call's remote party over to the address; the call leaves the user.
	 */
	public void blindTransferCallRequest(String callID, String address)
			throws XsiException {
		putCallActionRequest(urlGenerator.generateCallBlindTransferUrl(callID, address));
	}

	/**
	 * Shared by hold, talk, transfer and blind transfer: a bodyless PUT to the action URL followed
	 * by an error check, where a null reply becomes NetworkProblemException.
	 */
	private void putCallActionRequest(String url) throws XsiException {
		checkCredentials();

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				null, broadWorksProtocolVersion.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * Ends or declines one of the user's calls; "Conference" ends the conference.
	 */
	public boolean releaseCallRequest(String callID) throws XsiException {
		checkCredentials();

		// Releasing reuses the call details URL: a GET there reads the call in
		// getCallDetailsRequest, and a DELETE ends it.
		String url = urlGenerator.generateRetrieveCallDetailsUrl(callID);

		return httpRetriever.delete(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	/**
	 * Joins the calls in a conference, or adds them to the user's conference.
	 */
	public void conferenceCallsRequest(List<String> callIDs, boolean addToConference)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateRetrieveCallDetailsUrl(CONFERENCE_CALL_ID);
		String httpBody = xsiWriter.writeConferenceCallsXml(callIDs);
		String version = broadWorksProtocolVersion.getSupportedServerVersion();

		// Same URL and body either way; only the HTTP method separates adding to the existing
		// conference (PUT) from joining the calls into a new one (POST).
		Reader httpResult = addToConference
				? httpRetriever.put(url, username, password, isToken, httpBody, version)
				: httpRetriever.post(url, username, password, isToken, httpBody, version);

		checkXsiResponse(httpResult);
	}

	/**
	 * @return the calls in the user's conference
	 */
	public CallsCallData getConferenceCallsRequest() throws XsiException {
		checkCredentials();

		// The conference is addressed like a call, by the id in CONFERENCE_CALL_ID.
		String url = urlGenerator.generateRetrieveCallDetailsUrl(CONFERENCE_CALL_ID);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseConferenceXmlResponse(httpResult);
	}

	private CallCenterUnavailableCodesData getCallCenterUnavailableCodeRequest(
			UserProfileData userProfile) throws XsiException {
		checkCredentials();

		// The unavailable-code URL is built from the user profile, so a valid profile is needed
		// before these codes can be read.
		String url = urlGenerator
				.generateCallCenterUnavailableCodeUrl(userProfile);
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseCallCenterUnavailableCodeXmlResponse(httpResult);
	}

	public CallCenterData getCallCenterServicesRequest(
			UserProfileData userProfile, boolean isBasicLicence)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallCenterServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		CallCenterData callCenterData = xsiParser
				.parseCallCenterServicesXmlResponse(httpResult);

		if (callCenterData != null) {
			if (!isBasicLicence) {
				// the unavailable code data is fetched only without a basic
				// licence
				callCenterData
						.setUnavailableCodesData(getCallCenterUnavailableCodeRequest(userProfile));
			}

			// One profile GET per queue fills in its name, so n queues mean n extra requests after
			// the main one, and any failing lookup aborts the whole call.
			ArrayList<CallCenterQueueData> queues = callCenterData
					.getCallCenterQueues();
			if (queues != null) {
				for (CallCenterQueueData callCenterQueueData : queues) {
					// set the name of queues
					callCenterQueueData.setName(getCallCenterProfile(callCenterQueueData
							.getServiceUserId()));
				}
			}

		}

		return callCenterData;
	}

	private String getCallCenterProfile(String id) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallCenterProfileUrl(id);

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseCallCenterProfile(httpResult);
	}

	public void putCallCenterServicesRequest(CallCenterData callCenterData)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateCallCenterServiceUrl();
		// The writer serializes the whole CallCenterData, and the reply is only checked for an
		// error.
		String httpBody = xsiWriter.writeCallCenterServicesXml(callCenterData);
		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * Personal Assistant Request Methods begin
	 */

	public PersonalAssistantData getPersonalAssistantServiceRequest()
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generatePersonalAssistantServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parsePersonalAssistantXmlResponse(httpResult);
	}

	public void putPersonalAssistantServiceRequest(
			PersonalAssistantData personalAssistantData) throws XsiException {
		checkCredentials();

		String url = urlGenerator.generatePersonalAssistantServiceUrl();
		// The whole personal assistant settings object is written back in one PUT.
		String httpBody = xsiWriter
				.writePersonalAssistantXml(personalAssistantData);
		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				httpBody, broadWorksProtocolVersion
						.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}

	/**
	 * Personal Assistant Request Methods finished
	 */

	public UVSData getUVSDataRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateUVSDataUrl();
		// UVS requests use their own protocol version from getVersionForUVS.
		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getVersionForUVS());

		return xsiParser.parseUVSDataXmlResponse(httpResult);
	}

	public String postUVSInstantRoomRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateUVSRoomUrl();
		String httpBody = xsiWriter.writeUVSInstantRoomXml();
		// The retriever returns a header string instead of a body; the room id is carried in that
		// header.
		String header = httpRetriever.postUVSRoom(url, username, password,
				isToken, httpBody,
				broadWorksProtocolVersion.getVersionForUVS());

		// The id is the header text after "collaborate/room" and one more character: a header
		// ending in "collaborate/room/R7" gives "R7". An empty header or one without the marker
		// gives null.
		String roomId = null;
		if (!TextUtils.isEmpty(header) && header.contains("collaborate/room")) {
			roomId = header.substring(header.indexOf("collaborate/room")
					+ "collaborate/room".length() + 1);
		}

		return roomId;
	}

	/**
	 * Checks the version used
	 * 
	 * @return server's version
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	public BroadWorksVersion getVersion() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateVersionUrl();

		Reader httpResult = httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());

		BroadWorksVersion version = xsiParser.parseVersion(httpResult);
		// From here on, requests use versions chosen for this server; requests made before this
		// call used the initial configuration.
		broadWorksProtocolVersion.reconfigure(version);

		return version;
	}

	/**
	 * Updates the server's version
	 * 
	 * @param version
	 *            server's version
	 */
	public void setVersion(BroadWorksVersion version) {
		// Lets a stored version be applied without a request; null keeps the current
		// configuration.
		if (version != null) {
			broadWorksProtocolVersion.reconfigure(version);
		}
	}

	/**
	 * Updates user password.
	 * 
	 * @param oldPassword
	 * @param newPassword
	 * @throws com.belrito.android.xsilibrary.exception.XsiException
	 */
	public void updatePassword(String oldPassword, String newPassword)
			throws XsiException {
		checkCredentials();

		String url = urlGenerator.generatUpdatePasswordUrl();
		String body = xsiWriter.writeUpdatePassword(oldPassword, newPassword);

		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				body, broadWorksProtocolVersion.getSupportedServerVersion());

		checkXsiResponse(httpResult);
		// The stored password is replaced only after checkXsiResponse passes, so a rejected update
		// leaves later requests using the old one.
		password = newPassword;
	}

	public String downloadConfiguration(String url, String username,
			String password) throws XsiException {
		// Uses the given credentials instead of this manager's and skips checkCredentials, so it
		// works even when the Xsi credentials are incomplete.
		return httpRetriever.getConfigAsString(url, username, password);
	}

	public String downloadConfiguration(String url, String authorization)
			throws XsiException {
		// Same as the other overload, but the caller supplies a ready authorization value instead
		// of a username and password.
		return httpRetriever.getConfigAsString(url, authorization);
	}

	/**
	 * Checks to see if there are credentials and if any are missing, throws an
	 * exception
	 * 
	 * @throws MissingCredentialsException
	 */
	private void checkCredentials() throws MissingCredentialsException {
		if (!hasCredentialsAndDomain()) {
			throw new MissingCredentialsException();
		}
	}
	
	/**
	 * Check if the credentials are avaialable
	 * 
	 * @return true if available otherwise false
	 */
	private boolean hasCredentialsAndDomain() {
		// All three must be non-empty; a token type does not waive the password field.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)
				&& !TextUtils.isEmpty(domain);
	}

	/**
	 * Checks the status of the XSI response
	 * 
	 * @param httpResult
	 *            response to check
	 * 
	 * @throws XsiException
	 *             throws this exception if there is an error during the request
	 *             call
	 */
	private void checkXsiResponse(Reader httpResult) throws XsiException {
		// A null reply stands for a failed exchange and becomes NetworkProblemException; otherwise
		// the parser inspects the reply and throws if it holds an error.
		if (httpResult == null) {
			throw new NetworkProblemException();
		}

		xsiParser.checkXsiResponse(httpResult);
	}

	/**
	 * Validates the url
	 * 
	 * @param url
	 * @return true if the URl is a correct WebURL
	 */
	public static boolean isValidURL(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		} else {
			if (!url.contains(PREFIX)) {
				url = HTTPS + PREFIX + url;
			}

			return HttpRetriever.isValidURL(url);
		}
	}

	public void doJLogout() throws XsiException {
		// No credential check is made and the reply is ignored; release() calls this after
		// detaching the listener and only logs an XsiException from it.
		String url = urlGenerator.generateJLogoutUrl();

		httpRetriever.get(url, username, password, isToken,
				broadWorksProtocolVersion.getSupportedServerVersion());
	}

	public static AuthenticateInfo getAuthenticateInfo(Context ctx,
			String userAgent, String domain) throws XsiException {

		// Same normalization as the constructor, because no instance exists yet.
		if (domain != null) {
			if (!domain.contains(PREFIX)) {
				domain = HTTPS + PREFIX + domain;
			}
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}
		}

		// The URL is the normalized domain, then the default_actions_path string resource, then
		// "v2.0/versions"; the resource has to supply the slashes between them.
		String actionsPath = domain + ctx.getString(R.string.default_actions_path)
				+ "v2.0/versions";
		
		// A temporary retriever with the certificate flag false and no listener, released once the
		// info has been read.
		HttpRetriever httpRetriever = new HttpRetriever(userAgent, false, null);
		AuthenticateInfo authenticateInfo =
				httpRetriever.getAuthenticateInfo(actionsPath);

		httpRetriever.release();

		return authenticateInfo;
	}

	public static ArrayList<SsoIdp> getSsoIdpList(String userAgent, String domain,
			String user) throws XsiException {

		if (domain != null) {
			if (!domain.contains(PREFIX)) {
				domain = HTTPS + PREFIX + domain;
			}
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}
		}

		ArrayList<SsoIdp> result = new ArrayList<SsoIdp>();
		// Providers are looked up per user under "/authService/providers/" on the normalized
		// domain.
		String url = domain + "/authService/providers/" + user;
		
		HttpRetriever httpRetriever = new HttpRetriever(userAgent, false, null);

		Reader httpResult = httpRetriever.getSsoIdpList(url);

		httpRetriever.release();

		// A null reply returns an empty list instead of null.
		if (httpResult != null) {
			try {
				int n;
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[100];
		        // Reads the whole reply in 100-character chunks; Reader.read returns -1 at the end
		        // of the stream, which ends the loop.
		        do {
		            n = httpResult.read(buffer, 0, buffer.length);
		            if (n > 0)
		                builder.append(buffer, 0, n);
		        } while (n > 0);

				// Expected shape: an object with a "providers" array whose items have "name" and
				// "url"; malformed JSON or a missing key is logged, and the providers added before
				// it are still returned.
				JSONObject jsonObj = new JSONObject(builder.toString());

				JSONArray providers = jsonObj.getJSONArray("providers");

				for (int i = 0; i < providers.length(); i++) {
					JSONObject jsonobject = providers.getJSONObject(i);

					SsoIdp idp = new SsoIdp();
					idp.setName(jsonobject.getString("name"));
					idp.setUrl(jsonobject.getString("url"));
					result.add(idp);
				}
			} catch (Exception e) {
				Log.e(TAG, "error while obtaining SsoIdpList", e);
			}
		}

		return result;
	}

	public static LongLiveToken getLongLiveToken(String userAgent,
			String domain, final String username, final String password)
			throws XsiException {

		if (domain != null) {
			if (!domain.contains(PREFIX)) {
				domain = HTTPS + PREFIX + domain;
			}
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.length() - 1);
			}
		}

		LongLiveToken result = new LongLiveToken();
		// The token is requested from "/authService/token" on the normalized domain with the given
		// username and password.
		final String url = domain + "/authService/token";
		final String baseXsiUrl = domain;
		
		final HttpRetriever httpRetriever = new HttpRetriever(userAgent, false, null);

		Reader httpResult = httpRetriever.getLongLiveToken(url, username,
				password);

		// A background thread then sends a GET to "/j_logout" with the same credentials, version
		// "1.0" and the token flag false, ignores any XsiException and releases the retriever; it
		// runs alongside the parsing below.
		Thread logoutThread = new Thread("JLogoutThread") {
			@Override
			public void run() {
				try {
					httpRetriever.get(baseXsiUrl +
							"/j_logout", username,
							password, false,
							"1.0");
				} catch (XsiException e) {
					// don't expect to receive something
				}

				httpRetriever.release();
			}
		};

		logoutThread.start();

		if (httpResult != null) {
			try {
				int n;
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[100];
				do {
					n = httpResult.read(buffer, 0, buffer.length);
					if (n > 0)
						builder.append(buffer, 0, n);
				} while (n > 0);

				// Expected shape: a "token" object holding a "bearer" string; on a null reply or
				// any parse error, the default LongLiveToken created above is returned.
				JSONObject jsonObj = new JSONObject(builder.toString());
				JSONObject token = jsonObj.getJSONObject("token");

				result = new LongLiveToken(token.getString("bearer"));
			} catch (Exception e) {
				Log.e(TAG, "error while obtaining LongLiveToken", e);
			}
		}

		return result;
	}

	
	/**
	 * One scheduled directory search whose settings are fixed at construction; shouldStop, set by
	 * stopSearch from the scheduling thread, is checked between steps so a replaced search stops
	 * requesting pages and skips its completion callback.
	 */
	public class DirectorySearchTask extends TimerTask {
		private boolean shouldStop;
		private String searchString;
		private String sortColumn;
		private boolean shouldSearchNumbers;
		private DirectoryContactsSearchListener listener;
		private List<SubDirectoryTypes> directorySources;
		private boolean isCacheContactInfosNeeded;
		/**
		 * -1 fetches every page; a positive value asks for one page starting at that 1-based
		 * record, and 0 asks for one page with no start parameter.
		 */
		private int startIndex = -1;

		public DirectorySearchTask(String searchString, String sortColumn,
				boolean shouldSearchNumbers,
				DirectoryContactsSearchListener listener,
				List<SubDirectoryTypes> directorySources,
				boolean isCacheContactInfosNeeded, int startIndex) {
			super();
			this.searchString = searchString;
			this.sortColumn = sortColumn;
			this.shouldSearchNumbers = shouldSearchNumbers;
			this.listener = listener;
			this.directorySources = directorySources;
			this.isCacheContactInfosNeeded = isCacheContactInfosNeeded;
			this.startIndex = startIndex;
		}

		public void stopSearch() {
			shouldStop = true;
		}

		@Override
		public void run() {
			if (!shouldStop) {
				// Cached searches filter a locally held full directory and ignore startIndex;
				// other searches go to the server every time.
				if (isCacheContactInfosNeeded) {
					searchInCachedGlobalContacts(searchString, listener);
				} else {
					search(searchString, listener, startIndex);
				}
			}
		}

		/**
		 * Start the search for global contacts
		 * @param searchString
		 * @param xsiListener
		 */
		@SuppressWarnings("unchecked")
		private void searchInCachedGlobalContacts(String searchString,
				DirectoryContactsSearchListener xsiListener) {
			globalContactsLock.lock();

			// Lazy load under the lock: the empty search string with start -1 fetches every page
			// of every source, and onSearchUpdated fires for each page during the load; a stopped
			// load returns null and leaves the cache empty.
			if (globalContacts == null) {
				try {
					ArrayList<ContactInfo> result = getDirectorySearchRequest(
							"", xsiListener, -1);
					if (result != null) {
						globalContacts = result;
					}
				} catch (XsiException e) {
					// A failed load is reported, but the method goes on: with globalContacts still
					// null, onSearchCompleted follows with null results unless the task was
					// stopped.
					xsiListener.onSearchFailed(e);
				} catch (Exception e) {
					Log.e(TAG, "searchInCachedGlobalContacts Exception", e);
					xsiListener.onSearchFailed(new XsiException(
							"Unexpected Exception"));
				}
			}

			globalContactsLock.unlock();

			if (!shouldStop) {
				ArrayList<ContactInfo> results;

				if (globalContacts == null) {
					results = null;
				} else if (TextUtils.isEmpty(searchString)
						|| "*".equals(searchString)) {
					// An empty or "*" search returns a shallow copy of the whole cache, so the
					// listener can change its list without changing the cache.
					results = (ArrayList<ContactInfo>) globalContacts.clone();
				} else {
					// Otherwise a case-insensitive substring test on first-last, last-first and
					// "last, first" names, the joined Hg names, number, extension, mobile, email
					// and IMP id: a contact with first name "Ab" and last name "Cd" is found by
					// "cd ab" and by "cd, a".
					String lowerCaseSearchString = searchString.toLowerCase();
					results = new ArrayList<ContactInfo>();
					for (int i = 0; i < globalContacts.size(); i++) {
						ContactInfo contactInfo = globalContacts.get(i);
						if (containsSearchString(contactInfo.getFirstName()
								+ " "
								+ contactInfo.getLastName(),
								lowerCaseSearchString)
								|| containsSearchString(contactInfo
										.getLastName()
										+ " "
										+ contactInfo.getFirstName(),
										lowerCaseSearchString)
								|| containsSearchString(contactInfo
										.getLastName()
										+ ", "
										+ contactInfo.getFirstName(),
										lowerCaseSearchString)
								|| containsSearchString(contactInfo
										.getHgLastName()
										+ contactInfo.getHgFirstName(),
										lowerCaseSearchString)
								|| containsSearchString(
										contactInfo.getNumber(),
										lowerCaseSearchString)
								|| containsSearchString(
										contactInfo.getExtension(),
										lowerCaseSearchString)
										|| containsSearchString(contactInfo.getMobile(),
												lowerCaseSearchString)
												|| containsSearchString(contactInfo.getEmailAddress(),
														lowerCaseSearchString)
														|| containsSearchString(contactInfo.getImpId(),
																lowerCaseSearchString)) {
											results.add(contactInfo);
						}
					}
				}

				// A stop during filtering suppresses the callback, so a replaced search never
				// delivers a stale list.
				if (!shouldStop) {
					xsiListener.onSearchCompleted(results, searchString);
				}
			}
		}

		/**
		 * Search for a given string
		 * @param string
		 * @param lowerCaseSearchString
		 * @return
		 */
		private boolean containsSearchString(String string,
				String lowerCaseSearchString) {
			// Null or empty text never matches; the caller has already lower-cased the search
			// string, so only the text is lowered here.
			return TextUtils.isEmpty(string) ? false : string.toLowerCase()
					.contains(lowerCaseSearchString);
		}

		/**
		 * Search for the conatct information
		 * @param searchString
		 * @param xsiListener
		 * @param startIndex index of the first record, -1 to fetch all records
		 */
		private void search(String searchString,
				DirectoryContactsSearchListener xsiListener, int startIndex) {
			// Only XsiException is caught here; a stopped search returns without
			// onSearchCompleted, though onSearchUpdated may already have reported some pages.
			try {
				ArrayList<ContactInfo> result = getDirectorySearchRequest(
						searchString, xsiListener, startIndex);

				if (!shouldStop) {
					xsiListener.onSearchCompleted(result, searchString);
				}
			} catch (XsiException e) {
				xsiListener.onSearchFailed(e);
			}
		}

		/**
		 * Search for the contact data
		 * @param searchString
		 * @param xsiListener
		 * @param startIndex index of the first record, -1 to fetch all records
		 * @return
		 * @throws XsiException
		 */
		private ArrayList<ContactInfo> getDirectorySearchRequest(
				String searchString,
				DirectoryContactsSearchListener xsiListener, int startIndex)
						throws XsiException {
			ArrayList<ContactInfo> allContactsData = null;

			// A null search string returns null without any request; otherwise it is trimmed, so "
			// ab " searches for "ab".
			if (searchString != null) {
				searchString = searchString.trim();
				checkCredentials();

				allContactsData = new ArrayList<ContactInfo>();

				// Sources are queried one after another and their results appended in list order;
				// the protocol version's full-name search support is passed to the URL builder.
				for (SubDirectoryTypes dirTypes : directorySources) {
					StringBuilder enterpriseUrlStringBuilder = urlGenerator
							.generateDirectoryUrlStringBuilder(
									searchString, sortColumn, shouldSearchNumbers,
									dirTypes,
									broadWorksProtocolVersion.hasEnterpriseDirectorySupportForSearchByFullName());

					ArrayList<ContactInfo> contactsData = new ArrayList<ContactInfo>();
					doHttpSubDirectoryRequest(enterpriseUrlStringBuilder.toString(),
							dirTypes, xsiListener, startIndex,
							startIndex == -1, contactsData);

					if (contactsData != null) {
						allContactsData.addAll(contactsData);
					}

					// A stop after any source discards everything collected so far and returns
					// null, which neither caller delivers.
					if (shouldStop) {
						allContactsData = null;
						break;
					}
				}
			}
			return allContactsData;
		}

		private void doHttpSubDirectoryRequest(String finalUrlString,
				SubDirectoryTypes subDirectoryType,
				DirectoryContactsSearchListener xsiListener, int startIndex, boolean fetchAllRecords,
				ArrayList<ContactInfo> finalResult)
				throws HttpXsiException, XsiRequestException, XsiException {
			if (!shouldStop) {
				ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
				char preStartChar;
				// The start parameter is joined with "&" when the URL already has a query,
				// otherwise with "?".
				if (finalUrlString.contains("?")) {
					preStartChar = '&';
				} else {
					preStartChar = '?';
				}

				String newUrl = finalUrlString;

				// Start values of 0 or less, including -1 on the first page, add no start
				// parameter.
				if (startIndex > 0) {
					newUrl = finalUrlString + preStartChar + "start="
							+ Integer.toString(startIndex);
				}

				Reader httpResult = httpRetriever.get(newUrl, username,
						password, isToken, broadWorksProtocolVersion
						.getDirectoryVersion(subDirectoryType));

				// A null reply ends this source quietly, keeping whatever earlier pages added.
				if (httpResult != null) {
					final int totalAvailableRecords = xsiParser
							.parseSubDirTotalXmlResponse(httpResult, result,
									subDirectoryType);
					// Each page reaches the listener as soon as it arrives, together with the
					// server's total, before the next page is requested.
					if (xsiListener != null) {
						xsiListener.onSearchUpdated(result, searchString,
								subDirectoryType, totalAvailableRecords);
					}
					finalResult.addAll(result);
					// Paging recurses from the unmodified base URL with the next 1-based start
					// until the collected count reaches the total: with 120 records and 50 per
					// reply, the starts are none, 51 and 101; when not fetching all, only one page
					// is read.
					if (fetchAllRecords && (finalResult.size() < totalAvailableRecords)) {
						doHttpSubDirectoryRequest(finalUrlString,
								subDirectoryType, xsiListener, finalResult.size() + 1, fetchAllRecords,
								finalResult);
					}
				}
			}
		}
	}
	
	public List<String> getBroadWorksPortalNumbers() throws XsiException {
		checkCredentials();

		// One GET on the anywhere portal URL, parsed into a list of number strings.
		String broadworksPortalUrl = urlGenerator.generateBroadworksAnywhereportalPath();
		
		Reader httpResult = httpRetriever.get(broadworksPortalUrl, username, 
				password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

		return xsiParser.parseBroadworksAnywherePortalData(httpResult);
	}
	
	public void putRefreshVoiceMessagesRequest() throws XsiException {
		checkCredentials();

		String url = urlGenerator.generateRefreshVoiceMessagingMessagesUrl();

		// A bodyless PUT to the refresh URL, where only success or failure of the reply matters.
		Reader httpResult = httpRetriever.put(url, username, password, isToken,
				null, broadWorksProtocolVersion.getSupportedServerVersion());

		checkXsiResponse(httpResult);
	}
	/**
	 * Open a new screen to authenticate the user via a Browser based authentication mechanism.
	 * @param ctx
	 * @param idp
	 * @param scheme scheme of the callback URL
	 * @return whether it uses e2e encryption of not
	 */
	public static boolean launchSsoBrowserScreen(final Context ctx, final SsoIdp idp, 
			final String scheme) {
		String url,
		publicKey = null;
		boolean isKeyUsed = false;
	
		try {
			// A failure to get or encode the RSA public key that CryptoUtils returns for "initial"
			// is logged, and the flow continues without a key and returns false.
			publicKey = CryptoUtils.toBase64(CryptoUtils.getRsaPublicKey(ctx, 
					"initial").getEncoded());
			isKeyUsed = true;
		} catch (Exception e) {
			Log.d(TAG, "launchSsoBrowserScreen::isKeyUsed: " + false);
		}
	
		// The callback is the scheme followed by the percent-encoded "://authCallback", so it
		// travels as one value of the url parameter; when a key exists it follows as base64 in
		// key.
		StringBuilder ssoUrl = new StringBuilder(idp.getUrl())
		.append("?").append("url=")
		.append(scheme)
		.append("%3A%2F%2FauthCallback");
	
		if (!TextUtils.isEmpty(publicKey)) {
			ssoUrl.append("&").append("key=")
			.append(publicKey);
		}
	
		url = ssoUrl.toString();
	
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag lets a context that is not an Activity start the browser activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		ctx.startActivity(intent);
	
		return isKeyUsed;
	} 
}
