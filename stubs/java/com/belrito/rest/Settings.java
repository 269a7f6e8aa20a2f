/*
 * Stand-in for the connection settings of the com.belrito.rest library (outside code that can't be had here).
 */
package com.belrito.rest;

/**
 * The settings of one {@link Manager}: which server, how to authenticate, and how to connect.
 */
public class Settings
{
    String domain;
    String userName;
    String password;
    String userAgent;
    boolean sslEnabled;
    boolean ignoreSslErrors;
    int authentication;
    int requestTimeout;
    boolean reuseConnection;

    /**
     * @param domain host, or host:port, that every request path is sent to
     */
    public void setDomain(final String domain)
    {
        this.domain = domain;
    }

    /**
     * @param userName user for basic or digest authentication; null sends requests without credentials
     */
    public void setUserName(final String userName)
    {
        this.userName = userName;
    }

    /**
     * @param password password for basic or digest authentication, or the token for authentication 2 and 3
     */
    public void setPassword(final String password)
    {
        this.password = password;
    }

    public void setUserAgent(final String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * @param sslEnabled true for HTTPS, false for HTTP
     */
    public void setSslEnabled(final boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    /**
     * Only 0 is supported: the domain is used as given, without any service discovery.
     */
    public void setServiceDiscoveryType(final int type)
    {
        if (type != 0)
        {
            throw new IllegalArgumentException("service discovery type " + type + " is not supported");
        }
    }

    /**
     * Only 4 is supported: the response body is delivered as raw bytes.
     */
    public void setResponseType(final int type)
    {
        if (type != 4)
        {
            throw new IllegalArgumentException("response type " + type + " is not supported");
        }
    }

    /**
     * @param ignoreSslErrors true to accept any server certificate and host name over HTTPS
     */
    public void setIgnoreSslErrors(final boolean ignoreSslErrors)
    {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    /**
     * @param authentication 0: user and password, answering the server's basic or digest challenge;
     *                       1: user and password sent at once with basic authentication;
     *                       2 and 3: the password is a token, sent as "Authorization: Bearer"
     */
    public void setAuthentication(final int authentication)
    {
        this.authentication = authentication;
    }

    /**
     * @param requestTimeout connect and read timeout in milliseconds
     */
    public void setRequestTimeout(final int requestTimeout)
    {
        this.requestTimeout = requestTimeout;
    }

    /**
     * @param reuseConnection true to keep the connection open for the next request
     */
    public void setReuseConnection(final boolean reuseConnection)
    {
        this.reuseConnection = reuseConnection;
    }
}
