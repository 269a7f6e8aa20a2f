package com.belrito.livemeeting;

import org.json.JSONObject;

/**
 * Represents a class that can parse a specific type of response.
 *
 */
interface IResponseParser {

	/**
	 * Creates an instance of a response using the command name and the summary
	 * object received from the server.
	 */
	public LiveMeetingComm.IResponse parseResponse(String command, JSONObject data);

}
