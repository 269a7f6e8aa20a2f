package com.belrito.livemeeting;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The participant status event object.
 *
 */
public class ParticipantStatusEvent implements LiveMeetingComm.IEvent {

	private static final String TYPE = "participantStatus";

	private String m_confID;
	private String[] m_services;
	private Profile m_profile;
	private String m_participantID;
	private String m_type;

	/**
	 * Unlike the muted and unmuted events, this one also carries services, profile and type, and
	 * isValid requires all of them.
	 */
	private ParticipantStatusEvent(JSONObject data) {

		m_confID = data.optString("confID");
		m_participantID = data.optString("participantID");
		m_type = data.optString("type");

		JSONArray services = data.optJSONArray("services");

		// A missing array leaves m_services null and the event invalid. An empty array gives a
		// zero-length array and stays valid.
		if (services != null) {

			int len = services.length();
			m_services = new String[len];

			for (int i = 0; i < len; i++) {

				// Non-string elements are converted to text, so a numeric element 5 becomes "5".
				m_services[i] = services.optString(i);

			}
		}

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


		return m_confID != null

		&& m_participantID != null

		&& m_services != null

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
	 * Gets the valid services for the participant. Valid values: <br>
	 * ‘audio-mic’ - microphone access <br>
	 * ‘audio-phone’ - phone access <br>
	 * ‘video’ – video access <br>
	 * ‘screenshare’ – screen sharing access <br>
	 * ‘docshare’ – document sharing access <br>
	 * ‘files’ – file list retrieval <br>
	 * ‘poll’ – poll creation, versus poll answering <br>
	 * ‘chat’ – public chat (all participants) <br>
	 * ‘whiteboard’ – draw on whiteboard <br>
	 */
	public String[] getServices() {

		// Returns the internal array, not a copy, so callers should not modify it.
		return m_services;
	}

	/**
	 * Gets the profile of the user.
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

			// Any other event name, including null, returns null so the caller can try another
			// parser.
			if (TextUtils.equals(event, TYPE)) {

				evt = new ParticipantStatusEvent(obj);

			}

			return evt;
		}
	}

}
