package com.belrito.android.xsilibrary.conferencing;

import java.io.Serializable;

/**
 * The number that dials into a room's bridge; null when not known.
 */
public class RoomBridgeData implements Serializable {
	private static final long serialVersionUID = 3923064342871523898L;

	private String conferenceNumber;

	public String getConferenceNumber() {
		return conferenceNumber;
	}

	public void setConferenceNumber(String conferenceNumber) {
		this.conferenceNumber = conferenceNumber;
	}
}
