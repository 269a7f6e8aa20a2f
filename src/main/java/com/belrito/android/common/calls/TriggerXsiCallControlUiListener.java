package com.belrito.android.common.calls;

/**
 * Told when calls of this user exist on another device, so the host can show the XSI call control.
 */
public interface TriggerXsiCallControlUiListener {

    void onExistingXsiCalls();
}
