package com.belrito.livemeeting;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The participant unmuted event object.
 *
 */
public class ParticipantUnmutedEvent implements LiveMeetingComm.IEvent {

	private static final String TYPE = "participantUnmuted";

	private String m_confID;
	private String m_participantID;

	/**
	 * Only the conference and participant IDs are read, and any other keys in the data are
	 * ignored.
	 */
	private ParticipantUnmutedEvent(JSONObject data) {

		m_confID = data.optString("confID");
		m_participantID = data.optString("participantID");
	}

	@Override
	public String getEvent() {

		return TYPE;
	}

	@Override
	public boolean isValid() {

		return m_confID != null

		&& m_participantID != null;
	}

	/**
	 * Gets the conference ID.
	 */
	public String getConfID() {

		return m_confID;
	}

	/**
	 * Gets the participant ID.
	 */
	public String getParticipantID() {

		return m_participantID;
	}

	/**
	 * Parser is used internally to generate an instance of the event.
	 */
	static class Parser implements IEventParser {

		@Override
		public LiveMeetingComm.IEvent parseEvent(String event, JSONObject obj) {

			LiveMeetingComm.IEvent evt = null;

			// Any other event name, including null, returns null so the caller can try another
			// parser.
			if (TextUtils.equals(event, TYPE)) {

				evt = new ParticipantUnmutedEvent(obj);

			}

			return evt;
		}
	}

}
