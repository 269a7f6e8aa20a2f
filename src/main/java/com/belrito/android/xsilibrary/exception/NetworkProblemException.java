package com.belrito.android.xsilibrary.exception;

/**
 * A request that must answer with a body got none.
 */
public class NetworkProblemException extends XsiException {

	private static final long serialVersionUID = 1L;

	public NetworkProblemException() {
		super("Network problem");
	}
}
