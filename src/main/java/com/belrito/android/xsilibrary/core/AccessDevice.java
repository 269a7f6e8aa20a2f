package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * One access device of the user, as the device list gives it. Its name and level identify the
 * device when a device token is requested. Fields stay null until set.
 */
public class AccessDevice implements Serializable {
	private static final long serialVersionUID = 983185480414504407L;

	private String deviceName;
	private String deviceLevel;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceLevel() {
		return deviceLevel;
	}

	public void setDeviceLevel(String deviceLevel) {
		this.deviceLevel = deviceLevel;
	}
}
