/*
 * Stand-in for the request manager of the com.belrito.rest library (outside code that can't be had here).
 * It sends real HTTP and HTTPS requests with HttpURLConnection.
 */
package com.belrito.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends requests to the server of its {@link Settings}, each on its own thread, and reports each result once
 * through an {@link IResultCallback}. A digest challenge is kept and answered again on later requests.
 */
public class Manager
{
    private static final String[] METHODS = {null, "GET", null, "POST", "PUT", "DELETE"};
    private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Settings settings;
    private volatile boolean released;
    private volatile boolean networkAvailable = true;

    /** Whether the server asked for basic, or its last digest challenge and how often its nonce was used. */
    private boolean basicChallenged;
    private Map<String, String> digestChallenge;
    private int nonceCount;

    public Manager(final Settings settings)
    {
        this.settings = settings;
    }

    /**
     * @param uri         path and query of the request
     * @param headers     request headers to add; may be null
     * @param body        request body for POST and PUT (and DELETE); may be null
     * @param contentType Content-Type of the body; may be null
     * @param type        1 GET, 3 POST, 4 PUT, 5 DELETE
     * @param callback    receives the result once
     * @return false if the request was not sent (released manager, unknown type); the callback then never fires
     */
    public boolean sendRequest(final String uri, final HashMap<String, String> headers, final String body,
                               final String contentType, final int type, final IResultCallback callback)
    {
        if (released || callback == null || type < 0 || type >= METHODS.length || METHODS[type] == null)
        {
            return false;
        }
        final Thread thread = new Thread("rest-request")
        {
            @Override
            public void run()
            {
                execute(METHODS[type], uri, headers, body, contentType, callback);
            }
        };
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * After release no request is sent.
     */
    public void release()
    {
        released = true;
    }

    public void networkAvailable()
    {
        networkAvailable = true;
    }

    /**
     * Until {@link #networkAvailable()}, requests fail at once with status 1.
     */
    public void networkUnavailable()
    {
        networkAvailable = false;
    }

    private void execute(final String method, final String uri, final Map<String, String> headers,
                         final String body, final String contentType, final IResultCallback callback)
    {
        int status = 1;
        int httpCode = 0;
        byte[] data = null;
        Map<String, String> responseHeaders = new HashMap<>();
        if (networkAvailable)
        {
            try
            {
                final String path = uri.startsWith("/") ? uri : "/" + uri;
                Response response = exchange(method, path, headers, body, contentType, authorization(method, path));
                if (response.code == 401)
                {
                    final String answer = answerChallenge(response.headers.get("www-authenticate"), method, path);
                    if (answer != null)
                    {
                        response = exchange(method, path, headers, body, contentType, answer);
                    }
                }
                httpCode = response.code;
                data = response.body;
                responseHeaders = response.headers;
                status = (httpCode / 100 == 2) ? 0 : (httpCode == 401 ? 3 : 2);
            }
            catch (final Exception e)
            {
                // no HTTP answer (connection, timeout, TLS or URL failure)
                status = 1;
            }
        }
        callback.onRequestFinished(status, new Variant(data), httpCode, responseHeaders);
    }

    private static class Response
    {
        int code;
        byte[] body;
        final Map<String, String> headers = new HashMap<>();
    }

    private Response exchange(final String method, final String path, final Map<String, String> headers,
                              final String body, final String contentType, final String authorization)
            throws IOException
    {
        final URL url = new URL((settings.sslEnabled ? "https://" : "http://") + settings.domain + path);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            if (connection instanceof HttpsURLConnection && settings.ignoreSslErrors)
            {
                trustAll((HttpsURLConnection) connection);
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(settings.requestTimeout);
            connection.setReadTimeout(settings.requestTimeout);
            connection.setUseCaches(false);
            if (settings.userAgent != null)
            {
                connection.setRequestProperty("User-Agent", settings.userAgent);
            }
            if (authorization != null)
            {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (headers != null)
            {
                for (final Map.Entry<String, String> header : headers.entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (contentType != null)
            {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (method.equals("POST") || method.equals("PUT") || (method.equals("DELETE") && body != null))
            {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    if (body != null)
                    {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            final Response response = new Response();
            response.code = connection.getResponseCode();
            for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            {
                if (header.getKey() != null)
                {
                    response.headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(", ", header.getValue()));
                }
            }
            try (InputStream in = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream())
            {
                if (in != null)
                {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        bytes.write(buffer, 0, n);
                    }
                    response.body = bytes.toByteArray();
                }
            }
            return response;
        }
        finally
        {
            if (!settings.reuseConnection)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the Authorization header to send before any challenge, or null
     */
    private String authorization(final String method, final String path)
    {
        if (settings.authentication == 2 || settings.authentication == 3)
        {
            return settings.password != null ? "Bearer " + settings.password : null;
        }
        if (settings.userName == null)
        {
            return null;
        }
        if (settings.authentication == 1)
        {
            return basic();
        }
        synchronized (this)
        {
            return digestChallenge != null ? digest(method, path) : (basicChallenged ? basic() : null);
        }
    }

    /**
     * Answers a 401's WWW-Authenticate with digest when offered, else with basic.
     *
     * @return the Authorization header for the retry, or null when the challenge can't be answered
     */
    private String answerChallenge(final String challenge, final String method, final String path)
    {
        if (challenge == null || settings.userName == null || settings.authentication == 2
                || settings.authentication == 3)
        {
            return null;
        }
        final String lower = challenge.toLowerCase(Locale.ROOT);
        final int digestAt = lower.indexOf("digest");
        if (digestAt >= 0)
        {
            final Map<String, String> params = new HashMap<>();
            final Matcher matcher = CHALLENGE_PARAM.matcher(challenge.substring(digestAt + "digest".length()));
            while (matcher.find())
            {
                params.putIfAbsent(matcher.group(1).toLowerCase(Locale.ROOT),
                        matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
            synchronized (this)
            {
                digestChallenge = params;
                nonceCount = 0;
                return digest(method, path);
            }
        }
        if (!lower.contains("basic"))
        {
            return null;
        }
        synchronized (this)
        {
            basicChallenged = true;
        }
        return basic();
    }

    private String basic()
    {
        final String credentials = settings.userName + ":" + (settings.password == null ? "" : settings.password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** RFC 7616 digest (MD5 or SHA-256, qop auth when offered); called holding this Manager's lock. */
    private String digest(final String method, final String path)
    {
        final String realm = digestChallenge.getOrDefault("realm", "");
        final String nonce = digestChallenge.getOrDefault("nonce", "");
        final String algorithm = digestChallenge.getOrDefault("algorithm", "MD5");
        final String hash = algorithm.toUpperCase(Locale.ROOT).startsWith("SHA-256") ? "SHA-256" : "MD5";
        final String password = settings.password == null ? "" : settings.password;
        final String ha1 = hex(hash, settings.userName + ":" + realm + ":" + password);
        final String ha2 = hex(hash, method + ":" + path);
        final StringBuilder header = new StringBuilder("Digest username=\"").append(settings.userName)
                .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(path).append("\", algorithm=").append(algorithm);
        final String qop = digestChallenge.get("qop");
        if (qop != null && qop.toLowerCase(Locale.ROOT).contains("auth"))
        {
            final String nc = String.format(Locale.ROOT, "%08x", ++nonceCount);
            final String cnonce = Long.toHexString(new SecureRandom().nextLong());
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"")
                    .append(hex(hash, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
        }
        else
        {
            header.append(", response=\"").append(hex(hash, ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        final String opaque = digestChallenge.get("opaque");
        if (opaque != null)
        {
            header.append(", opaque=\"").append(opaque).append('"');
        }
        return header.toString();
    }

    private static String hex(final String algorithm, final String text)
    {
        try
        {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        }
        catch (final Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void trustAll(final HttpsURLConnection connection) throws IOException
    {
        try
        {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            }}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        }
        catch (final Exception e)
        {
            throw new IOException("cannot turn off certificate checks", e);
        }
    }
}
