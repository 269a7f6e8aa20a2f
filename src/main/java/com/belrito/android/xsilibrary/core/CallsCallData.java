package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The user's current calls. The list starts empty, never null.
 */
public class CallsCallData implements Serializable {
	private static final long serialVersionUID = -4478660494749800538L;

	private ArrayList<CallInfoData> calls = new ArrayList<CallInfoData>();

	public ArrayList<CallInfoData> getCalls() {
		return calls;
	}

	public void setCalls(ArrayList<CallInfoData> calls) {
		this.calls = calls;
	}
}
