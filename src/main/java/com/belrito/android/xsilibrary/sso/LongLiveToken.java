package com.belrito.android.xsilibrary.sso;

import java.io.Serializable;

/**
 * A long-lived bearer token; the bearer is null when no token could be had.
 */
public class LongLiveToken implements Serializable {
	private static final long serialVersionUID = 6203418807316094377L;

	private String bearer;

	public LongLiveToken() {
	}

	public LongLiveToken(String bearer) {
		this.bearer = bearer;
	}

	public String getBearer() {
		return bearer;
	}
}
