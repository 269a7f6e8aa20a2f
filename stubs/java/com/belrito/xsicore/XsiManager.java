/*
 * Stand-in for the XSI manager of the com.belrito.xsicore library (outside code that can't be had here): it makes
 * and deletes the user's push notification registration on the XSI server, over HTTP through com.belrito.rest.
 * The resource is the stand-in's own plain XSI-style choice:
 *   POST   <actionsPath>v2.0/user/<user>/profile/PushNotificationRegistrations            (body below)
 *   DELETE <actionsPath>v2.0/user/<user>/profile/PushNotificationRegistrations/<registrationId>[?token=<token>]
 * with the body
 *   <PushNotificationRegistration><applicationId/><applicationVersion/><registrationId/><platform/>
 *   <platformVersion/><tokens><token><name/><events><event/>...</events></token>...</tokens></PushNotificationRegistration>
 */
package com.belrito.xsicore;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends one user's XSI requests; each result arrives once through its {@link IResultCallback}.
 */
public class XsiManager
{
    private static final int REQUEST_TIMEOUT_MS = 20000;

    /**
     * A push token and the events it is to be woken for.
     */
    public static class PushNotificationToken
    {
        public String m_name;
        public ArrayList<String> m_notificationEvents;
    }

    private final Manager manager;
    private final String registrationsPath;

    /**
     * @throws IllegalArgumentException if the settings' domain is not a URL
     */
    public XsiManager(final XsiSettings settings)
    {
        final URL url;
        try
        {
            url = new URL(settings.domain.contains("://") ? settings.domain : "https://" + settings.domain);
        }
        catch (final MalformedURLException e)
        {
            throw new IllegalArgumentException("not an XSI server: " + settings.domain, e);
        }
        final Settings rest = new Settings();
        rest.setDomain(url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
        rest.setUserName(settings.userName);
        rest.setPassword(settings.password);
        rest.setUserAgent(settings.userAgent);
        rest.setSslEnabled(url.getProtocol().equals("https"));
        rest.setServiceDiscoveryType(0);
        rest.setResponseType(4);
        rest.setIgnoreSslErrors(settings.ignoreSslErrors);
        rest.setAuthentication(settings.bearerToken ? 2 : 0);
        rest.setRequestTimeout(REQUEST_TIMEOUT_MS);
        rest.setReuseConnection(true);
        manager = new Manager(rest);
        String actions = settings.actionsPath == null ? "/" : settings.actionsPath;
        actions = (actions.startsWith("/") ? "" : "/") + actions + (actions.endsWith("/") ? "" : "/");
        registrationsPath = actions + "v2.0/user/" + settings.userName + "/profile/PushNotificationRegistrations";
    }

    /**
     * @return true if the request was sent
     */
    public boolean newPushNotificationRegistration(final String applicationId, final String applicationVersion,
                                                   final String registrationId, final String platform,
                                                   final String platformVersion, final PushNotificationToken[] tokens,
                                                   final IResultCallback callback)
    {
        final StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<PushNotificationRegistration>");
        element(body, "applicationId", applicationId);
        element(body, "applicationVersion", applicationVersion);
        element(body, "registrationId", registrationId);
        element(body, "platform", platform);
        element(body, "platformVersion", platformVersion);
        body.append("<tokens>");
        for (final PushNotificationToken token : tokens)
        {
            body.append("<token>");
            element(body, "name", token.m_name);
            body.append("<events>");
            if (token.m_notificationEvents != null)
            {
                for (final String event : token.m_notificationEvents)
                {
                    element(body, "event", event);
                }
            }
            body.append("</events></token>");
        }
        body.append("</tokens></PushNotificationRegistration>");
        return manager.sendRequest(registrationsPath, null, body.toString(), "application/xml; charset=UTF-8", 3,
                callback);
    }

    /**
     * @param token when not null, only this token of the registration is deleted
     * @return true if the request was sent
     */
    public boolean deletePushNotificationRegistration(final String registrationId, final String token,
                                                      final IResultCallback callback)
    {
        final String path = registrationsPath + "/" + encode(registrationId)
                + (token == null ? "" : "?token=" + encode(token));
        return manager.sendRequest(path, null, null, null, 5, callback);
    }

    private static void element(final StringBuilder xml, final String name, final String text)
    {
        xml.append('<').append(name).append('>');
        if (text != null)
        {
            xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    private static String encode(final String text)
    {
        try
        {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
