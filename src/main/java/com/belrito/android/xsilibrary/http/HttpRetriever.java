package com.belrito.android.xsilibrary.http;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Http interface to BroadWorks Application Server (AS). Maintains an
 * internal pool of rest Managers so that subsequent HTTP requests can reuse
 * existing connections.
 */
public class HttpRetriever
{
    private static final String TAG = HttpRetriever.class.getSimpleName();
    private static final int HTTP_SOCKET_TIMEOUT_SECONDS = 20;
    private static final String DEFAULT_HTML_ENCODING = "ISO-8859-1";
    private static final String UTF8_HTML_ENCODING = "UTF-8";

    private final String userAgent;
    private XsiListener listener;
    private final boolean allowAllHttpsCertificates;

    private final Map<String, Manager> restPool = new HashMap<String, Manager>();

    /**
     * Constructor
     *
     * @param userAgent          User agent string to use in HTTP requests
     * @param allowAllHttpsCerts if true, allow all certs to be successful
     * @param listener           callback for unauthorized errors
     */
    public HttpRetriever(final String userAgent, final boolean allowAllHttpsCerts, final XsiListener listener)
    {
        this.userAgent = userAgent;
        this.allowAllHttpsCertificates = allowAllHttpsCerts;
        this.listener = listener;
    }

    /**
     * Removes all callback
     */
    public void removeListener()
    {
        this.listener = null;
    }

    /**
     * Release all resources
     */
    public synchronized void release()
    {
        final Collection<Manager> restMgrs =  restPool.values();
        for (final Manager mgr : restMgrs)
        {
            mgr.release();
        }

        restPool.clear();
    }

    /**
     * Notification that network is now available
     */
    public synchronized void networkAvailable()
    {
        final Collection<Manager> restMgrs =  restPool.values();
        for (final Manager mgr : restMgrs)
        {
            mgr.networkAvailable();
        }
    }

    /**
     * Notification that network is now unavailable
     */
    public synchronized void networkUnavailable()
    {
        final Collection<Manager> restMgrs =  restPool.values();
        for (final Manager mgr : restMgrs)
        {
            mgr.networkUnavailable();
        }
    }

    /**
     * Issues an HTTPS GET against the XSP at the specified URL with the
     * specified credentials adding the specified protocol version to the HTTP
     * header. The result is returned as a Reader.
     *
     * @param url        URL to execute HTTP GET on
     * @param username   The username to use for basic HTTP auth. If null, do no
     *                   authentication.
     * @param password   The password to use for basic HTTP auth. This is ignored
     *                   if username is null.
     * @param isToken    if true, use the password as an auth bearer token
     * @param xspVersion the XSP version to use in the HTTP request header
     * @return the BW XML data as a Reader
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public Reader get(final String url, final String username, final String password, final boolean isToken, final String xspVersion) throws HttpXsiException, XsiRequestException
    {
      Log.d(TAG, url);
      Manager mgr = getRestManager(url, username, password, isToken, userAgent);

      final String bwxml = sendRequest(mgr, 1, url, null, xspVersion, null);

      Reader reader = null;
      if (bwxml != null)
      {
        reader = new StringReader(bwxml);
      }

      return reader;
    }

    /**
     * Issues an HTTP GET for the contact's avatar at the specified URL.
     *
     * @param url      specified url for the avatar
     * @param callback receives the result of the request
     * @return true if the request was sent
     * @throws HttpXsiException if error occurred
     * @throws XsiRequestException if error occurred
     */
    public boolean downloadImage(final String url, final IResultCallback callback) throws HttpXsiException, XsiRequestException
    {
      Log.d(TAG, url);
      Manager mgr = getRestManager(url, null, null, false, userAgent);

      return getAvatarRequest(mgr, url, callback);
    }


