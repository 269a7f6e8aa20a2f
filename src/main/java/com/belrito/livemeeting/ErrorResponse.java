/*
 * Turns an "error" message into a response. It requires a responseCode, defaults retryAfter to -1,
 * and takes the failed command's name from data.cmd when a data object is present. Without data
 * the command stays "error" and isValid reports false.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import com.belrito.livemeeting.LiveMeetingComm.IResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse implements IResponse {
	
	private String m_command;
	private int m_responseCode;
	private int m_retryAfter;
	private JSONObject m_data;

	ErrorResponse(String command, int responseCode, int retryAfter, JSONObject data) {

		m_command = command;
		m_responseCode = responseCode;
		m_retryAfter = retryAfter;
		m_data = data;

	}

	@Override
	public String getCommand() {

		return m_command;

	}

	@Override
	public int getResponseCode() {

		return m_responseCode;

	}

	@Override
	public boolean isValid() {

		return m_command != null && m_data != null;

	}

	static class Parser implements IResponseParser {

		@Override
		public IResponse parseResponse(String cmd, JSONObject obj) {

			ErrorResponse result = null;

			if( TextUtils.equals(cmd, "error") ) {

				try {

					int responseCode = obj.getInt("responseCode");
					// -1 marks that the message gave no retryAfter value.
					int retryAfter = obj.optInt("retryAfter",-1);
					JSONObject data = obj.optJSONObject("data");
					// If data is present but has no "cmd", getString throws; the exception is
					// swallowed and the parser returns null. A missing responseCode has the same
					// result.
					if ( data != null ) cmd = data.getString("cmd");
					result = new ErrorResponse(cmd, responseCode, retryAfter, data);

				} catch(JSONException e) { }

			}

			return result;

		}

	}

	public int getRetryAfter() {

		return m_retryAfter;

	}

	public JSONObject getData() {
		return m_data;
	}

}
