/*
 * Wraps a native WebSocket client behind a Java API. The static initializer loads four native
 * libraries and records success in IS_VALID, which the constructor checks before calling
 * initInstance. open, close, send and ping go straight to native methods; open first flattens its
 * header map into an alternating key/value array. Incoming events reach the private on* methods,
 * which copy the listener list under its lock and call each Callback outside it. The native side
 * is told to attach or detach event delivery only when the list goes from empty to non-empty or
 * back.
 */
package com.belrito.websockets;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

public class WebSocket {
  private static final String TAG = "WebSocket";

  /**
   * True only when all four loadLibrary calls below returned; a failure at any one skips the rest
   * and leaves it false.
   */
  private static final boolean IS_VALID;

  static {
    // Dynamic library load
    boolean tempLoaded = false;
    try {
      System.loadLibrary("UCLoggerCore");
      System.loadLibrary("UCUtilsCore");
      System.loadLibrary("websockets");
      System.loadLibrary("UCWebSocketsCore");
      tempLoaded = true;
    } catch (Exception | UnsatisfiedLinkError e) {
      // Catching UnsatisfiedLinkError as well keeps a missing library from failing class
      // initialization; the constructor reports the failure instead.
      Log.e(TAG, "Failed to load library", e);
    }
    IS_VALID = tempLoaded;
  }

  public static final int CloseCodeNormal = 1000;
  public static final int CloseCodeGoingAway = 1001;
  public static final int CloseCodeProtocolError = 1002;
  public static final int CloseCodeDatatypeNotSupported = 1003;
  public static final int CloseCodeReserved1004 = 1004;
  public static final int CloseCodeMissingStatusCode = 1005;
  public static final int CloseCodeAbnormalDisconnection = 1006;
  public static final int CloseCodeWrongDatatype = 1007;
  public static final int CloseCodePolicyViolated = 1008;
  public static final int CloseCodeTooMuchData = 1009;
  public static final int CloseCodeMissingExtension = 1010;
  public static final int CloseCodeBadOperation = 1011;
  public static final int CloseCodeTlsHandshakeFailed = 1015;

  public static final int UnconnectedState = 0;
  public static final int ConnectingState = 1;
  public static final int ConnectedState = 2;
  public static final int ClosingState = 3;

  /**
   * Registered listeners; the list is also the lock for every change to it and for the snapshots
   * the on* dispatchers take.
   */
  private final ArrayList<Callback> m_callbacks = new ArrayList<>();

  private long m_handle = 0;

  /**
   * Refuses to build an instance when loading failed, so no instance can reach the native methods
   * of an unloaded library.
   */
  public WebSocket() throws Exception {
    if (!IS_VALID) {
      throw new Exception("Failed to load library");
    }

    initInstance();
  }

  @Override
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

  public static void debugHelper() {

  }

  /**
   * Reads the device CA store ("AndroidCAStore", loaded with a null parameter) and passes each
   * certificate's encoded bytes to the native side one by one. A rejected certificate is only
   * logged and the loop continues. An exception from the key store or from getEncoded ends the
   * loop, so the certificates after it are not added.
   */
  public static void loadSSLCertificates() {
    Log.d(TAG, "Start certificate loading");

    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
      if (keyStore != null) {
        keyStore.load(null);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
          String alias = aliases.nextElement();
          Certificate cert = keyStore.getCertificate(alias);
          boolean result = addCertificate(cert.getEncoded());
          if (!result) {
            Log.d(TAG, "Failed to add certificate:" + cert);
          }
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Loading certificates exception", e);
    }

    Log.d(TAG, "Finished certificate loading");
  }

  /**
   * A duplicate (by equals) is ignored. Only the addition that takes the list from 0 to 1 entry
   * calls attachCallbacks, so the native layer is attached once however many listeners follow.
   */
  public void addCallback(Callback callback) {
    synchronized (m_callbacks) {
      if (!m_callbacks.contains(callback)) {
        m_callbacks.add(callback);
        if (m_callbacks.size() == 1) {
          attachCallbacks();
        }
      }
    }
  }

