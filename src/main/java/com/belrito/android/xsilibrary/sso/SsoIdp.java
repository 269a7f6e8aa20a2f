package com.belrito.android.xsilibrary.sso;

import java.io.Serializable;

/**
 * An identity provider offered for single sign-on: its name and the URL that starts the sign-in.
 */
public class SsoIdp implements Serializable {
	private static final long serialVersionUID = -1935750451848506479L;

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
