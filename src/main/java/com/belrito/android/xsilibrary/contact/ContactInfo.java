package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A contact found in a directory, or the remote party of a call. The hg names are the hiragana
 * readings of the first and last name. Every field stays null until set.
 */
public class ContactInfo implements Serializable {
	private static final long serialVersionUID = 983185480414504407L;

	private String number;
	private String extension;
	private String mobile;
	private String displayName;
	private String firstName;
	private String lastName;
	private String hgFirstName;
	private String hgLastName;
	private String emailAddress;
	private String impId;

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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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

	public String getHgFirstName() {
		return hgFirstName;
	}

	public void setHgFirstName(String hgFirstName) {
		this.hgFirstName = hgFirstName;
	}

	public String getHgLastName() {
		return hgLastName;
	}

	public void setHgLastName(String hgLastName) {
		this.hgLastName = hgLastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getImpId() {
		return impId;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	/**
	 * The number to dial: the number, else the extension, else the mobile number (null if none).
	 */
	public String getDefaultNumber() {
		if (!TextUtils.isEmpty(number))
			return number;
		else if (!TextUtils.isEmpty(extension))
			return extension;
		else
			return mobile;
	}
}
