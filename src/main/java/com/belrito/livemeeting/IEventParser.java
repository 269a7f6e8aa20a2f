/*
 * Maps an event name and its JSON payload to an IEvent. The implementations shown return null for
 * names they do not handle, except GenericEvent's parser, which accepts any name.
 */
package com.belrito.livemeeting;

import com.belrito.livemeeting.LiveMeetingComm.IEvent;

import org.json.JSONObject;

interface IEventParser {

	IEvent parseEvent(String event, JSONObject obj);

}
