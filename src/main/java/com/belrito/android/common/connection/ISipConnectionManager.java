package com.belrito.android.common.connection;

/**
 * The SIP connection manager as ICallController hands it to a host. It declares no members; they
 * are called on the concrete SipConnectionManager.
 */
public interface ISipConnectionManager {
}
