/*
 * Keeps on/off call settings in a PreferenceManager as the strings "true" or "false" under fixed
 * keys, with a default for each key that has no value. Every getter and setter goes through
 * getStore, which ties the store to the context of CallController's current instance. That
 * instance must therefore have a context before any setting is read or written. The cached store
 * and its context are static state shared by every caller and are replaced only inside the
 * synchronized getStore.
 */
package com.belrito.android.common.configuration;

import android.content.Context;

import com.belrito.android.common.calls.controller.CallController;

/**
 * The calling library's user settings. They persist in the library's preference database
 * (PreferenceManager), opened on the controller's context, so they are read only after
 * CallingModule has made the controller.
 */
public class CallSharedPreferences {

    /**
     * Stored values are found by these exact strings, so renaming a key leaves values saved under
     * the old one unread.
     */
    private static final String KEY_VOIP_OVER_CELLULAR = "call_pref_voip_over_cellular";
    private static final String KEY_VOIP_MODE_ACTIVE = "call_pref_voip_mode_active";
    private static final String KEY_CRASH_REPORTING = "call_pref_crash_reporting";
    private static final String KEY_CALL_QUALITY_INFO = "call_pref_call_quality_info";
    private static final String KEY_LOGGING = "call_pref_logging";
    private static final String KEY_LOG_WRITING = "call_pref_log_writing";
    private static final String KEY_PACKET_LOGGING = "call_pref_packet_logging";

    /**
     * Cached together with storeContext and always replaced as a pair, so a store is never reused
     * for a different context.
     */
    private static PreferenceManager store;
    private static Context storeContext;

    /**
     * The store on the current controller's context; a controller made anew on another context
     * gets a store of its own.
     */
    static synchronized PreferenceManager getStore() {
        Context ctx = CallController.getInstance().getContext();
        // Compares the contexts by identity, so a different Context object builds a fresh store
        // even if it belongs to the same application.
        if (store == null || storeContext != ctx) {
            store = new PreferenceManager(ctx);
            storeContext = ctx;
        }
        return store;
    }

    static boolean getBoolean(String key, boolean defaultValue) {
        // The default is passed in as a string, so an unset key parses back to that default. Any
        // stored text other than "true" (in any case) reads as false, so a stored "yes" gives
        // false.
        return Boolean.parseBoolean(getStore().getPreference(key, String.valueOf(defaultValue)));
    }

    static void setBoolean(String key, boolean value) {
        getStore().storePreference(key, String.valueOf(value));
    }

    public static boolean isVoipOverCellularEnabled() {
        // Unlike the other flags, this one defaults to true when nothing has been stored.
        return getBoolean(KEY_VOIP_OVER_CELLULAR, true);
    }

    public static boolean isVoipModeActive() {
        return getBoolean(KEY_VOIP_MODE_ACTIVE, true);
    }

    public static void setVoipModeActive(boolean active) {
        setBoolean(KEY_VOIP_MODE_ACTIVE, active);
    }

    public static boolean isCrashReportingEnabled() {
        return getBoolean(KEY_CRASH_REPORTING, false);
    }

    public static void setCrashReportingEnabled(boolean enabled) {
        setBoolean(KEY_CRASH_REPORTING, enabled);
    }

    public static boolean isCallQualityInfoEnabled() {
        return getBoolean(KEY_CALL_QUALITY_INFO, false);
    }

    public static void setCallQualityInfoEnabled(boolean enabled) {
        setBoolean(KEY_CALL_QUALITY_INFO, enabled);
    }

    public static boolean isLoggingEnabled() {
        return getBoolean(KEY_LOGGING, false);
    }

    public static void setLoggingEnabled(boolean enabled) {
        setBoolean(KEY_LOGGING, enabled);
    }

    public static boolean isLogWritingEnabled() {
        return getBoolean(KEY_LOG_WRITING, false);
    }

    public static void setLogWritingEnabled(boolean enabled) {
        setBoolean(KEY_LOG_WRITING, enabled);
    }

    public static void setPacketLoggingEnabled(boolean enabled) {
        setBoolean(KEY_PACKET_LOGGING, enabled);
    }
}
