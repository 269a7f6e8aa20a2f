package com.belrito.android.common.calls.controller;

/**
 * A host's listener for communication events, set through ICallController. It has no members yet:
 * the controller tells it nothing.
 */
public interface CommunicationEventsListener {
}
