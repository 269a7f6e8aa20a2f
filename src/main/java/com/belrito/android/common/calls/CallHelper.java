package com.belrito.android.common.calls;

import android.app.Activity;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;

/**
 * Feature access codes (FAC): numbers such as *68 that ask the server for a service instead of
 * calling someone.
 */
public class CallHelper {

    private final Activity activity;

    public CallHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return true for a number that starts with '*' or '#'
     */
    public static boolean isFACNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        char first = number.trim().isEmpty() ? ' ' : number.trim().charAt(0);
        return first == '*' || first == '#';
    }

    /**
     * Parks the current call: a new call to the server's call park code, which then asks by tone
     * where to park (the call screen opens the dialpad for it).
     */
    public void handleCallPark() {
        String fac = CallController.getInstance().getFacCallPark();
        if (!TextUtils.isEmpty(fac)) {
            CallController.getInstance().onNumberChosenNewVoiceCall(activity, fac);
        }
    }
}
