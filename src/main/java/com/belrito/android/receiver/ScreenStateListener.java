package com.belrito.android.receiver;

/**
 * A host's listener for the screen going on and off, added through ICallController. It declares no
 * members, and the library calls it nowhere.
 */
public interface ScreenStateListener {
}
