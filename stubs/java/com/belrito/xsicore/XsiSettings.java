/*
 * Stand-in for the XSI settings of the com.belrito.xsicore library (outside code that can't be had here): where the
 * user's XSI server is and how to sign in to it.
 */
package com.belrito.xsicore;

/**
 * The XSI server and credentials of one user.
 */
public class XsiSettings
{
    String domain;
    String actionsPath;
    String userName;
    String password;
    boolean bearerToken;
    String userAgent;
    boolean ignoreSslErrors;

    /**
     * @param domain scheme://host[:port] of the XSI server; https is assumed without a scheme
     */
    public void setDomain(final String domain)
    {
        this.domain = domain;
    }

    /**
     * @param actionsPath the root path of the XSI actions interface, for example "/xsi-actions/"
     */
    public void setActionsPath(final String actionsPath)
    {
        this.actionsPath = actionsPath;
    }

    public void setUserName(final String userName)
    {
        this.userName = userName;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }

    /**
     * @param bearerToken true if the password is a token, sent as "Authorization: Bearer"
     */
    public void setBearerToken(final boolean bearerToken)
    {
        this.bearerToken = bearerToken;
    }

    public void setUserAgent(final String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setIgnoreSslErrors(final boolean ignoreSslErrors)
    {
        this.ignoreSslErrors = ignoreSslErrors;
    }
}
