package com.belrito.android.common.calls;

/**
 * Receives what an ICallInfoLoader found out about a call's remote number.
 */
public interface CallInfoUpdateListener {

    void onCallInfoUpdated(String displayName, String firstName, String lastName);
}
