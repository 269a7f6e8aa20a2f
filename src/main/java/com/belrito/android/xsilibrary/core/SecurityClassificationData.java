package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The security classification levels allowed to the user, highest first, and the level chosen
 * to override the assigned one. The list starts empty, never null; the override stays null.
 */
public class SecurityClassificationData implements Serializable {
	private static final long serialVersionUID = 3204772785506770481L;

	private ArrayList<String> allowedLevels = new ArrayList<String>();
	private String overrideLevel;

	public ArrayList<String> getAllowedLevels() {
		return allowedLevels;
	}

	public void setAllowedLevels(ArrayList<String> allowedLevels) {
		this.allowedLevels = allowedLevels;
	}

	public String getOverrideLevel() {
		return overrideLevel;
	}

	public void setOverrideLevel(String overrideLevel) {
		this.overrideLevel = overrideLevel;
	}
}
