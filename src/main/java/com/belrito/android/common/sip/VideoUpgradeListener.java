package com.belrito.android.common.sip;

/**
 * Answers a remote party's offer to add video to a call.
 */
public interface VideoUpgradeListener {

    void rejectVideoUpgrade();

    void acceptVideoUpgrade();
}
