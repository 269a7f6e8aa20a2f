/*
 * A serializable bean for one call's details, where every field is a string that stays null until
 * its setter runs.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * Details of one call: its personality (originator or terminator), its state (Active, Alerting,
 * Held, Remote Held) and the remote party.
 */
public class CallsCallDetailsData implements Serializable {
	private static final long serialVersionUID = 773687209217472831L;

	private String callId;
	private String personality;
	/**
	 * State is a raw string rather than an enum, so comparisons against the listed states must
	 * match spelling, case and spacing exactly, as in Remote Held.
	 */
	private String state;
	/**
	 * The remote party is split into a name and an address, and either may be null on its own.
	 */
	private String remoteName;
	private String remoteAddress;

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getPersonality() {
		return personality;
	}

	public void setPersonality(String personality) {
		this.personality = personality;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