    /**
     * Issues an HTTPS GET against the XSP at the specified URL to retrieve the XML.
     *
     * @param xspURL     XSP URL to execute HTTP GET on
     * @return the BW XML data as a Reader
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public Reader getSsoIdpList(final String xspURL)
        throws HttpXsiException, XsiRequestException
    {
      Log.d(TAG, xspURL);
      Manager mgr = getRestManager(xspURL, null, null,
                                   false,
                                   userAgent);
      final String xspVersion = "1.0";
      final String bwxml = sendRequest(mgr, 1, xspURL, null, xspVersion, null);

      Reader reader = null;
      if (bwxml != null)
      {
        reader = new StringReader(bwxml);
      }

      return reader;
    }


    /**
     * Issues an HTTPS GET against the XSP at the specified URL to retrieve the long-lived token.
     *
     * @param xspURL XSP URL to execute HTTP GET on.
     * @param username The username to use for basic HTTP auth. If null, do no
     *                   authentication.
     * @param password The password to use for basic HTTP auth. This is ignored
     *                   if username is null.
     * @return the BW XML data as a Reader
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public Reader getLongLiveToken(final String xspURL, final String username, final String password)
        throws HttpXsiException, XsiRequestException
    {
      Log.d(TAG, xspURL);
      Manager mgr = getRestManager(xspURL, username, password,
                                    false,
                                    userAgent);
      final String xspVersion = "1.0";
      final String bwxml = sendRequest(mgr, 1, xspURL, null, xspVersion, null);

      Reader reader = null;
      if (bwxml != null)
      {
        reader = new StringReader(bwxml);
      }

      return reader;
    }


    /**
     * Gets the authentication capabilities of the server at the specified URL
     *
     * @param url the specified url for the discovery service
     * @return AuthenticateInfo info from WWW_AUTHENTICATE header
     * @throws HttpXsiException
     */
    public AuthenticateInfo getAuthenticateInfo(final String url) throws HttpXsiException, XsiRequestException
    {
      Log.d(TAG, url);
      Manager mgr = getRestManager(url, null, null, false, userAgent);

      return getAuthenticateInfo(mgr, url);
    }

