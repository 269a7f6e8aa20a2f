package com.belrito.android.common.calls;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.Log;

/**
 * How outgoing calls go out, and what the device itself can do for them.
 */
public class CallSettings {

    private static final String TAG = Log.getTagClient(CallSettings.class);

    /** Outgoing calls through VoIP. */
    public static final int OUTGOING_CALL_VOIP = 3;
    /** Outgoing calls through the mobile network (call-through). */
    public static final int OUTGOING_CALL_THROUGH = 0;
    /** Outgoing calls by callback. */
    public static final int OUTGOING_CALL_BACK = 1;

    private static CallSettings instance;

    private int outgoingCallOption = OUTGOING_CALL_VOIP;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    /**
     * @return the device's own mobile number, or null when the SIM does not tell it or the
     *         permission is missing
     */
    @SuppressWarnings("deprecation")
    public String getOwnPhoneNumber() {
        try {
            return getTelephonyManager().getLine1Number();
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot read the own number", e);
            return null;
        }
    }

    /**
     * @return true when the device can place mobile calls: it has telephony and a ready SIM
     */
    public boolean canCallThrough() {
        Context ctx = CallController.getInstance().getContext();
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public synchronized void setOutgoingCallOption(int option) {
        outgoingCallOption = option;
    }

    public synchronized int getOutgoingCallOption() {
        return outgoingCallOption;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) CallController.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
