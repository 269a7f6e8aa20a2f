/*
 * Chooses which protocol version string to use for each group of commands. reconfigure reads a
 * server's BroadWorksVersion and its patched commands and sets five flags. The getters then return
 * a newer version string when the matching flag is on, and the base "20.0" otherwise. Before
 * reconfigure runs, every flag is false, so every flag-driven getter returns the base version; the
 * UVS, persona and mobility getters ignore the flags.
 */
package com.belrito.android.xsilibrary.http;

import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.PatchedCommand;
import com.belrito.android.xsilibrary.core.PatchedCommandVersion;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

public class BroadWorksProtocolVersion {

	private final static String SUPPORTED_BW_SERVER_VERSION = "20.0";
	public String getSupportedServerVersion(){
		return SUPPORTED_BW_SERVER_VERSION;
	}
	
	/**
	 * reconfigure also compares these strings against patched command values, so they must match
	 * the server's text exactly.
	 */
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DIRECTORY_COMMANDS = "21.2";
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_PROFILE = "21.7";	
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DEVICE_PROPERTIES = "21.1";
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_UVS = "21.0";
    private final static String SUPPORTED_BW_SERVER_VERSION_FOR_PERSONA_MANAGEMENT = "21.0";	


	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_ABOVE_20 = "20.0";
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_BELOW_20 = "19.0";

	/**
	 * Enterprise directory version with support for full name search
	 **/
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH = "21.5";



	/**
	 * Enterprise directory version with support for full name search on
	 * major version 22 and above
	 **/
	private final static String SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH_R22 = "22.0";
    
	public String getVersionForUVS(){
		return SUPPORTED_BW_SERVER_VERSION_FOR_UVS;
	}
	public String getVersionForPersonaManagement(){
		return SUPPORTED_BW_SERVER_VERSION_FOR_PERSONA_MANAGEMENT;
	}
	public String getVersionForDevices(){
		if (useAdvancedDeviceVersion)
			return SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DEVICE_PROPERTIES;
		else
		    return SUPPORTED_BW_SERVER_VERSION;
	}
	public String getVersionForProfile() {
		if (useAdvancedProfileVersion)
			return SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_PROFILE;
		else 
			return SUPPORTED_BW_SERVER_VERSION;
    }	
	/**
	 * No version check happens here; the caller's flag alone picks between the two constants.
	 */
	public String getVersionForMobility(boolean isAbove20) {
		if (isAbove20)
			return SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_ABOVE_20;
		else
			return SUPPORTED_BW_SERVER_VERSION_FOR_MOBILITY_BELOW_20;
	}

	/**
	 * Non-enterprise directories always get the base version. For the enterprise directory the
	 * checks run from newest to oldest, so a 22.x server gets "22.0" even though its other flags
	 * are also on. A 21.3 server that lists "21.5" as a patch on the enterprise directory command
	 * gets "21.5".
	 */
	public String getDirectoryVersion(SubDirectoryTypes dirType) {
		if (isMajorVersion22orAbove && SubDirectoryTypes.ENTERPRISE == dirType)
			return SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH_R22;
		else if (hasEnterpriseDirectorySupportForSearchByFullName && SubDirectoryTypes.ENTERPRISE == dirType)
			return SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH;
		else if (useAdvancedEnterpriseDirectoryVersion && SubDirectoryTypes.ENTERPRISE == dirType)
			return SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DIRECTORY_COMMANDS;
		else
			return SUPPORTED_BW_SERVER_VERSION;
	}

	private boolean useAdvancedEnterpriseDirectoryVersion;
	private boolean useAdvancedDeviceVersion;
	private boolean useAdvancedProfileVersion;
	private boolean hasEnterpriseDirectorySupportForSearchByFullName; 
	private boolean isMajorVersion22orAbove;

