/*
 * Fallback response that keeps the whole message as its data. Its parser requires a numeric
 * responseCode and strips a trailing "Response" from the command name. A message without
 * responseCode yields null.
 */
package com.belrito.livemeeting;

import com.belrito.livemeeting.LiveMeetingComm.IResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponse implements IResponse {
	
	private String m_command;
	private int m_responseCode;
	private JSONObject m_data;
	
	GenericResponse(String command, int responseCode, JSONObject data) {
		
		m_command = command;
		m_responseCode = responseCode;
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
		
		return true;
		
	}
	
	static class Parser implements IResponseParser {
		private final static String SUFFIX = "Response";
		
		@Override
		public IResponse parseResponse(String cmd, JSONObject obj) {
			
			GenericResponse result = null;

			try {
				
				// This is checked before the name is used, so a missing code returns null whatever
				// the command name.
				int responseCode = obj.getInt("responseCode");
				// For example "joinConfResponse" becomes "joinConf", while a name without the
				// suffix is kept unchanged. cmd must not be null: endsWith would throw
				// NullPointerException, which the catch does not handle.
				if (cmd.endsWith(SUFFIX)) {
					cmd = cmd.substring(0,cmd.length() - SUFFIX.length());
				}
				
				result = new GenericResponse(cmd, responseCode, obj);
					
			} catch(JSONException e) { }
			
			return result;
			
		}
		
	}

	public JSONObject getData() {
		
		return m_data;
		
	}

}
