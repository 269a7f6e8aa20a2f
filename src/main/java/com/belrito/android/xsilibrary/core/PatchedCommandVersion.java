package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * One version value of a patched command, such as "21.2".
 */
public class PatchedCommandVersion implements Serializable {
	private static final long serialVersionUID = 189155598745519280L;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
