/*
 * Fallback event that wraps any event name and payload without checking them. Its Parser always
 * returns an instance, and isValid always reports true.
 */
package com.belrito.livemeeting;

import com.belrito.livemeeting.LiveMeetingComm.IEvent;

import org.json.JSONObject;

public class GenericEvent implements IEvent {

	private String m_event;
	private JSONObject m_data;

	GenericEvent(String event, JSONObject data) {

		m_event = event;
		m_data = data;

	}

	@Override
	public String getEvent() {

		return m_event;

	}

	@Override
	public boolean isValid() {

		return true;

	}

	static class Parser implements IEventParser {

		@Override
		public IEvent parseEvent(String event, JSONObject obj) {

			return new GenericEvent(event,obj);

		}

	}

	public JSONObject getData() {
		return m_data;
	}

}
