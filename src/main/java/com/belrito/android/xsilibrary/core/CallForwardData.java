package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * Settings of one forwarding feature (or do-not-disturb), for the feature code it was read with.
 * numberOfRings applies to forwarding on no answer only.
 */
public class CallForwardData implements Serializable {
	private static final long serialVersionUID = 2544393531602280572L;

	private boolean active;
	private String forwardToPhoneNumber;
	private int numberOfRings;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getForwardToPhoneNumber() {
		return forwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		this.forwardToPhoneNumber = forwardToPhoneNumber;
	}

	public int getNumberOfRings() {
		return numberOfRings;
	}

	public void setNumberOfRings(int numberOfRings) {
		this.numberOfRings = numberOfRings;
	}
}
