package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * The device's mobile number as a BroadWorks Anywhere location of the user: while VoIP mode is
 * active, calls reach the user through the app, so that location is turned off; otherwise it is
 * turned on so calls ring the mobile phone too.
 */
public class BWLocationUtils {

    private static final String TAG = Log.getTagClient(BWLocationUtils.class);

    /**
     * Brings the location's active flag in line with the VoIP mode, over XSI on its own thread.
     * Nothing happens without XSI, without a known own number, or when the number is no location
     * of the user.
     */
    public static void handleBWServices() {
        new Thread("BWServicesThread") {
            @Override
            public void run() {
                XsiCallManager xsiCalls = CallController.getInstance().getXsiCallManager();
                String number = CallSettings.getInstance().getOwnPhoneNumber();
                if (xsiCalls == null || xsiCalls.getXsiRequestManager() == null || TextUtils.isEmpty(number)) {
                    return;
                }
                XsiRequestManager xsi = xsiCalls.getXsiRequestManager();
                boolean active = !CallSharedPreferences.isVoipModeActive();
                try {
                    BroadWorksAnywhereLocData location = xsi.getBroadWorksAnywhereLocServicesRequest(number);
                    if (location != null && location.isActive() != active) {
                        location.setActive(active);
                        xsi.putBroadWorksAnywhereLocServicesRequest(number, location);
                    }
                } catch (XsiException e) {
                    Log.e(TAG, "BroadWorks Anywhere location not updated", e);
                }
            }
        }.start();
    }
}
