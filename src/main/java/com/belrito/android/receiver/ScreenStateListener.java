package com.belrito.android.receiver;

/**
 * A host's listener for the screen going on and off, added through ICallController. The first
 * commit calls none of its members.
 */
public interface ScreenStateListener {
}
