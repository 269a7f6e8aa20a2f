package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The unavailable codes an agent may choose, code to description in server order. The map
 * starts empty, never null.
 */
public class CallCenterUnavailableCodesData implements Serializable {
	private static final long serialVersionUID = 1612291022842829812L;

	private LinkedHashMap<String, String> codes = new LinkedHashMap<String, String>();

	public LinkedHashMap<String, String> getCodes() {
		return codes;
	}

	public void setCodes(LinkedHashMap<String, String> codes) {
		this.codes = codes;
	}
}
