package com.belrito.android.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * String rules of the calling library.
 */
public class StringUtils {

    /**
     * Whether two numbers or SIP identities name the same party. Both are reduced to their
     * identity first (SipUtils.getContactIdentity); identities equal but for case match, and
     * phone numbers match by Android's loose rule, which ignores formatting and compares at
     * least the last seven digits ("+1 555 010 9999" matches "sip:5550109999@host").
     *
     * @return false when either is null or empty
     */
    public static boolean isPhoneMatch(String first, String second) {
        String a = SipUtils.getContactIdentity(first);
        String b = SipUtils.getContactIdentity(second);
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        return a.equalsIgnoreCase(b) || PhoneNumberUtils.compare(a, b);
    }
}
