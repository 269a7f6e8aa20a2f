package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * One mobile identity of the Mobility service. Its identity URI addresses the identity's own
 * settings; the two flags are its calling-line-id and alerting settings. Flags default to false.
 */
public class BroadWorksMobileIdentity implements Serializable {
	private static final long serialVersionUID = -4246123609069247951L;

	private String identityUri;
	private String mobileNumber;
	private boolean callingLineIdEnabled;
	private boolean alertingEnabled;

	public String getIdentityUri() {
		return identityUri;
	}

	public void setIdentityUri(String identityUri) {
		this.identityUri = identityUri;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public boolean isCallingLineIdEnabled() {
		return callingLineIdEnabled;
	}

	public void setCallingLineIdEnabled(boolean callingLineIdEnabled) {
		this.callingLineIdEnabled = callingLineIdEnabled;
	}

	public boolean isAlertingEnabled() {
		return alertingEnabled;
	}

	public void setAlertingEnabled(boolean alertingEnabled) {
		this.alertingEnabled = alertingEnabled;
	}
}
