package com.belrito.android.xsilibrary.exception;

/**
 * The user name, the password or the domain is empty, so no request is sent.
 */
public class MissingCredentialsException extends XsiException {

	private static final long serialVersionUID = 1L;

	public MissingCredentialsException() {
		super("Missing credentials");
	}
}
