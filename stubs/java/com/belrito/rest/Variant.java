/*
 * Stand-in for the data holder of the com.belrito.rest library (outside code that can't be had here).
 * It holds a response body as raw bytes.
 */
package com.belrito.rest;

import java.nio.charset.StandardCharsets;

/**
 * A response body: type 0 when empty, type 1 for raw bytes.
 */
public class Variant
{
    private final byte[] rawData;

    Variant(final byte[] rawData)
    {
        this.rawData = (rawData == null || rawData.length == 0) ? null : rawData;
    }

    public int getType()
    {
        return rawData == null ? 0 : 1;
    }

    /**
     * @return the body bytes, or null for type 0
     */
    public byte[] getRawData()
    {
        return rawData;
    }

    @Override
    public String toString()
    {
        return rawData == null ? "(empty)" : new String(rawData, StandardCharsets.UTF_8);
    }
}
