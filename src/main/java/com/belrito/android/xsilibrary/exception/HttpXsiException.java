package com.belrito.android.xsilibrary.exception;

/**
 * The HTTP request failed. The code is an HTTP status or the REST library's result status.
 */
public class HttpXsiException extends XsiException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public HttpXsiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
