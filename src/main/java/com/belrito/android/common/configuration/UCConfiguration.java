/*
 * Holds an account's server-driven feature flags and its test call numbers as plain fields, each
 * flag with a getter and a setter. The flags start false because of Java's field defaults, and the
 * test number list starts empty. Nothing here checks, stores or loads values, so an instance
 * reports only what its owner has set on it.
 */
package com.belrito.android.common.configuration;

import java.util.ArrayList;

/**
 * The UC (unified communications) configuration of a full client's account: which calling
 * features the server turns on, and the test call numbers. Every feature is off until set.
 */
public class UCConfiguration {

    private boolean callRecordingEnabled;
    private boolean securityClassificationEnabled;
    private boolean xsiConferenceCallEnabled;
    private boolean xsiTransferCallEnabled;
    private boolean mwiEnabled;
    private boolean voipModeEnabled;
    private boolean pushNotificationsEnabled;
    private boolean callThroughShown;
    private boolean testCallsAddRemoveVideoEnabled;
    /**
     * Final and created once, so its contents may change but the list object itself never does.
     * Every holder of the list returned by getTestNumberList sees the same entries.
     */
    private final ArrayList<TestNumber> testNumbers = new ArrayList<TestNumber>();

    public boolean isCallRecordingEnabled() {
        return callRecordingEnabled;
    }

    public void setCallRecordingEnabled(boolean enabled) {
        callRecordingEnabled = enabled;
    }

    public boolean isSecurityClassificationEnabled() {
        return securityClassificationEnabled;
    }

    public void setSecurityClassificationEnabled(boolean enabled) {
        securityClassificationEnabled = enabled;
    }

    public boolean isXsiConferenceCallEnabled() {
        return xsiConferenceCallEnabled;
    }

    public void setXsiConferenceCallEnabled(boolean enabled) {
        xsiConferenceCallEnabled = enabled;
    }

    public boolean isXsiTransferCallEnabled() {
        return xsiTransferCallEnabled;
    }

    public void setXsiTransferCallEnabled(boolean enabled) {
        xsiTransferCallEnabled = enabled;
    }

    /**
     * Reads the same field that setMWIEnabled writes, despite the different verb in its name.
     */
    public boolean areMWIEnabled() {
        return mwiEnabled;
    }

    public void setMWIEnabled(boolean enabled) {
        mwiEnabled = enabled;
    }

    public boolean isVoipModeEnabled() {
        return voipModeEnabled;
    }

    public void setVoipModeEnabled(boolean enabled) {
        voipModeEnabled = enabled;
    }

    public boolean arePushNotificationsEnabled() {
        return pushNotificationsEnabled;
    }

    public void setPushNotificationsEnabled(boolean enabled) {
        pushNotificationsEnabled = enabled;
    }

    public boolean isCallThroughShown() {
        return callThroughShown;
    }

    public void setCallThroughShown(boolean shown) {
        callThroughShown = shown;
    }

    public boolean isTestCallsAddRemoveVideoEnabled() {
        return testCallsAddRemoveVideoEnabled;
    }

    public void setTestCallsAddRemoveVideoEnabled(boolean enabled) {
        testCallsAddRemoveVideoEnabled = enabled;
    }

    /**
     * @return the live list; the owner fills it
     */
    public ArrayList<TestNumber> getTestNumberList() {
        // Not a copy: clearing or adding through the returned list changes this configuration's
        // own list directly.
        return testNumbers;
    }
}