	/**
	 * Starts with every flag off, so the server is treated as the base version until reconfigure
	 * runs.
	 */
	public BroadWorksProtocolVersion() {
		useAdvancedEnterpriseDirectoryVersion = false;
		useAdvancedDeviceVersion = false;
		useAdvancedProfileVersion = false;
		hasEnterpriseDirectorySupportForSearchByFullName = false;
		isMajorVersion22orAbove = false;
	}

	public boolean hasEnterpriseDirectorySupportForSearchByFullName() {
		return hasEnterpriseDirectorySupportForSearchByFullName;
	}

	/**
	 * Works on local copies and assigns all five fields only at the end. An exception while
	 * reading the version or its patches leaves the previous settings in place, and a completed
	 * call replaces every flag rather than merging with earlier calls.
	 */
	public void reconfigure(BroadWorksVersion broadworksVersion) {
		boolean useAdvancedEnterpriseDirectory = false;
		boolean useAdvancedDeviceVersion = false;
		boolean useAdvancedProfileVersion = false;
		boolean hasEnterpriseDirectorySupportForSearchByFullName = false;
		boolean isMajorVersion22orAbove = false;

		// Worked for release 21.5: full-name search is on (minor >= 5), advanced directory is on
		// (minor > 1) and advanced device is on (minor > 0). Advanced profile is off because it
		// needs minor > 6, and the 22-or-above flag is off.
		if (broadworksVersion.getMajorVersion() > 21)
			isMajorVersion22orAbove = true;
		if (broadworksVersion.getMajorVersion() > 21
				|| (broadworksVersion.getMajorVersion() == 21 && broadworksVersion.getMinorVersion() >= 5))
			hasEnterpriseDirectorySupportForSearchByFullName = true;
		if (broadworksVersion.getMajorVersion() > 21
				|| (broadworksVersion.getMajorVersion() == 21 && broadworksVersion.getMinorVersion() > 1))
			useAdvancedEnterpriseDirectory = true;

		if (broadworksVersion.getMajorVersion() > 21
				|| (broadworksVersion.getMajorVersion() == 21 && broadworksVersion.getMinorVersion() > 6))
			useAdvancedProfileVersion = true;

		if (broadworksVersion.getMajorVersion() > 21
				|| (broadworksVersion.getMajorVersion() == 21 && broadworksVersion.getMinorVersion() > 0))
			useAdvancedDeviceVersion = true;

		// patched commands can enable the advanced versions as well
		for (PatchedCommand patchedCommand : broadworksVersion.getPatchedCommands()) {
			// URIs are matched as exact template strings, including the %userid% placeholder.
			if (patchedCommand.getUri().equals("/v2.0/user/%userid%/directories/enterprise")) {
				for (PatchedCommandVersion commandVersion : patchedCommand.getCommandVersions()) {
					// A patch value of "21.5" sets only the full-name flag; the advanced directory
					// flag needs its own exact value in the list.
					if (commandVersion.getValue().equals(SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_DIRECTORY_COMMANDS))
						useAdvancedEnterpriseDirectory = true;
					if (commandVersion.getValue().equals(SUPPORTED_BW_SERVER_VERSION_FOR_FULLNAME_SEARCH))
						hasEnterpriseDirectorySupportForSearchByFullName = true;

				}

			} else if (patchedCommand.getUri().equals("/v2.0/user/%userid%/profile")) {
				for (PatchedCommandVersion commandVersion : patchedCommand.getCommandVersions()) {
					if (commandVersion.getValue().equals(SUPPORTED_BW_SERVER_VERSION_FOR_ADVANCED_PROFILE))
						useAdvancedProfileVersion = true;
				}
			}
		}
		this.useAdvancedEnterpriseDirectoryVersion = useAdvancedEnterpriseDirectory;
		this.hasEnterpriseDirectorySupportForSearchByFullName = hasEnterpriseDirectorySupportForSearchByFullName;
		this.isMajorVersion22orAbove = isMajorVersion22orAbove;
		this.useAdvancedDeviceVersion = useAdvancedDeviceVersion;
		this.useAdvancedProfileVersion = useAdvancedProfileVersion;
	}
}
