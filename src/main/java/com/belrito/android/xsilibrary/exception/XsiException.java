package com.belrito.android.xsilibrary.exception;

/**
 * Base of every failure of an XSI request; the subclasses tell the cause.
 */
public class XsiException extends Exception {

	private static final long serialVersionUID = 1L;

	public XsiException(String message) {
		super(message);
	}
}
