package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The sequential ring settings: whether the user's own phone rings first, and the numbers rung
 * in turn. The list starts empty, never null.
 */
public class SequentialRingData implements Serializable {
	private static final long serialVersionUID = 3714665101028545994L;

	private boolean ringBaseLocationFirst;
	private ArrayList<String> phoneNumbers = new ArrayList<String>();

	public boolean isRingBaseLocationFirst() {
		return ringBaseLocationFirst;
	}

	public void setRingBaseLocationFirst(boolean ringBaseLocationFirst) {
		this.ringBaseLocationFirst = ringBaseLocationFirst;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
}
