/*
 * Stand-in for the logging callback of the Unified Screen Sharing SDK (com.belrito.uss), the
 * outside renderer of a meeting's shared screen, which can't be had here.
 */
package com.belrito.uss;

/**
 * Receives the screen-sharing library's log lines.
 */
public interface IUssLoggingCallbackListener {

    void onLog(String message, String severity);
}
