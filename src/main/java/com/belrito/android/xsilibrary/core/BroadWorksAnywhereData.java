/*
 * Holds the Anywhere locations as a mutable bean that is serialized along with whatever holds it.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Anywhere service: its locations. The list starts empty, never null.
 */
public class BroadWorksAnywhereData implements Serializable {
	private static final long serialVersionUID = 4222061168449295017L;

	/**
	 * The getter returns this same list rather than a copy, so adding to it changes this object,
	 * and setLocations replaces it, even with null.
	 */
	private ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();

	public ArrayList<BroadWorksAnywhereLocData> getLocations() {
		return locations;
	}

	public void setLocations(ArrayList<BroadWorksAnywhereLocData> locations) {
		this.locations = locations;
	}
}
