package com.belrito.livemeeting;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The participant left event object.
 *
 */
public class ParticipantLeftEvent implements LiveMeetingComm.IEvent {

	private static final String TYPE = "participantLeft";

	private String m_confID;
	private String m_type;
	private String m_participantID;
	private Profile m_profile;

	/**
	 * A missing "profile" object leaves m_profile null, so isValid returns false.
	 */
	private ParticipantLeftEvent(JSONObject data) {

		m_confID = data.optString("confID");
		m_participantID = data.optString("participantID");
		m_type = data.optString("type");

		JSONObject profile = data.optJSONObject("profile");

		if (profile != null) {

			m_profile = new Profile(profile);

		}
	}

	@Override
	public String getEvent() {

		return TYPE;
	}

	@Override
	public boolean isValid() {

		// The null check on m_profile must stay before the call to its isValid, or a missing
		// profile would throw.
		return m_confID != null

		&& m_participantID != null

		&& m_profile != null

		&& m_profile.isValid()

		&& m_type != null;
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
	 * Gets the participant profile.
	 */
	public Profile getProfile() {

		return m_profile;
	}

	/**
	 * Gets the participant type.
	 */
	public String getType() {

		return m_type;
	}

	/**
	 * Parser is used internally to generate an instance of the event.
	 */
	static class Parser implements IEventParser {

		@Override
		public LiveMeetingComm.IEvent parseEvent(String event, JSONObject obj) {

			LiveMeetingComm.IEvent evt = null;

			// Any other event name, including null, returns null so another parser can be tried.
			if (TextUtils.equals(event, TYPE)) {

				evt = new ParticipantLeftEvent(obj);

			}

			return evt;
		}
	}

}
