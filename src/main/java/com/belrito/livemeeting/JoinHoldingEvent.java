package com.belrito.livemeeting;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Handles the join holding event sent from the server.
 *
 */
public class JoinHoldingEvent implements LiveMeetingComm.IEvent {

	private static final String TYPE = "joinHolding";

	private String m_reason;

	private JoinHoldingEvent(JSONObject data) {

		m_reason = data.optString("reason");

	}

	@Override
	public String getEvent() {

		return TYPE;
	}

	@Override
	public boolean isValid() {

		if (m_reason == null) {

			return false;

		}
		else {
			return true;
		}
	}

	/**
	 * Gets the reason for the join holding.
	 */
	public String getReason() {

		return m_reason;
	}

	/**
	 * Parser is used internally to generate an instance of the event
	 * {@link JoinHoldingEvent}.
	 */
	static class Parser implements IEventParser {

		@Override
		public LiveMeetingComm.IEvent parseEvent(String event, JSONObject obj) {

			LiveMeetingComm.IEvent evt = null;

			// Exact, case-sensitive match on the event name, and a null name matches nothing. Any
			// other name returns null so the caller can try the next parser.
			if (TextUtils.equals(event, TYPE)) {

				evt = new JoinHoldingEvent(obj);

			}

			return evt;
		}
	}

}
