package com.belrito.android.common.connection;

/**
 * Told by SipConnectionManager how the SIP login goes and whether calling can be used.
 */
public interface CallConnectionListener {

    void onSipLoginCompleted();

    void onSipQuickLoginCompleted();

    void onSipLogoutCompleted();

    void onCallFunctionalityAvailable();

    void onCallFunctionalityUnavailable();
}
