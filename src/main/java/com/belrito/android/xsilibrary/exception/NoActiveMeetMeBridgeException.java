package com.belrito.android.xsilibrary.exception;

/**
 * None of the user's meet-me bridges is active.
 */
public class NoActiveMeetMeBridgeException extends XsiException {

	private static final long serialVersionUID = 1L;

	public NoActiveMeetMeBridgeException() {
		super("No active MeetMe bridge");
	}
}
