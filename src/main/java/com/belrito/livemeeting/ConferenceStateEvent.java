/*
 * Represents a "conferenceState" event built from an optional participantList array and an
 * optional sessionConfig object. Both are needed for validity: the session config must report
 * valid and every participant must report valid. The nested Parser builds one only for an exact
 * name match, and otherwise returns null.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import com.belrito.livemeeting.LiveMeetingComm.IEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConferenceStateEvent implements IEvent {
	
	private static final String TYPE = "conferenceState";
	private SessionConfig m_sessionConfig;
	private Participant[] m_participants;
	
	private ConferenceStateEvent(JSONObject data) {
		
		JSONArray participants = data.optJSONArray("participantList");
		if ( participants != null ) {
			
			int size = participants.length();
			m_participants = new Participant[size];

			for ( int i = 0; i < size; i++ )
				m_participants[i] = new Participant(participants.optJSONObject(i));

		}
		
		JSONObject sessionConfig = data.optJSONObject("sessionConfig");
		if ( sessionConfig != null ) m_sessionConfig = new SessionConfig(sessionConfig);
	}
	
	@Override
	public String getEvent() {
		return TYPE;
	}
	
	@Override
	public boolean isValid() {
		
		boolean result = m_sessionConfig != null && m_sessionConfig.isValid() 
				&& m_participants != null;

		// The loop stops at the first invalid participant. With three participants, where the
		// second is invalid, only two are checked before false is returned. An empty list leaves
		// the result true.
		for ( int i = 0; result && i < m_participants.length; i++ )
			result = m_participants[i].isValid();
		
		return result;

	}

	static class Parser implements IEventParser {
		
		@Override
		public IEvent parseEvent(String event, JSONObject obj) {
			
			IEvent result = null;
			if ( TextUtils.equals(event, TYPE) ) {
				result = new ConferenceStateEvent(obj);
			}
			return result;
		}
	}

	public SessionConfig getSessionConfig() {
		return m_sessionConfig;
	}

	public Participant[] getParticipants() {
		return m_participants;
	}

}
