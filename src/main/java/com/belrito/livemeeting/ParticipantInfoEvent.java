/*
 * Turns a server event named "participantInfo" into an object holding the participant's type plus
 * a Profile, ClientConfig and SessionConfig, each built from the JSON sub-object of the same name.
 * The nested Parser builds an instance only for that event name and returns null otherwise;
 * isValid then requires all three nested objects to be present and valid.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Handles the participant info event.
 *
 */
public class ParticipantInfoEvent implements LiveMeetingComm.IEvent {

	private static final String TYPE = "participantInfo";

	private ClientConfig m_clientConfig;
	private SessionConfig m_sessionConfig;
	private Profile m_profile;
	private String m_type;

	private ParticipantInfoEvent(JSONObject data) {

		// optString gives an empty string rather than null for a missing key, so the m_type check
		// in isValid never fails by itself.
		m_type = data.optString("type");

		JSONObject obj = data.optJSONObject("profile");

		if (obj != null) {

			m_profile = new Profile(obj);

		}

		obj = data.optJSONObject("clientConfig");

		if (obj != null) {

			m_clientConfig = new ClientConfig(obj);

		}

		obj = data.optJSONObject("sessionConfig");

		if (obj != null) {

			m_sessionConfig = new SessionConfig(obj);

		}
	}

	@Override
	public String getEvent() {

		return TYPE;
	}

	@Override
	public boolean isValid() {

		// Each nested object stays null when its key is missing or not an object, so every null
		// check comes before the matching isValid call to avoid a NullPointerException.
		return m_profile != null

		&& m_profile.isValid()

		&& m_type != null

		&& m_sessionConfig != null

		&& m_sessionConfig.isValid()

		&& m_clientConfig != null

		&& m_clientConfig.isValid();
	}

	/**
	 * Gets the client configuration.
	 */
	public ClientConfig getClientConfig() {

		return m_clientConfig;
	}

	/**
	 * Gets the session configuration.
	 */
	public SessionConfig getSessionConfig() {

		return m_sessionConfig;
	}

	/**
	 * Gets the profile.
	 */
	public Profile getProfile() {

		return m_profile;
	}

	/**
	 * Gets type of the participant.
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

			// TextUtils.equals accepts a null event name, which matches nothing and yields null.
			if (TextUtils.equals(event, TYPE)) {

				evt = new ParticipantInfoEvent(obj);

			}

			return evt;
		}
	}

}
