/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * client configuration. The stand-in reads only these elements of the two XML documents, wherever they stand
 * (device personalization first, then the roster configuration):
 *   <username>user or user@domain</username>, <domain>, <displayName>  the identity a client signs in with;
 *       without a username the client registers no user, so no call reaches it
 *   <voipPushNotifications>true</voipPushNotifications>                 isVoIPPushNotificationsEnabled
 *   <featureAccessCode name="Call Park">*68</featureAccessCode>         getFACNumber
 *   <securityClassificationLevel>name</securityClassificationLevel>     allowed levels, the assigned first, the lowest last
 *   <callRecordingMode>0-4</callRecordingMode>                          announced after sign-in
 */
package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The configuration of a VoIP client.
 */
public class BSVoIPConfig
{
    final String user;
    final String domain;
    final String displayName;
    final String[] securityLevels;
    final int recordingMode;
    private final String xml;
    private final boolean pushNotifications;

    /**
     * @throws IllegalArgumentException without a roster configuration
     */
    public BSVoIPConfig(final String rosterRawXmlData, final String appNameAndVersion,
                        final String devicePersonalizationXml, final XsiSettings xsiSettings)
    {
        if (rosterRawXmlData == null || rosterRawXmlData.trim().isEmpty())
        {
            throw new IllegalArgumentException("no VoIP configuration");
        }
        xml = (devicePersonalizationXml == null ? "" : devicePersonalizationXml) + rosterRawXmlData;
        final String userName = first("username");
        final int at = userName == null ? -1 : userName.indexOf('@');
        user = at < 0 ? userName : userName.substring(0, at);
        domain = at < 0 ? orEmpty(first("domain")) : userName.substring(at + 1);
        displayName = orEmpty(first("displayName"));
        pushNotifications = "true".equalsIgnoreCase(first("voipPushNotifications"));
        securityLevels = all("securityClassificationLevel").toArray(new String[0]);
        final String mode = first("callRecordingMode");
        recordingMode = mode == null ? -1 : Integer.parseInt(mode);
    }

    public boolean isVoIPPushNotificationsEnabled()
    {
        return pushNotifications;
    }

    String featureAccessCode(final String serviceName)
    {
        final Matcher matcher = Pattern.compile("<featureAccessCode\\s+name=\"" + Pattern.quote(serviceName)
                + "\"\\s*>([^<]*)</featureAccessCode>").matcher(xml);
        return matcher.find() ? text(matcher.group(1)) : null;
    }

    private String first(final String element)
    {
        final List<String> values = all(element);
        return values.isEmpty() ? null : values.get(0);
    }

    private List<String> all(final String element)
    {
        final List<String> values = new ArrayList<>();
        final Matcher matcher = Pattern.compile("<" + element + "(?:\\s[^>]*)?>([^<]*)</" + element + ">").matcher(xml);
        while (matcher.find())
        {
            values.add(text(matcher.group(1)));
        }
        return values;
    }

    private static String text(final String xmlText)
    {
        return xmlText.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String orEmpty(final String value)
    {
        return value == null ? "" : value;
    }
}
