package com.belrito.android.common.configuration;

/**
 * The library's own push registration values, kept in the same store as CallSharedPreferences.
 * Setting null deletes a value.
 */
public class InternalCallSharedPreferences {

    private static final String KEY_REGISTRATION_ID = "internal_pref_push_registration_id";
    private static final String KEY_TOKEN = "internal_pref_push_token";

    /**
     * @return the stored push registration id, or null when there is none
     */
    public static String getRegistrationId() {
        return CallSharedPreferences.getStore().getPreference(KEY_REGISTRATION_ID, null);
    }

    public static void setRegistrationId(String registrationId) {
        set(KEY_REGISTRATION_ID, registrationId);
    }

    public static void setToken(String token) {
        set(KEY_TOKEN, token);
    }

    private static void set(String key, String value) {
        if (value == null) {
            CallSharedPreferences.getStore().deletePreference(key);
        } else {
            CallSharedPreferences.getStore().storePreference(key, value);
        }
    }
}
