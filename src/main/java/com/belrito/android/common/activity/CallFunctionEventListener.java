package com.belrito.android.common.activity;

/**
 * Receives the call function codes that the in-call grids, menus and buttons send.
 */
public interface CallFunctionEventListener {

    void onCallFunctionEvent(int function);
}
