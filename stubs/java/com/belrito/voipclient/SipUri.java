/*
 * Part of the stand-in for the VoIP SDK (com.belrito.voipclient, a native SIP stack and media engine that can't be
 * had here): its SIP address.
 */
package com.belrito.voipclient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An address "Display Name" &lt;sip:user@domain&gt;.
 */
final class SipUri implements IUri
{
    private static final Pattern NAME_ADDR = Pattern.compile("^\\s*(?:\"([^\"]*)\"|([^<]*?))\\s*<([^>]*)>");

    private final String displayName;
    private final String userName;
    private final String domain;

    SipUri(final String displayName, final String userName, final String domain)
    {
        this.displayName = displayName == null ? "" : displayName;
        this.userName = userName == null ? "" : userName;
        this.domain = domain == null ? "" : domain;
    }

    /**
     * @return the address in the text (sip:, sips: or tel: address, optionally with a display name), or null
     */
    static SipUri parse(final String text)
    {
        if (text == null || text.trim().isEmpty())
        {
            return null;
        }
        String name = "";
        String address = text.trim();
        final Matcher nameAddr = NAME_ADDR.matcher(address);
        if (nameAddr.find())
        {
            name = nameAddr.group(1) != null ? nameAddr.group(1) : nameAddr.group(2);
            address = nameAddr.group(3).trim();
        }
        address = address.replaceFirst("^(?i)(sips?|tel):", "").replaceFirst("[;?].*$", "");
        final int at = address.indexOf('@');
        final String user = at < 0 ? address : address.substring(0, at);
        return user.isEmpty() ? null : new SipUri(name, user, at < 0 ? "" : address.substring(at + 1));
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    @Override
    public String getDomain()
    {
        return domain;
    }

    @Override
    public String toString()
    {
        final String address = "sip:" + userName + (domain.isEmpty() ? "" : "@" + domain);
        return displayName.isEmpty() ? address : "\"" + displayName + "\" <" + address + ">";
    }
}
