package com.belrito.android.xsilibrary.conferencing;

import java.io.Serializable;

/**
 * One meet-me conference room (a conference on a bridge). The bridge and the conference id
 * address the room; the start time is written as yyyy-MM-dd'T'HH:mm:ss.
 */
public class MeetMeConferenceRoomData implements Serializable {
	private static final long serialVersionUID = 983185480414504407L;

	private MeetMeConferenceBridgeData bridgeData;
	private String conferenceId;
	private String title;
	private String startTime;
	private boolean active;

	public MeetMeConferenceBridgeData getBridgeData() {
		return bridgeData;
	}

	public void setBridgeData(MeetMeConferenceBridgeData bridgeData) {
		this.bridgeData = bridgeData;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Marks the room as started at the given date, after the server accepted that start time.
	 */
	public void activateRoom(String date) {
		startTime = date;
		active = true;
	}
}
