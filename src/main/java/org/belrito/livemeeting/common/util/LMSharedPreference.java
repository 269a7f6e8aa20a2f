package org.belrito.livemeeting.common.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.belrito.livemeeting.LiveMeetingApplication;

/**
 * The meeting app's own settings, kept across runs in the application's default shared
 * preferences.
 */
public final class LMSharedPreference {

    private static final String GUEST_NAME = "LM_GUEST_NAME";
    private static final String DEFAULT_NUMBER = "LM_DEFAULT_NUMBER";
    private static final String VIDEO_TUTORIAL_SHOWN = "LM_VIDEO_TUTORIAL_SHOWN";
    private static final String SEND_ANALYTICS_ENABLED = "LM_SEND_ANALYTICS_ENABLED";

    private LMSharedPreference() {
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(LiveMeetingApplication.getInstance());
    }

    /**
     * The display name a guest joined with last, or null.
     */
    public static String getGuestName() {
        return preferences().getString(GUEST_NAME, null);
    }

    public static void setGuestName(String name) {
        preferences().edit().putString(GUEST_NAME, name).apply();
    }

    /**
     * The dial-in number chosen last, or null.
     */
    public static String getDefaultNumber() {
        return preferences().getString(DEFAULT_NUMBER, null);
    }

    public static void setDefaultNumber(String number) {
        preferences().edit().putString(DEFAULT_NUMBER, number).apply();
    }

    /**
     * The hint to start one's video is shown once.
     */
    public static boolean shouldShowVideoTutorial() {
        return !preferences().getBoolean(VIDEO_TUTORIAL_SHOWN, false);
    }

    public static void markVideoTutorialShown() {
        preferences().edit().putBoolean(VIDEO_TUTORIAL_SHOWN, true).apply();
    }

    /**
     * Usage statistics are recorded unless the user turns them off.
     */
    public static boolean isSendAnalyticsEnabled() {
        return preferences().getBoolean(SEND_ANALYTICS_ENABLED, true);
    }

    public static void setSendAnalyticsEnabled(boolean enabled) {
        preferences().edit().putBoolean(SEND_ANALYTICS_ENABLED, enabled).apply();
    }
}
