/*
 * Plain holder for two independent boolean flags, bearer and BroadWorks SSO, each false until its
 * setter runs.
 */
package com.belrito.android.xsilibrary.http;

public class AuthenticateInfo {

	private boolean hasBearer;
	private boolean hasBroadWorksSSO;
	
	public boolean hasBearer() {
		return hasBearer;
	}
	public void setHasBearer(boolean hasBearer) {
		this.hasBearer = hasBearer;
	}
	public boolean hasBroadWorksSSO() {
		return hasBroadWorksSSO;
	}
	public void setHasBroadWorksSSO(boolean hasBroadWorksSSO) {
		this.hasBroadWorksSSO = hasBroadWorksSSO;
	}
}
