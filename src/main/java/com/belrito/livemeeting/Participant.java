package com.belrito.livemeeting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a single participant.
 *
 */
public class Participant {

	private String m_participantID;
	private String m_type;
	private String[] m_services;
	private String m_status;
	private Profile m_profile;

	/**
	 * A missing "services" array or "profile" object leaves that field null, which makes isValid
	 * return false.
	 */
	Participant(JSONObject data) {

		m_participantID = data.optString("participantID");
		m_type = data.optString("type");
		m_status = data.optString("status");

		JSONArray services = data.optJSONArray("services");

		// An empty array yields a zero-length array, which still counts as valid.
		if (services != null) {

			int len = services.length();
			m_services = new String[len];

			for (int i = 0; i < len; i++) {

				// Each element is converted to text, and the array keeps the server's order.
				m_services[i] = services.optString(i);

			}
		}

		JSONObject profile = data.optJSONObject("profile");

		if (profile != null) {

			m_profile = new Profile(profile);

		}
	}

	/**
	 * Validates this participant object.
	 */
	public boolean isValid() {

		// Validate participant

		if (m_participantID == null

		|| m_type == null

		|| m_status == null

		|| m_profile == null

		|| !m_profile.isValid()

		|| m_services == null) {

			return false;

		}
		else {

			return true;
		}
	}

	/**
	 * Gets the participant id.
	 */
	public String getParticipantID() {

		return m_participantID;
	}

	/**
	 * Gets the type of this participant. Possible types: <br>
	 * ‘host’ – host <br>
	 * ‘presenter’ – presenter <br>
	 * ‘member’ – member <br>
	 * ‘guest’ – guest <br>
	 * ‘dial-in’ – dial-in (docked)
	 */
	public String getType() {

		return m_type;
	}

	/**
	 * Gets the services.
	 */
	public String[] getServices() {

		// Returns the internal array, not a copy, so changes by the caller alter this participant.
		return m_services;
	}

	/**
	 * Gets the status. Valid values: <br>
	 * ‘idle’ - inactive, not engaged in communicate <br>
	 * ‘ringing’ - dialing, ringing, being alerted <br>
	 * ‘engaged’ – participating actively in the meeting (typical status of
	 * engaged participants) <br>
	 * ‘disconnected’ – far end disconnected <br>
	 *
	 */
	public String getStatus() {

		return m_status;
	}

	/**
	 * Gets the profile.
	 */
	public Profile getProfile() {

		return m_profile;
	}

}
