package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The Mobility service settings. phonesToRing holds "Fixed", "Mobile" or "Both"; the mobile
 * identity is set for the per-identity form only and is null otherwise.
 */
public class BroadWorksMobilityData implements Serializable {
	private static final long serialVersionUID = 726354333192362505L;

	private boolean active;
	private String phonesToRing;
	private BroadWorksMobileIdentity mobileIdentity;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getPhonesToRing() {
		return phonesToRing;
	}

	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}

	public BroadWorksMobileIdentity getMobileIdentity() {
		return mobileIdentity;
	}

	public void setMobileIdentity(BroadWorksMobileIdentity mobileIdentity) {
		this.mobileIdentity = mobileIdentity;
	}
}
