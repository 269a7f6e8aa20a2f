/*
 * A plain serializable bean for one Anywhere location: two strings and four boolean settings, each
 * read and written only through its own getter and setter.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * One Anywhere location, keyed by its telephone number. Flags default to false, strings to null.
 */
public class BroadWorksAnywhereLocData implements Serializable {
	/**
	 * Keeping this id fixed lets serialized locations load after compatible field changes, while
	 * changing it makes older serialized forms fail to load.
	 */
	private static final long serialVersionUID = -2949629799872838822L;

	private String telephoneNumber;
	private String description;
	private boolean active;
	private boolean answerConfirmation;
	private boolean callControl;
	private boolean useDiversionInhibitor;

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * These three boolean getters use has or use names rather than is, so bean tools that look for
	 * isX accessors will not see them as properties.
	 */
	public boolean hasAnswerConfirmation() {
		return answerConfirmation;
	}

	public void setAnswerConfirmation(boolean answerConfirmation) {
		this.answerConfirmation = answerConfirmation;
	}

	public boolean hasCallControl() {
		return callControl;
	}

	public void setCallControl(boolean callControl) {
		this.callControl = callControl;
	}

	public boolean useDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}
}
