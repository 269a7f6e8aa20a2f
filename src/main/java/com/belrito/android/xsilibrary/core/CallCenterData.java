package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The call center agent: state, unavailable codes and queues. The queue list starts empty,
 * never null; the unavailable codes stay null unless fetched.
 */
public class CallCenterData implements Serializable {
	private static final long serialVersionUID = 731241642586166176L;

	private String agentState;
	private CallCenterUnavailableCodesData unavailableCodesData;
	private ArrayList<CallCenterQueueData> callCenterQueues = new ArrayList<CallCenterQueueData>();

	public String getAgentState() {
		return agentState;
	}

	public void setAgentState(String agentState) {
		this.agentState = agentState;
	}

	public CallCenterUnavailableCodesData getUnavailableCodesData() {
		return unavailableCodesData;
	}

	public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
		this.unavailableCodesData = unavailableCodesData;
	}

	public ArrayList<CallCenterQueueData> getCallCenterQueues() {
		return callCenterQueues;
	}

	public void setCallCenterQueues(ArrayList<CallCenterQueueData> callCenterQueues) {
		this.callCenterQueues = callCenterQueues;
	}
}
