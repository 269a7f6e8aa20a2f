/*
 * A serializable bean of the user's profile fields, all strings and each null until its setter
 * runs, and nothing here checks or derives one field from another.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The user's profile. The group and service provider ids locate the user's call center codes.
 */
public class UserProfileData implements Serializable {
	private static final long serialVersionUID = 178105908459195192L;

	/**
	 * The user id is kept apart from number and extension, so code that needs something to dial
	 * must read those fields rather than this id.
	 */
	private String userId;
	private String firstName;
	private String lastName;
	private String number;
	private String extension;
	/**
	 * The group and service provider ids are stored independently and nothing forces both to be
	 * set, so a reader should check each for null before building a lookup from them.
	 */
	private String groupId;
	private String serviceProviderId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getServiceProviderId() {
		return serviceProviderId;
	}

	public void setServiceProviderId(String serviceProviderId) {
		this.serviceProviderId = serviceProviderId;
	}
}