    /**
     * Issues an HTTPS GET to the XSP at the specified URL to retrieve the XML.
     *
     * @param url      URL to execute HTTP GET on.
     * @param username The username to use for basic HTTP auth. If null, do no
     *                 authentication.
     * @param password The password to use for basic HTTP auth. This is ignored
     *                 if username is null.
     * @return the BW XML data as a String
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public String getConfigAsString(final String url,final String username, final String password)
        throws HttpXsiException, XsiRequestException
    {
        String result = null;

        Log.d(TAG, url);

        // create a Manager for only this request then toss it.
        Manager mgr = createManager(url, username, password, userAgent,
                                        allowAllHttpsCertificates,
                                        1);
        if (mgr != null)
        {
          try
          {
            result = sendRequest(mgr, 1,
                                             url, null, null, null);
          }
          catch (final HttpXsiException e)
          {
            throw e;
          }
          catch (final XsiRequestException e)
          {
            throw e;
          }
          finally
          {
            mgr.release();
          }
        }

        return result;
    }

    /**
     * Issues an HTTP GET to the XSP at the specified URL to retrieve the XML.
     *
     * @param url          URL to execute HTTP GET on.
     * @param deviceToken  The token to use for JWT Auth. If null, do no
     *                      authentication.
     * @return the BW XML data as a String
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public String getConfigAsString(final String url, final String deviceToken)
        throws HttpXsiException, XsiRequestException
    {
        String result = null;

        Log.d(TAG, url);

        Manager mgr = createManager(url, null, deviceToken, userAgent,
                                        allowAllHttpsCertificates,
                                        3);
        if (mgr != null)
        {
          try
          {
            result = sendRequest(mgr, 1,
                                             url, null, null, null);
          }
          catch (final HttpXsiException e)
          {
            throw e;
          }
          catch (final XsiRequestException e)
          {
            throw e;
          }
          finally
          {
            mgr.release();
          }
        }

        return result;
    }

    /**
     * Issues an HTTPS DELETE against the XSP at the specified URL with the
     * specified credentials adding the specified protocol version to the HTTP
     * header.
     *
     * @param url        URL to execute HTTP DELETE on
     * @param username   The username to use for basic HTTP auth. If null, do no
     *                   authentication.
     * @param password   The password to use for basic HTTP auth. This is ignored
     *                   if username is null.
     * @param isToken    if true, use the password as an auth bearer token
     * @param xspVersion the XSP version to use in the HTTP request header
     * @return true if the request succeeded, false on an unexpected error
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public boolean delete(final String url, final String username, final String password, final boolean isToken,
                                final String xspVersion) throws HttpXsiException, XsiRequestException
    {
      Log.d(TAG, url);

      boolean success = false;

      try
      {
        final Manager mgr = getRestManager(url, username,
                                          password,
                                          isToken,
                                          userAgent);
        sendRequest(mgr, 5, url, null, xspVersion, null);

        // will return here if sendRequest does not throw exception
        success = true;

        //TODO if successful delete, should the the mgr be removed from the pool
        // and released?
      }
      catch (final HttpXsiException e)
      {
        throw e;
      }
      catch (final XsiRequestException e)
      {
        throw e;
      }
      catch (final Exception e)
      {
        Log.e(Log.getTagClient(getClass()), "", e);
      }

      return success;
    }
    /**
     * Issues an HTTPS PUT against the AS at the specified URL with the
     * specified credentials adding the specified protocol version to the HTTP
     * header. The result is returned as a Reader.
     *
     * @param url          URL to execute HTTP PUT on
     * @param username     The username to use for basic HTTP auth. If null, do no
     *                     authentication.
     * @param password     The password to use for basic HTTP auth. This is ignored
     *                     if username is null.
     * @param isToken      if true, use the password as an auth bearer token
     * @param postData     The data to use in the HTTP PUT.
     * @param xspVersion   the xsp version to use in the HTTP request header
     * @return The data retrieved from the HTTP PUT request as a Reader
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public Reader put(final String url, final String username, final String password, final boolean isToken,
                      final String postData, final String xspVersion) throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        final Manager mgr = getRestManager(url, username,
                                           password,
                                           isToken,
                                           userAgent);

        final String bwxml = sendRequest(mgr, 4, url,
                                          postData, xspVersion, null);

        Reader reader = null;
        if (bwxml != null)
        {
          reader = new StringReader(bwxml);
        }

        return reader;
    }

    /**
     * Issues an HTTPS POST against the AS at the specified URL with the
     * specified credentials adding the specified protocol version to the HTTP
     * header. The result is returned as a Reader.
     *
     * @param url          URL to execute HTTP POST on
     * @param username     The username to use for basic HTTP auth. If null, do no
     *                     authentication.
     * @param password     The password to use for basic HTTP auth. This is ignored
     *                     if username is null.
     * @param isToken      if true, use the password as an auth bearer token
     * @param postData     The data to use in the HTTP POST.
     * @param xspVersion   the xsp version to use in the HTTP request header
     * @return The data retrieved from the HTTP POST request as a Reader
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public Reader post(final String url, final String username, final String password, boolean isToken,
                       final String postData, final String xspVersion) throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);

        final Manager mgr = getRestManager(url, username, password, isToken, userAgent);
        final String bwxml = sendRequest(mgr, 3, url, postData, xspVersion, null);

        Reader reader = null;
        if (bwxml != null)
        {
          reader = new StringReader(bwxml);
        }

        return reader;
    }

    /**
     * Issues an HTTP POST against the AS at the specified URL with the
     * specified credentials adding the specified protocol version to the HTTP
     * header. The result is returned as a string containing the location of the
     * newly created instance.
     *
     * @param url          URL to execute HTTP POST on
     * @param username     The username to use for basic HTTP auth. If null, do no
     *                     authentication.
     * @param password     The password to use for basic HTTP auth. This is ignored
     *                     if username is null.
     * @param isToken      if true, use the password as an auth bearer token
     * @param postData     The data to use in the HTTP POST.
     * @param xspVersion   the xsp version to use in the HTTP request header
     * @return The location header of the response
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    public String postUVSRoom(final String url, final String username, final String password, final boolean isToken,
                       final String postData, final String xspVersion) throws HttpXsiException, XsiRequestException
    {
        Log.d(TAG, url);
        // POST the XML document and read back the location header
        final Map<String,String> httpHeaders = new HashMap<String,String>();

        final Manager mgr = getRestManager(url, username, password, isToken, userAgent);
        sendRequest(mgr, 3, url, postData, xspVersion, httpHeaders);

        return httpHeaders.get("location");
    }

    /**
     * A easy way to ensure that url is a valid URL
     *
     * @param url   the url to check
     * @return      true if valid
     */
    public static boolean isValidURL(final String url)
    {
        boolean result = false;

        try
        {
            new URL(url);
            result = true;
        }
        catch (final MalformedURLException ignore)
        {
        }

        return result;
    }

