package com.belrito.android.xsilibrary.exception;

/**
 * The server answered with an XSI error document. Not an HttpXsiException: callers catch the two
 * apart.
 */
public class XsiRequestException extends XsiException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public XsiRequestException(String summary, String errorCode) {
		super(summary);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
