/*
 * A serializable bean holding two strings for the personal assistant, both null until set.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The personal assistant settings: the presence and the attendant number.
 */
public class PersonalAssistantData implements Serializable {
	private static final long serialVersionUID = -1012261929069792990L;

	/**
	 * Presence is a plain string rather than an enum, so this class accepts any value and checks
	 * none.
	 */
	private String presence;
	private String attendantNumber;

	public String getPresence() {
		return presence;
	}

	public void setPresence(String presence) {
		this.presence = presence;
	}

	public String getAttendantNumber() {
		return attendantNumber;
	}

	public void setAttendantNumber(String attendantNumber) {
		this.attendantNumber = attendantNumber;
	}
}
