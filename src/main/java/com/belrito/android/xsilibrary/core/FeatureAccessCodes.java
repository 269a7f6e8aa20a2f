package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Feature access codes by feature name, in server order. The map starts empty, never null.
 */
public class FeatureAccessCodes implements Serializable {
	private static final long serialVersionUID = 1139311216596847353L;

	private LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();

	public LinkedHashMap<String, String> getCodes() {
		return codes;
	}

	public void setCodes(LinkedHashMap<String, String> codes) {
		this.codes = codes;
	}
}
