package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The simultaneous ring settings: on or off, and the numbers rung with the user's own. The list
 * starts empty, never null.
 */
public class SimRingData implements Serializable {
	private static final long serialVersionUID = 704731546603639805L;

	private boolean active;
	private ArrayList<String> phoneNumbers = new ArrayList<String>();

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
}
