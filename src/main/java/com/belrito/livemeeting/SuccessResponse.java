package com.belrito.livemeeting;

import org.json.JSONObject;

/**
 * Represents the success response received from the server.
 *
 */
public class SuccessResponse implements LiveMeetingComm.IResponse {

	private String m_command;
	private int m_responseCode;
	private JSONObject m_data;

	/**
	 * The data object is stored by reference, not copied.
	 */
	SuccessResponse(String command, int responseCode, JSONObject data) {

		m_command = command;
		m_responseCode = responseCode;
		m_data = data;

	}

	@Override
	public String getCommand() {

		return m_command;
	}

	@Override
	public boolean isValid() {

		// The response code is not checked, so any value passes as long as command and data are
		// present.
		return m_command != null && m_data != null;
	}

	@Override
	public int getResponseCode() {

		return m_responseCode;
	}

	/**
	 * Gets a JSONObject that contains data details about this response.
	 * @return JSONObject data summary of the success response.
	 */
	public JSONObject getData() {

		return m_data;
	}

	/**
	 * Parser is used internally; it produces no instance.
	 */
	static class Parser implements IResponseParser {

		@Override
		public LiveMeetingComm.IResponse parseResponse(String cmd, JSONObject obj) {

			return null;
		}
	}

}
