package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * One call center queue the agent belongs to; its name is looked up by service user id.
 */
public class CallCenterQueueData implements Serializable {
	private static final long serialVersionUID = 2257754166850683280L;

	private String serviceUserId;
	private String name;
	private boolean available;

	public String getServiceUserId() {
		return serviceUserId;
	}

	public void setServiceUserId(String serviceUserId) {
		this.serviceUserId = serviceUserId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
}
