/*
 * Pairs a tab name with a sort position, ordered ascending by position. Equality and hashing use
 * only the position, matching compareTo, so two tabs with the same position are equal whatever
 * their names.
 */
package com.belrito.android.common.configuration;

import android.support.annotation.NonNull;

public class OrderedTab implements Comparable<OrderedTab> {

	public static final String CONTACTS_TAB_NAME = "contacts";
	public static final String HISTORY_TAB_NAME = "history";
	public static final String CALL_TAB_NAME = "call";
	public static final String IM_TAB_NAME = "im";
	public static final String ROOMS_TAB_NAME = "rooms";
	private String name;
	/**
	 * Tabs never given a position sort after any tab set below 100, for example position 2 sorts
	 * first.
	 */
	private int position = 100;
	
	public OrderedTab(String name) {
		this.name = name;
	}
	
	@Override
	public int compareTo(@NonNull OrderedTab other) {
		if(position < other.position) {
			return -1;
		} else if(position > other.position) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OrderedTab && position == (((OrderedTab) o).position);
	}

	@Override
	public int hashCode() {
		return this.position + 817;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
}
