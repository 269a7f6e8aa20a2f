/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * SIP address.
 */
package com.belrito.voipclient;

/**
 * A SIP address: "Display Name" &lt;sip:user@domain&gt;; toString gives it in that form.
 */
public interface IUri
{
    /** @return the display name, or "" when there is none */
    String getDisplayName();

    String getUserName();

    /** @return the domain, or "" when there is none */
    String getDomain();
}
