/*
 * Stand-in for the result callback of the com.belrito.rest library (outside code that can't be had here).
 */
package com.belrito.rest;

import java.util.Map;

/**
 * Receives the outcome of one {@link Manager#sendRequest} call, exactly once, on the Manager's request thread.
 */
public interface IResultCallback
{
    /**
     * @param status      0 success (HTTP 2xx), 1 network error (no HTTP answer), 2 HTTP error status,
     *                    3 unauthorized (HTTP 401 that the credentials could not answer)
     * @param data        the response body (type 0 when there is none); never null
     * @param httpCode    the HTTP status code, or 0 without an HTTP answer
     * @param httpHeaders the response headers, names in lower case, repeated headers joined with ", "; never null
     */
    void onRequestFinished(int status, Variant data, int httpCode, Map<String, String> httpHeaders);
}
