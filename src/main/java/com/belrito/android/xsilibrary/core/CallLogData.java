/*
 * Sorts call log entries into three separate lists, one per kind, each kept in the order callers
 * add to it.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Call logs split in placed, received and missed entries. Each list starts empty, never null.
 */
public class CallLogData implements Serializable {
	private static final long serialVersionUID = -49396345093248989L;

	/**
	 * The getters return these lists themselves, not copies, so adding to a returned list changes
	 * this object, and a setter swaps the whole list and may leave it null.
	 */
	private ArrayList<CallLogInfo> placed = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> received = new ArrayList<CallLogInfo>();
	private ArrayList<CallLogInfo> missed = new ArrayList<CallLogInfo>();

	public ArrayList<CallLogInfo> getPlaced() {
		return placed;
	}

	public void setPlaced(ArrayList<CallLogInfo> placed) {
		this.placed = placed;
	}

	public ArrayList<CallLogInfo> getReceived() {
		return received;
	}

	public void setReceived(ArrayList<CallLogInfo> received) {
		this.received = received;
	}

	public ArrayList<CallLogInfo> getMissed() {
		return missed;
	}

	public void setMissed(ArrayList<CallLogInfo> missed) {
		this.missed = missed;
	}
}
