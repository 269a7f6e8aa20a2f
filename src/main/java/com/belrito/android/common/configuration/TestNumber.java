package com.belrito.android.common.configuration;

/**
 * A number that the UC configuration names for test (echo) calls.
 */
public class TestNumber {

    private final String number;

    public TestNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
