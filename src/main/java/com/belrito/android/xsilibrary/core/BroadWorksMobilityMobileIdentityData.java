package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * Mobility data of one mobile number. Fields stay null or false until set.
 */
public class BroadWorksMobilityMobileIdentityData implements Serializable {
	private static final long serialVersionUID = -3526149429262175656L;

	private String mobileNumber;
	private boolean active;

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
