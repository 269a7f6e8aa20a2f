/*
 * Represents a "confEnding" event that carries a conference ID. The nested Parser builds one only
 * for an exact name match, and otherwise returns null.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import com.belrito.livemeeting.LiveMeetingComm.IEvent;

import org.json.JSONObject;

public class ConfEndingEvent implements IEvent {
	
	private static final String TYPE = "confEnding";
	private String m_confID;
	
	private ConfEndingEvent(JSONObject data) {
		
		// When the key is absent, optString gives an empty string, not null.
		m_confID = data.optString("confID");
	}
	
	@Override
	public String getEvent() {
		return TYPE;
	}
	
	@Override
	public boolean isValid() {
		return m_confID != null;
	}
	
	public String getConfID() {
		return m_confID;
	}

	
	static class Parser implements IEventParser {
		
		@Override
		public IEvent parseEvent(String event, JSONObject obj) {
			
			IEvent result = null;
			if ( TextUtils.equals(event, TYPE) ) {
				result = new ConfEndingEvent(obj);
			}
			
			return result;
		}
	}
	
}
