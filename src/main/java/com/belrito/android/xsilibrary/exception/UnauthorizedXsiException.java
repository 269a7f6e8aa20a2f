package com.belrito.android.xsilibrary.exception;

/**
 * The server refused the credentials. Extends HttpXsiException so that HttpRetriever throws it as
 * it is instead of wrapping it.
 */
public class UnauthorizedXsiException extends HttpXsiException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedXsiException() {
		super(401, "Unauthorized");
	}
}