    /**
     * Create a key storing Managers in the restPool based on domain and
     * credentials
     *
     * @param loc        the full url
     * @param username   username to use for auth (may be null)
     * @param password   password to use for auth (may be null)
     * @param userAgent  userAgent to use for requests
     * @return the key to store the manager in pool
     */
    private static String calcRequestKey(final String loc, final String username, final String password, final String userAgent)
    {
        String key = null;

        try
        {
            final URL url = new URL(loc);
            String domain = url.getHost();
            final int port = url.getPort();
            final String protocol = url.getProtocol();

            if (port != -1)
            {
                domain += ":" + port;
            }

            key = protocol + "://" + username + ":" + password + ":" + userAgent + "@" + domain;
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Failed to calculate key", e);
        }

        return key;
    }

    /**
     * From a url get the file part of the url
     *
     * @param loc  the URL to get the file part of the URL
     * @return the file part of the URL
     */
    private static String getUrlFile(final String loc)
    {
      String file = null;

      try
      {
        final URL url = new URL(loc);
        file = url.getFile();
      }
      catch (final Exception e)
      {
        Log.e(TAG, "Failed to get path and query from url", e);
      }

      return file;
    }

    /**
     * Create and initialize the Manager Settings and the Manager
     *
     * @param loc                  the full url
     * @param username             username to use for auth (may be null)
     * @param password             password to use for auth (may be null)
     * @param userAgent            userAgent to use for requests
     * @param ignoreSslErrors      boolean representing whether HTTPS failed
     *                             certs are ignored or not.
     * @param authentication       the authentication type
     * @return the initialized Manager
     */
    private static Manager createManager(final String loc, final String username, final String password, final String userAgent,
                                              final boolean ignoreSslErrors, final int authentication)
    {
        Manager mgr = null;

        try
        {
            final Settings settings = new Settings();
            final URL url = new URL(loc);
            String domain = url.getHost();
            final int port = url.getPort();
            final String protocol = url.getProtocol();

            if (port != -1)
            {
              domain += ":" + port;
            }

            settings.setDomain(domain);
            settings.setUserName(username);
            settings.setPassword(password);
            settings.setUserAgent(userAgent);
            settings.setSslEnabled(protocol.equals("https"));
            settings.setServiceDiscoveryType(0);
            settings.setResponseType(4);
            settings.setIgnoreSslErrors(ignoreSslErrors);
            settings.setAuthentication(authentication);
            settings.setRequestTimeout(HTTP_SOCKET_TIMEOUT_SECONDS * 1000); // converting seconds to milliseconds
            settings.setReuseConnection(true);

            mgr = new Manager(settings);
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Error instantiating REST  Manager", e);
        }

        return mgr;
    }

    /**
     * Returns a {@link com.belrito.rest.Manager} based on desired domain and
     * credentials.
     *
     * @param loc      the full url
     * @param username username to use for auth
     * @param password password to use for auth
     * @param isToken  if true, use the password as an auth bearer token
     * @param userAgent userAgent to use for request
     * @return the Manager to use for requests
     */
    private synchronized Manager getRestManager(final String loc, final String username, final String password, final boolean isToken, final String userAgent)
    {
        Manager mgr = null;

        // check if mgr already in the map
        final String calcKey = calcRequestKey(loc, username, password, userAgent);
        if (calcKey != null)
        {
            mgr = restPool.get(calcKey); //TODO track when app no longer needs mgr and remove?
            if (mgr == null)
            {
                // Use bearer authentication when the password is a token
                int authentication = 0;
                if(isToken)
                {
                    authentication = 2;
                }
                mgr = createManager(loc, username, password, userAgent,
                                        allowAllHttpsCertificates,
                                        authentication);
                if (mgr != null)
                {
                    restPool.put(calcKey, mgr);
                }
            }
        }

        return mgr;
    }

    // private helper class to pass results 
    private static class RequestResult
    {
      String    m_response = null;
      Exception m_exception = null;
    }


