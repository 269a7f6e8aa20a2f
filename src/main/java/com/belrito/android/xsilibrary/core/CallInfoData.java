/*
 * A serializable pair of call identifiers, both null until their setters run.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The ids of a call started over XSI.
 */
public class CallInfoData implements Serializable {
	private static final long serialVersionUID = -20779479101722679L;

	/**
	 * Neither id is derived from or checked against the other, so each keeps whatever string its
	 * own setter was given.
	 */
	private String callId;
	private String externalTrackingId;

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getExternalTrackingId() {
		return externalTrackingId;
	}

	public void setExternalTrackingId(String externalTrackingId) {
		this.externalTrackingId = externalTrackingId;
	}
}
