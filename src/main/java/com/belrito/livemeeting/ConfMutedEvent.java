/*
 * Represents a "confMuted" event that carries a conference ID and a list of participants left
 * unmuted. The nested Parser builds one only for an exact name match, and otherwise returns null.
 * The event is valid only if the unmutedParticipants array was present.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import com.belrito.livemeeting.LiveMeetingComm.IEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfMutedEvent implements IEvent {
	
	private static final String TYPE = "confMuted";
	private String m_confID;
	private String[] m_unmutedParticipants;
	
	private ConfMutedEvent(JSONObject data) {
		
		m_confID = data.optString("confID");
		
		// Without the array the field stays null and isValid is false. An empty array gives a
		// zero-length list, which still counts as valid. Entries that are not strings are
		// converted to text by optString.
		JSONArray unmutedParticipants = data.optJSONArray("unmutedParticipants");
		if ( unmutedParticipants != null ){
			
			int size = unmutedParticipants.length();
			m_unmutedParticipants = new String[size];
			
			for ( int i = 0; i< size; i++ ) 
				m_unmutedParticipants[i] = unmutedParticipants.optString(i);
			
		}
	}
	
	@Override
	public String getEvent() {
		return TYPE;
	}
	
	@Override
	public boolean isValid() {
		return m_confID != null && m_unmutedParticipants != null;
	}
	
	public String getConfID() {
		return m_confID;
	}
	
	static class Parser implements IEventParser {
		
		@Override
		public IEvent parseEvent(String event, JSONObject obj) {
			IEvent result = null;
			if ( TextUtils.equals(event, TYPE) ) {
				result = new ConfMutedEvent(obj);
			}
			
			return result;
		}
	}


}