  /**
   * detachCallbacks runs only when this call actually removed an entry and left the list empty;
   * removing an unknown listener changes nothing.
   */
  public void removeCallback(Callback callback) {
    synchronized (m_callbacks) {
      if (m_callbacks.remove(callback) && m_callbacks.isEmpty()) {
        detachCallbacks();
      }
    }
  }

  /**
   * Flattens customHeaders in the map's iteration order, e.g. {Auth=x, Lang=en} becomes [Auth, x,
   * Lang, en], which is why the array is twice the entry count. A null or empty map yields null
   * rather than an empty array.
   */
  public boolean open(String url,
                      String[] protocols,
                      Map<String, String> customHeaders,
                      boolean ignoreSslErrors) {
    String[] headers = null;
    if (null != customHeaders && !customHeaders.isEmpty()) {
      headers = new String[customHeaders.size() * 2];
      int index = 0;
      for (Map.Entry<String, String> pair : customHeaders.entrySet()) {
        String key = pair.getKey();
        String value = pair.getValue();
        headers[index++] = key;
        headers[index++] = value;
      }
    }

    return internalOpen(url, protocols, headers, ignoreSslErrors);
  }

  public native boolean isValid();

  public native void release();

  private native void initInstance();

  private native void attachCallbacks();

  private native void detachCallbacks();

  private native static boolean addCertificate(byte[] bytes);

  private native boolean internalOpen(String url,
                                      String[] protocols,
                                      String[] customHeaders,
                                      boolean ignoreSslErrors);

  /**
   * Normal closure (1000) with no reason text.
   */
  public void close() {
    close(CloseCodeNormal, null);
  }

  public native void close(int code, String reason);

  public native int getCloseCode();

  public native String getCloseReason();

  public native int getState();

  public native String getNegotiatedProtocol();

  public native boolean sendTextMessage(String message);

  public native boolean sendBinaryMessage(byte[] message);

  public native void ping(final byte[] payload);

  /**
   * Callbacks run outside the lock on a copied array, so a listener may add or remove listeners
   * during the call without a ConcurrentModificationException; such changes affect only later
   * events. The other dispatchers below follow the same pattern.
   */
  private void onConnected() {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onConnected(this);
      }
    }
  }

  private void onDisconnected() {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onDisconnected(this);
      }
    }
  }

  private void onStateChanged(int newState) {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onStateChanged(this, newState);
      }
    }
  }

  private void onTextMessageReceived(String message) {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onTextMessageReceived(this, message);
      }
    }
  }

  private void onBinaryMessageReceived(byte[] message) {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onBinaryMessageReceived(this, message);
      }
    }
  }

  private void onError(int error) {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onError(this, error);
      }
    }
  }

  /**
   * Every listener gets the same payload array, so a change one listener makes is visible to the
   * next.
   */
  private void onPong(final byte[] payload) {
    Object[] array;
    synchronized (m_callbacks) {
      array = m_callbacks.isEmpty() ? null : m_callbacks.toArray();
    }

    if (null != array) {
      for (Object obj : array) {
        Callback callback = (Callback) obj;
        callback.onPong(this, payload);
      }
    }
  }

  /**
   * Each method is called by the matching on* dispatcher with this WebSocket as the first
   * argument.
   */
  public interface Callback {
    void onConnected(WebSocket webSocket);

    void onDisconnected(WebSocket webSocket);

    void onStateChanged(WebSocket webSocket, int newState);

    void onTextMessageReceived(WebSocket webSocket, String message);

    void onBinaryMessageReceived(WebSocket webSocket, byte[] message);

    void onError(WebSocket webSocket, int error);

    void onPong(WebSocket webSocket, final byte[] payload);
  }
}
