package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * One call log entry, also used for one voice message. The id and the log type (placed, received
 * or missed) address the entry for deletion; read applies to voice messages.
 */
public class CallLogInfo implements Serializable {
	private static final long serialVersionUID = 553357979223395909L;

	private String id;
	private String type;
	private String name;
	private String phoneNumber;
	private String time;
	private boolean read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
