/*
 * Holds one user's call-setting state as a fixed set of entries, each with a supported flag, an
 * enabled flag and an untyped data value, plus the list of service names that answers license
 * queries. Callers reach an entry through an integer feature code: getFeature and setFeature map
 * the codes 200 to 223 onto the fields, and every flag and data accessor goes through getFeature.
 * The license methods search serviceNames, so setServiceNames has to run before any of them. The
 * object and its entries are Serializable, so the whole state can be stored or passed as one
 * value.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public class CallSettingsData implements Serializable {
	/**
	 * Explicit serialization identifier; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -1584467854534880323L;
	
	/**
	 * Each entry starts as a fresh object with both flags false and data null, so a known code
	 * never yields null unless setFeature stored null. volatile makes a replacement done by
	 * setFeature visible to other threads, but writes to an entry's own fields are not covered by
	 * it.
	 */
	private volatile CallSettingsDataEntry dnd = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdAlways = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdNoAnswer = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdBusy = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdNotReachable = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry remoteOffice = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callingIdBlocking = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksAnywhere = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksMobility = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry simRinging = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callWaiting = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceManage = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceGreetings = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceMessages = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceThirdParty = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callRecording = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry license19 = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry seqRing = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callCenter = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry basicCallLogs = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry enhancedCallLogs = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksImrn = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry personalAssistant = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFromHiddenConfig = new CallSettingsDataEntry();

	/**
	 * Null until setServiceNames is called, and every license query throws NullPointerException
	 * before that. Matching uses contains, so names must be equal exactly, including case.
	 */
	private ArrayList<String> serviceNames;

	public CallSettingsData() {
	}

	/**
	 * Returns the field itself, not a copy, so changes made to the result change this object. A
	 * code outside 200 to 223 matches no case and yields null; for example, getFeature(199)
	 * returns null.
	 */
	public CallSettingsDataEntry getFeature(int feature) {
		CallSettingsDataEntry featureData = null;

		switch (feature) {
		case 200:
			featureData = dnd;
			break;
		case 201:
			featureData = callFwdAlways;
			break;
		case 204:
			featureData = callFwdNotReachable;
			break;
		case 202:
			featureData = callFwdNoAnswer;
			break;
		case 203:
			featureData = callFwdBusy;
			break;
		case 212:
			featureData = callWaiting;
			break;
		case 205:
			featureData = remoteOffice;
			break;
		case 207:
			featureData = broadworksAnywhere;
			break;
		case 208:
			featureData = broadworksMobility;
			break;
		case 209:
			featureData = broadworksImrn;
			break;
		case 213:
			featureData = seqRing;
			break;
		case 206:
			featureData = callingIdBlocking;
			break;
		case 216:
			featureData = callCenter;
			break;
		case 211:
			featureData = simRinging;
			break;
		case 214:
			featureData = voiceManage;
			break;
		case 215:
			featureData = voiceThirdParty;
			break;
		case 219:
			featureData = callRecording;
			break;
		case 220:
			featureData = voiceGreetings;
			break;
		case 221:
			featureData = voiceMessages;
			break;
		case 217:
			featureData = basicCallLogs;
			break;
		case 218:
			featureData = enhancedCallLogs;
			break;
		case 210:
			featureData = license19;
			break;
		case 222:
			featureData = personalAssistant;
			break;
		case 223:
			featureData = callFromHiddenConfig;
			break;
		}

		return featureData;
	}

	/**
	 * Uses the same code-to-field mapping as getFeature. An unknown code is ignored and leaves
	 * everything unchanged, while storing null makes later accessors for that code throw
	 * NullPointerException.
	 */
	public void setFeature(int feature, CallSettingsDataEntry featureData) {
		switch (feature) {
		case 200:
			dnd = featureData;
			break;
		case 201:
			callFwdAlways = featureData;
			break;
		case 204:
			callFwdNotReachable = featureData;
			break;
		case 202:
			callFwdNoAnswer = featureData;
			break;
		case 203:
			callFwdBusy = featureData;
			break;
		case 212:
			callWaiting = featureData;
			break;
		case 205:
			remoteOffice = featureData;
			break;
		case 207:
			broadworksAnywhere = featureData;
			break;
		case 208:
			broadworksMobility = featureData;
			break;
		case 209:
			broadworksImrn = featureData;
			break;
		case 213:
			seqRing = featureData;
			break;
		case 206:
			callingIdBlocking = featureData;
			break;
		case 216:
			callCenter = featureData;
			break;
		case 211:
			simRinging = featureData;
			break;
		case 214:
			voiceManage = featureData;
			break;
		case 215:
			voiceThirdParty = featureData;
			break;
		case 219:
			callRecording = featureData;
			break;
		case 220:
			voiceGreetings = featureData;
			break;
		case 221:
			voiceMessages = featureData;
			break;
		case 217:
			basicCallLogs = featureData;
			break;
		case 218:
			enhancedCallLogs = featureData;
			break;
		case 210:
			license19 = featureData;
			break;
		case 222:
			personalAssistant = featureData;
			break;
		case 223:
			callFromHiddenConfig = featureData;
			break;
		}
	}

	/**
	 * Like the other per-feature accessors, this reads through getFeature, so an unknown code
	 * throws NullPointerException rather than returning false.
	 */
	public boolean isFeatureEnabled(int feature) {
		CallSettingsDataEntry featureData = getFeature(feature);
		return featureData.bEnabled;
	}

	public void setFeatureEnabled(int feature, boolean bEnable) {
		CallSettingsDataEntry featureData = getFeature(feature);

		featureData.bEnabled = bEnable;
	}

	public boolean isFeatureSupported(int feature) {
		CallSettingsDataEntry featureData = getFeature(feature);

		return featureData.bSupported;
	}

	/**
	 * The link runs one way only: setting 220 or 221 alone leaves 214 untouched. Order matters,
	 * because a later call for 214 overwrites whatever was set earlier on 220 and 221.
	 */
	public void setFeatureSupported(int feature, boolean bSupported) {
		CallSettingsDataEntry featureData = getFeature(feature);

		featureData.bSupported = bSupported;

		// Voice management support also applies to voice greetings and
		// voice messages
		if (feature == 214) {
			getFeature(220).bSupported = bSupported;
			getFeature(221).bSupported = bSupported;
		}
	}

	/**
	 * Returns the stored object as is; the caller must know which type was put there for this
	 * code.
	 */
	public Object getFeatureData(int feature) {
		CallSettingsDataEntry featureData = getFeature(feature);

		return featureData.data;
	}

	public void setFeatureData(int feature, Object data) {
		CallSettingsDataEntry featureData = getFeature(feature);

		featureData.data = data;
	}

	public void setServiceNames(ArrayList<String> serviceNames) {
		this.serviceNames = serviceNames;
	}

	/**
	 * Tiers are checked from highest to lowest, so a list holding both "Call Center - Basic" and
	 * "Call Center - Premium" yields Premium. Null means no call center name is listed.
	 */
	public String getCallControlLicense() {
		if (serviceNames.contains("Call Center - Premium"))
			return "Call Center - Premium";
		else if (serviceNames.contains("Call Center - Standard"))
			return "Call Center - Standard";
		else if (serviceNames.contains("Call Center - Basic"))
			return "Call Center - Basic";
		else
			return null;
	}

	/**
	 * Returns a lower-case string rather than the matched name. "Client License 17" counts the
	 * same as the video name, and video is checked first, so a list with both video and audio
	 * names yields the video string.
	 */
	public String getBusinessCommunicatorMobileLicense() {
		if (serviceNames.contains("Client License 17")
				|| serviceNames
						.contains("BroadTouch Business Communicator Mobile - Video"))
			return "broadtouch business communicator mobile - video";
		else if (serviceNames
				.contains("BroadTouch Business Communicator Mobile - Audio"))
			return "broadtouch business communicator mobile - audio";
		else if (serviceNames
				.contains("BroadTouch Business Communicator Mobile"))
			return "broadtouch business communicator mobile";
		else
			return null;
	}

	/**
	 * Same order of checks as the mobile variant: video, then audio, then the plain name, with
	 * null when none is listed.
	 */
	public String getBusinessCommunicatorTabletLicense() {
		if (serviceNames
				.contains("BroadTouch Business Communicator Tablet - Video"))
			return "broadtouch business communicator mobile - video";
		else if (serviceNames
				.contains("BroadTouch Business Communicator Tablet - Audio"))
			return "broadtouch business communicator mobile - audio";
		else if (serviceNames
				.contains("BroadTouch Business Communicator Tablet"))
			return "broadtouch business communicator mobile";
		else
			return null;
	}

	/**
	 * Video only counts when audio is also listed. A list with just "Collaborate - Video" returns
	 * "Collaborate-None"; one with both returns "Collaborate-Video".
	 */
	public String getBusinessCommunicatorUVSLicense() {
		if (serviceNames.contains("Collaborate - Audio")) {
			if (serviceNames.contains("Collaborate - Video"))
				return "Collaborate-Video";
			else
				return "Collaborate-Audio";
		} else
			return "Collaborate-None";
	}

	public boolean hasScreenSharingLicense() {
		return serviceNames.contains("Collaborate - Sharing");
	}

	public boolean hasBasicCallLogsLicense() {
		return serviceNames.contains("Basic Call Logs");
	}

	public boolean hasEnhancedCallLogsLicense() {
		return serviceNames.contains("Enhanced Call Logs");
	}

	/**
	 * Either of the two service names is enough.
	 */
	public boolean hasVoiceMailLicense() {
		return serviceNames.contains("Voice Messaging User")
				|| serviceNames.contains("Third-Party Voice Mail Support");
	}

	/**
	 * Takes any service name and applies the same exact match as the fixed-name queries.
	 */
	public boolean hasLicense(String license) {
		return serviceNames.contains(license);
	}

	@Override
	public String toString() {
		// Reads the fields directly instead of going through getFeature. Only the forwarding and
		// remote office entries show their data; the other listed entries show just their enabled
		// flag.
		return "CallSettingsData [dndEnable="
				+ dnd.bEnabled
				+ ", callFwdAlwaysEnable="
				+ callFwdAlways.bEnabled
				+ ", callFwdAlwaysTn="
				+ callFwdAlways.data
				+ ", callFwdNoAnswerEnable="
				+ callFwdNoAnswer.bEnabled
				+ ", callFwdNoAnswerTn="
				+ callFwdNoAnswer.data
				+ ", callFwdBusyEnable="
				+ callFwdBusy.bEnabled
				+ ", callFwdBusyTn="
				+ callFwdBusy.data
				+ ", callFwdNotReachableEnable="
				+ callFwdNotReachable.bEnabled
				+ ", callFwdNotReachableTn="
				+ callFwdNotReachable.data
				+ ", remoteOfficeEnable="
				+ remoteOffice.bEnabled
				+ ", remoteOffice-Tn="
				+ remoteOffice.data
				+ ", hideNumber="
				+ callingIdBlocking.bEnabled
				+ ", voiceManageEnable="
				+ voiceManage.bEnabled
				+ ", voiceThirdPartyEnable="
				+ voiceThirdParty.bEnabled
				+ ", broadworksAnywhere="
				+ broadworksAnywhere.bEnabled
				+ ", broadworksMobility="
				+ broadworksMobility.bEnabled
				+ ", broadworksImrn="
				+ broadworksImrn.bEnabled
				+ ", license19="
				+ license19.bEnabled
				+ " "
				+ ", personalAssistant="
				+ personalAssistant.bEnabled
				+ "]";
	}

	/**
	 * Inner class for storing the settings of an individual supported feature.
	 */
	static class CallSettingsDataEntry implements Serializable {
		private static final long serialVersionUID = -7190501076599679355L;

		/**
		 * Written by setFeatureSupported, which for code 214 also writes the entries for 220 and
		 * 221.
		 */
		public boolean bSupported;
		/**
		 * Independent of bSupported; nothing here stops enabling a feature that is not supported.
		 */
		public boolean bEnabled;
		/**
		 * Feature-specific value with no fixed type; toString prints it for the forwarding and
		 * remote office entries.
		 */
		public Object data;
	}
}
