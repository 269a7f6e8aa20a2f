package com.belrito.android.xsilibrary.core;

/**
 * The directories a search can go to. Only the enterprise directory gets newer protocol versions.
 */
public enum SubDirectoryTypes {
	ENTERPRISE, ENTERPRISE_COMMON, GROUP, GROUP_COMMON, PERSONAL
}
