/*
 * Parses a "getParticipantListResponse" message into its response code and Participant objects. It
 * is valid only when the list is present and every participant reports valid. getCommand reports
 * the name without the Response suffix.
 */
package com.belrito.livemeeting;

import android.text.TextUtils;

import com.belrito.livemeeting.LiveMeetingComm.IResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetParticipantListResponse implements IResponse {

	private int m_responseCode;
	private Participant[] m_participants;

	/**
	 * Throws JSONException when responseCode is missing or any list entry is not an object, since
	 * getJSONObject is strict. The parser turns that into a null result.
	 */
	GetParticipantListResponse(JSONObject data) throws JSONException {

		m_responseCode = data.getInt("responseCode");

		JSONArray participants = data.optJSONArray("participantList");
		if ( participants != null ) {

			int size = participants.length();
			m_participants = new Participant[size];

			for ( int i = 0; i < size; i++ )
				m_participants[i] = new Participant(participants.getJSONObject(i));

		}

	}

	@Override
	public String getCommand() {

		return "getParticipantList";

	}

	@Override
	public int getResponseCode() {

		return m_responseCode;

	}

	@Override
	public boolean isValid() {

		boolean result = m_participants != null;

		// The loop stops at the first invalid participant, and an empty list counts as valid.
		for ( int i = 0; result && i<m_participants.length; i++ )
			result = m_participants[i].isValid();

		return result;

	}

	static class Parser implements IResponseParser {

		@Override
		public IResponse parseResponse(String cmd, JSONObject obj) {

			GetParticipantListResponse result = null;

			try {

				if ( TextUtils.equals(cmd, "getParticipantListResponse")) {
					result = new GetParticipantListResponse(obj);
				}

			} catch(JSONException e) { }

			return result;

		}

	}

	public Participant[] getParticipants() {
		return m_participants;
	}

}
