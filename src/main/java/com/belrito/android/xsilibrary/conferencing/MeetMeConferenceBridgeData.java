package com.belrito.android.xsilibrary.conferencing;

import java.io.Serializable;

/**
 * One meet-me conference bridge of the user. Only an active bridge is used for rooms.
 */
public class MeetMeConferenceBridgeData implements Serializable {
	private static final long serialVersionUID = -3116107689137951448L;

	private String bridgeId;
	private boolean active;

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
