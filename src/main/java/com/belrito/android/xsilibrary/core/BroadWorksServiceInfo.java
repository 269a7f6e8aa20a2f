package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * What the enabled-services request found: remote office on or off, and the Mobility and
 * Anywhere data, each null when it was not fetched.
 */
public class BroadWorksServiceInfo implements Serializable {
	private static final long serialVersionUID = 2033659676861914222L;

	private boolean hasRemoteOffice;
	private BroadWorksMobilityData broadWorksMobilityData;
	private BroadWorksAnywhereData broadWorksAnywhereData;

	public boolean hasRemoteOffice() {
		return hasRemoteOffice;
	}

	public void setHasRemoteOffice(boolean hasRemoteOffice) {
		this.hasRemoteOffice = hasRemoteOffice;
	}

	public BroadWorksMobilityData getBroadWorksMobilityData() {
		return broadWorksMobilityData;
	}

	public void setBroadWorksMobilityData(BroadWorksMobilityData broadWorksMobilityData) {
		this.broadWorksMobilityData = broadWorksMobilityData;
	}

	public BroadWorksAnywhereData getBroadWorksAnywhereData() {
		return broadWorksAnywhereData;
	}

	public void setBroadWorksAnywhereData(BroadWorksAnywhereData broadWorksAnywhereData) {
		this.broadWorksAnywhereData = broadWorksAnywhereData;
	}
}