    /**
     * Issues an HTTP request to the XSP via REST Manager
     *
     * @param mgr              instance of rest manager
     * @param httpRequestType  indicates get, post, put, delete, options
     * @param loc              the url for the request
     * @param postData         contains data for post and put requests
     * @param bwProtocolVersion  indicates the X-BroadWorks-Protocol-Version in the http header if needed
     * @param httpHeaders      if not null, receives the response headers
     * @return xml response back from the request or null
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    private String sendRequest(final Manager mgr,
                                final int             httpRequestType,
                                final String          loc,
                                final String          postData,
                                final String          bwProtocolVersion,
                                final Map<String,String> httpHeaders)
                          throws HttpXsiException, XsiRequestException
    {
      String result = null;
      String uri = getUrlFile(loc);

      if ((uri == null) || (mgr == null))
      {
        throw new HttpXsiException(400, "Bad request");
      }
      else
      {
        String requestXml = postData;
        String contentType = null;
        // Bundle the HTTP results with Exception in an object
        final RequestResult response = new RequestResult();

        HashMap<String, String> headers = null;
        final Semaphore lock = new Semaphore(1);

        if (bwProtocolVersion != null)
        {
          headers = new HashMap<>();
          // Add the protocol header
          headers.put("X-BroadWorks-Protocol-Version", bwProtocolVersion);
        }

        try
        {
          if ((httpRequestType == 3) || (httpRequestType == 4))
          {
            // Send request bodies as UTF-8 XML
            contentType = "application/xml; charset=UTF-8";
          }

          // acquire the lock while calling async method
          lock.acquire();

          if (!mgr.sendRequest(uri, headers, requestXml, contentType, httpRequestType,
                                new IResultCallback()
                                {
            @Override
            public void onRequestFinished(final int status,
                                          final Variant var,
                                          final int httpCode,
                                          final  Map<String, String> headers)
            {
              final Charset encoding = getEncoding(headers);

              if (status != 0)
              {
                response.m_exception = handleErrorCode(status, var, encoding);
              }
              else
              {
                // request is successful, and we have data from server
                try
                {
                  // a success without a body (as XSI answers PUT) is an empty answer, not a missing one
                  String serverResponse = "";
                  final byte[] rawData = (var.getType() == 0 ? null : var.getRawData());
                  if (rawData != null)
                  {
                    serverResponse = new String(rawData, encoding);
                  }

                  response.m_response = serverResponse;

                  if (httpHeaders != null)
                  {
                    httpHeaders.putAll(headers);
                  }
                }
                catch (final Exception ignore)
                {
                  // not expecting exception since it is from server
                }
              }

              lock.release();
            }

            private Exception handleErrorCode(int status, Variant var, Charset encoding)
            {
              Exception except = null;
              String varStringData = null;

              Log.e(TAG, status + " " + var);

              // at least try to create a string from raw data
              if (var != null)
              {
                try
                {
                  varStringData = new String(var.getRawData(), encoding);
                }
                catch (final Exception ignore)
                {
                }
              }

              if (status == 3)
              {
                reportUnauthorized();

                except = new UnauthorizedXsiException();
              }
              else
              {
                if (varStringData != null)
                {
                  final Reader reader = new StringReader(varStringData);
                  try
                  {
                    // this will throw an XsiRequestException if there is an xsi error in the payload
                    final XsiParser parser = new XsiParser();
                    parser.checkXsiResponse(reader);
                    // an error status without an xsi error is still a failure
                    except = new HttpXsiException(status, varStringData);
                  }
                  catch (final XsiRequestException e1)
                  {
                    // so that can be reported to caller
                    except = e1;
                  }
                  catch (final Exception ignore)
                  {
                    // the string is probably not and XML payload
                    // so parsing failed and we build the exception manually
                    except = new HttpXsiException(status, varStringData);
                  }
                }
                else
                {
                  // no data from server, indicate to exception to write error code to log
                  except = new HttpXsiException(status, "Network error");
                }
              }

              return except;
            }
          }))
          {
            // if the request was not sent, cancel the lock acqusition
            if (lock.availablePermits() == 0)
            {
              lock.release();
            }
          }

          // acquire it the second time to wait for the response
          lock.acquire();

          if (response.m_exception != null)
          {
            if (response.m_exception instanceof HttpXsiException)
            {
              throw (HttpXsiException) response.m_exception;
            }
            else if (response.m_exception instanceof XsiRequestException)
            {
              throw (XsiRequestException) response.m_exception;
            }

            // ran into a report issue of unknown error
            Log.e(TAG, "request failed", response.m_exception);
            throw new HttpXsiException(-1, response.m_exception.getMessage());
          }

          result =  response.m_response;
        } catch (final InterruptedException ignore) {
        }

      }

      return result;
    }

    /**
     * Method to make an authentication request to get WWW_AUTHENTICATE header
     *
     * @param mgr The instance of rest manager
     * @param loc The url for the request
     * @throws HttpXsiException
     */
    private AuthenticateInfo getAuthenticateInfo(final Manager mgr, final String loc) throws HttpXsiException, XsiRequestException
    {
      final String uri = getUrlFile(loc);

      if ((uri == null) || (mgr == null))
      {
        throw new HttpXsiException(400, "Bad request");
      }
      else
      {
        final String requestXml = null;
        final String contentType = null;
        final AuthenticateInfo authInfo = new AuthenticateInfo();

        final HashMap<String, String> headers = new HashMap<>();
        final Semaphore lock = new Semaphore(1);

        try
        {
          // acquire the lock while calling async method
          lock.acquire();

          if (!mgr.sendRequest(uri, headers, requestXml, contentType, 1,
              new IResultCallback()
              {
                @Override
                public void onRequestFinished(final int status,
                                              final Variant var,
                                              final int httpCode,
                                              final  Map<String, String> headers)
                {
                  String authenticationString = headers.get("www-authenticate");

                  if (authenticationString != null)
                  {
                    authenticationString = authenticationString.toLowerCase();
                    // check whether this XSP server supports native Bearer + Retrieving the Long Lived Token
                    authInfo.setHasBearer(authenticationString.contains("bearer"));
                    // check whether this XSP server supports the BroadWorksSSO
                    authInfo.setHasBroadWorksSSO(authenticationString.contains("broadworkssso"));
                  }

                  lock.release();
                }
              }))
          {
            // if the request was not sent, cancel the lock acqusition
            if (lock.availablePermits() == 0)
            {
              lock.release();
            }
          }

          // acquire it the second time to wait for the response
          lock.acquire();
        } catch (final InterruptedException ignore) {
        }

        return authInfo;
      }
    }

