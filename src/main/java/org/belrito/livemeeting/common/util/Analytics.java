package org.belrito.livemeeting.common.util;

import android.content.Context;

import com.belrito.android.utils.Log;

/**
 * Usage statistics of the app. Each event goes to the log, and only while the user's analytics
 * setting is on; nothing is sent anywhere.
 */
public final class Analytics {

    private static final String TAG = Log.getTagClient(Analytics.class);

    private static boolean started;

    private Analytics() {
    }

    /**
     * Starts recording; events before this are dropped.
     */
    public static void init(Context context) {
        started = true;
        record("app_started", context.getPackageName());
    }

    /**
     * @param role "owner", or the participant type such as "participant", "guest" or "pstn"
     */
    public static void logActionMeetingJoined(String role) {
        record("meeting_joined", "role=" + role);
    }

    private static void record(String event, String details) {
        if (started && LMSharedPreference.isSendAnalyticsEnabled()) {
            Log.d(TAG, "event " + event + ": " + details);
        }
    }
}
