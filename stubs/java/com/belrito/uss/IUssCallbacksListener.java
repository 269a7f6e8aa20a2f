/*
 * Stand-in for the listener interface of the Unified Screen Sharing SDK (com.belrito.uss), the
 * outside renderer of a meeting's shared screen, which can't be had here. Only the members the app
 * uses.
 */
package com.belrito.uss;

/**
 * Reports of a screen-sharing connection, each naming the room it concerns.
 */
public interface IUssCallbacksListener {

    /**
     * @param state the connection's state, see UnifiedScreenSharing.STATE_*
     * @param error 0, or why the connection failed
     */
    void onStateChanged(int state, int error, String room);

    /**
     * @param state 0 when sharerId has started sharing
     */
    void onSharerInfoUpdate(int state, String room, String sharerId);

    /**
     * @param ratio the shared screen's width over its height
     */
    void onRatioUpdated(double ratio, String room);
}