    /**
     * Issues an HTTP request to the XSP via REST Manager for the User's Avatar
     *
     * @param mgr              instance of rest manager
     * @param loc              the url for the request
     * @param callback         receives the result of the request
     * @throws HttpXsiException
     * @throws XsiRequestException
     * @return true if the request was sent
     */
    private boolean getAvatarRequest(final Manager mgr, final String loc,
                                        final IResultCallback callback)
            throws HttpXsiException, XsiRequestException
    {
        final String uri = getUrlFile(loc);

        if ((uri == null) || (mgr == null))
        {
          throw new HttpXsiException(
              400, "Bad request");
        }
        else
        {
          final String requestXml = null;
          final String contentType = null;

          // Send this request always as an HTTP GET
          return mgr.sendRequest(uri, null, requestXml, contentType, 1, callback);
        }
    }

    private synchronized void reportUnauthorized()
    {
        if (listener != null)
        {
            listener.onAuthenticationFailed();
        }
    }

    /**
     * Determines the character set encoding of the http response
     *
     * @param headers the http headers of the response
     * @return the character set encoding
     */
    private static Charset getEncoding(final Map<String, String> headers)
    {
        String contentType = headers != null ? headers.get("content-type") : null;
        String charsetEncoding = null;
        if (contentType != null)
        {
            int pos = contentType.indexOf(";");
            final String baseType = (pos == -1 ? contentType : contentType.substring(0, pos));
            final String remainder = contentType.substring(baseType.length());

            // Try to find the charset
            pos = remainder.indexOf("charset=");
            if (pos != -1)
            {
                int endPos = remainder.indexOf(";", pos);
                if (endPos == -1)
                {
                    endPos = remainder.length();
                }

                charsetEncoding = remainder.substring(pos + "charset=".length(), endPos);
            }

            // if no charset is given, JSON and XML default to UTF-8
            if (charsetEncoding == null)
            {
                pos = baseType.indexOf("/");
                if (pos != -1)
                {
                    final String subType = baseType.substring(pos + 1);
                    if (subType.compareToIgnoreCase("json") == 0
                        || subType.compareToIgnoreCase("xml") == 0)
                    {
                        charsetEncoding = UTF8_HTML_ENCODING;
                    }
                }
            }
        }

        // no encoding has been specified, set to the default
        if (charsetEncoding == null)
        {
            charsetEncoding = DEFAULT_HTML_ENCODING;
        }

        Charset charset = null;

        try
        {
            charset = Charset.forName(charsetEncoding);
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Invalid charset specified", e);

            charset = Charset.forName(DEFAULT_HTML_ENCODING);
        }

        return charset;
    }

}
