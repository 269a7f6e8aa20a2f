package com.belrito.android.xsilibrary;

/**
 * What XsiRequestManager needs to reach the XSI server: the user, the password (or, when the
 * token type is not -1, a bearer token), the domain ("host[:port]", https assumed, or
 * "scheme://host[:port]") and the XSI actions path, which starts and ends with "/".
 */
public class XsiCredentials {

	private final String username;
	private final String password;
	private final int tokenType;
	private final String domain;
	private final String xsiActionsPath;
	private final boolean allHttpsCertificatesAllowed;

	public XsiCredentials(String username, String password, int tokenType,
			String domain, String xsiActionsPath,
			boolean allHttpsCertificatesAllowed) {
		this.username = username;
		this.password = password;
		this.tokenType = tokenType;
		this.domain = domain;
		this.xsiActionsPath = xsiActionsPath;
		this.allHttpsCertificatesAllowed = allHttpsCertificatesAllowed;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return -1 when the password is a password, else the kind of token it holds
	 */
	public int getTokenType() {
		return tokenType;
	}

	public String getDomain() {
		return domain;
	}

	public String getXsiActionsPath() {
		return xsiActionsPath;
	}

	public boolean areAllHttpsCertificatesAllowed() {
		return allHttpsCertificatesAllowed;
	}
}
