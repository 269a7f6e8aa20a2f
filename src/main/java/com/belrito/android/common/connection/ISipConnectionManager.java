package com.belrito.android.common.connection;

/**
 * The SIP connection manager as ICallController hands it to a host. The first commit calls its
 * members only through the concrete SipConnectionManager.
 */
public interface ISipConnectionManager {
}
