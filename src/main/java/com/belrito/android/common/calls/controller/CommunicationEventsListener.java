package com.belrito.android.common.calls.controller;

/**
 * A host's listener for communication events, set through ICallController. The first commit calls
 * none of its members.
 */
public interface CommunicationEventsListener {
}
