package com.belrito.android.common.module;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Supplied by the host: looks up what it knows about a number and answers through the listener,
 * at once or later.
 */
public interface ICallInfoLoader {

    void extractInfoForNumber(String number, CallInfoUpdateListener listener);
}
