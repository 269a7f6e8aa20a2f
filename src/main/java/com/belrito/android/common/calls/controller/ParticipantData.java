/*
 * Carries one conference participant's display name and number, set once and read back unchanged
 * by the getters.
 */
package com.belrito.android.common.calls.controller;

/**
 * One row of a conference's participants list.
 */
public class ParticipantData {

    private final String displayName;
    private final String number;

    /**
     * Stores both values as given without checks, so either may be null.
     */
    public ParticipantData(String displayName, String number) {
        this.displayName = displayName;
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNumber() {
        return number;
    }
}
