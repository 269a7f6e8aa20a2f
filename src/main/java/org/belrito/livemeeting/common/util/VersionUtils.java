package org.belrito.livemeeting.common.util;

import android.text.TextUtils;

/**
 * Compares dotted version names such as "2.1.10".
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * True when other is a higher version than current, comparing number by number, a missing
     * number counting as 0: "1.2.10" is higher than "1.2.9", and "1.2" equals "1.2.0". An empty
     * other is never higher. A part that is not a number throws NumberFormatException.
     */
    public static boolean isHigherVersion(String current, String other) {
        if (TextUtils.isEmpty(other)) {
            return false;
        }
        final String[] currentParts = current.split("\\.");
        final String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(currentParts.length, otherParts.length); i++) {
            final int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i].trim()) : 0;
            final int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i].trim()) : 0;
            if (otherPart != currentPart) {
                return otherPart > currentPart;
            }
        }
        return false;
    }
}
