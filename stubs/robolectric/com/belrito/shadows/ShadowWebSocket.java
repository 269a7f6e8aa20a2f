// Stands in for WebSocket's native layer (the UCLoggerCore, UCUtilsCore, websockets and UCWebSocketsCore
// libraries): a Robolectric shadow of every native method of com.belrito.websockets.WebSocket that does the
// socket work with the JDK's java.net.http WebSocket client and makes the upcalls on the Java object.
package com.belrito.shadows;

import com.belrito.websockets.WebSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Maps the socket's native calls onto a java.net.http WebSocket and passes its Listener events
 * back as reflective upcalls on the real object, which reach it only while callbacks are attached
 * and release() has not run. Every state change goes through setState, which upcalls
 * onStateChanged only when the value differs. A close() during connecting sets ClosingState, and
 * the Listener's onOpen then aborts the socket and finishes. Both fail and onClose end in finish,
 * whose disconnected flag lets onDisconnected run only once and keeps a later error from replacing
 * the close code. Sends are chained so that a failed send is ignored and later ones still go out.
 */
@Implements(value = WebSocket.class, isInAndroidSdk = false)
public class ShadowWebSocket {
  /** CA certificates given to addCertificate, trusted besides the JDK's own when SSL errors count. */
  private static final List<X509Certificate> CERTIFICATES = new CopyOnWriteArrayList<>();

  @RealObject private WebSocket real;
  private volatile java.net.http.WebSocket socket;
  private volatile int state = WebSocket.UnconnectedState;
  private volatile boolean attached;
  private volatile boolean released;
  private boolean disconnected;
  private volatile int closeCode;
  private volatile String closeReason;
  private volatile String protocol;
  /** The JDK takes one send at a time, so every send waits for the one before it. */
  private CompletableFuture<?> sends = CompletableFuture.completedFuture(null);

  @Implementation
  protected void initInstance() {}

  @Implementation
  protected void attachCallbacks() {
    attached = true;
  }

  @Implementation
  protected void detachCallbacks() {
    attached = false;
  }

  @Implementation
  protected static boolean addCertificate(byte[] bytes) {
    try {
      CERTIFICATES.add((X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(bytes)));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Implementation
  protected boolean internalOpen(String url, String[] protocols, String[] customHeaders, boolean ignoreSslErrors) {
    if (released || state != WebSocket.UnconnectedState) {
      return false;
    }
    try {
      java.net.http.WebSocket.Builder builder = HttpClient.newBuilder()
          .sslContext(sslContext(ignoreSslErrors)).build().newWebSocketBuilder();
      if (protocols != null && protocols.length > 0) {
        builder.subprotocols(protocols[0], Arrays.copyOfRange(protocols, 1, protocols.length));
      }
      for (int i = 0; customHeaders != null && i + 1 < customHeaders.length; i += 2) {
        builder.header(customHeaders[i], customHeaders[i + 1]);
      }
      URI uri = new URI(url);
      setState(WebSocket.ConnectingState);
      builder.buildAsync(uri, new Listener()).whenComplete((ws, error) -> {
        if (error != null) {
          fail(error);
        }
      });
      return true;
    } catch (Exception e) {
      setState(WebSocket.UnconnectedState);
      return false;
    }
  }

  @Implementation
  public boolean isValid() {
    return !released && (state == WebSocket.ConnectingState || state == WebSocket.ConnectedState);
  }

  /** Stops the upcalls at once and gives a close frame sent just before one second to go out. */
  @Implementation
  public void release() {
    if (released) {
      return;
    }
    released = true;
    java.net.http.WebSocket ws = socket;
    if (ws != null) {
      CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(ws::abort);
    }
  }

  @Implementation
  public void close(int code, String reason) {
    if (state == WebSocket.ConnectedState) {
      setState(WebSocket.ClosingState);
      send(ws -> ws.sendClose(code, reason == null ? "" : reason));
    } else if (state == WebSocket.ConnectingState) {
      setState(WebSocket.ClosingState);
    }
  }

  @Implementation
  public int getCloseCode() {
    return closeCode;
  }

  @Implementation
  public String getCloseReason() {
    return closeReason;
  }

  @Implementation
  public int getState() {
    return state;
  }

  @Implementation
  public String getNegotiatedProtocol() {
    return protocol;
  }

  @Implementation
  public boolean sendTextMessage(String message) {
    return send(ws -> ws.sendText(message, true));
  }

  @Implementation
  public boolean sendBinaryMessage(byte[] message) {
    ByteBuffer data = ByteBuffer.wrap(message.clone());
    return send(ws -> ws.sendBinary(data, true));
  }

  @Implementation
  public void ping(byte[] payload) {
    ByteBuffer data = ByteBuffer.wrap(payload.clone());
    send(ws -> ws.sendPing(data));
  }

  private synchronized boolean send(Function<java.net.http.WebSocket, CompletableFuture<?>> frame) {
    java.net.http.WebSocket ws = socket;
    if (ws == null || released || (state != WebSocket.ConnectedState && state != WebSocket.ClosingState)) {
      return false;
    }
    sends = sends.handle((done, error) -> null).thenCompose(done -> frame.apply(ws));
    return true;
  }

  private void setState(int newState) {
    if (state != newState) {
      state = newState;
      upcall("onStateChanged", ClassParameter.from(int.class, newState));
    }
  }

  /** A refused upgrade reports its HTTP status, a TLS failure 1015 and any other failure 1006. */
  private void fail(Throwable error) {
    int code = WebSocket.CloseCodeAbnormalDisconnection;
    for (Throwable t = error; t != null; t = t.getCause()) {
      if (t instanceof WebSocketHandshakeException) {
        code = ((WebSocketHandshakeException) t).getResponse().statusCode();
        break;
      } else if (t instanceof SSLException) {
        code = WebSocket.CloseCodeTlsHandshakeFailed;
        break;
      }
    }
    synchronized (this) {
      if (disconnected) {
        return;
      }
      closeCode = code;
    }
    upcall("onError", ClassParameter.from(int.class, code));
    finish();
  }

  /** The socket is no longer valid when onDisconnected runs, and it runs once. */
  private void finish() {
    synchronized (this) {
      if (disconnected) {
        return;
      }
      disconnected = true;
    }
    setState(WebSocket.UnconnectedState);
    upcall("onDisconnected");
  }

  private void upcall(String method, ClassParameter<?>... args) {
    if (attached && !released) {
      ReflectionHelpers.callInstanceMethod(real, method, args);
    }
  }

  private static byte[] bytes(ByteBuffer data) {
    byte[] result = new byte[data.remaining()];
    data.get(result);
    return result;
  }

  private static SSLContext sslContext(boolean ignoreSslErrors) throws Exception {
    TrustManager[] trust;
    if (ignoreSslErrors) {
      trust = new TrustManager[] {new TrustAll()};
    } else {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      int n = 0;
      for (X509Certificate ca : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
        store.setCertificateEntry("ca" + n++, ca);
      }
      for (X509Certificate ca : CERTIFICATES) {
        store.setCertificateEntry("ca" + n++, ca);
      }
      factory.init(store);
      trust = factory.getTrustManagers();
    }
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(null, trust, null);
    return context;
  }

  private class Listener implements java.net.http.WebSocket.Listener {
    private final StringBuilder text = new StringBuilder();
    private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

    @Override
    public void onOpen(java.net.http.WebSocket ws) {
      socket = ws;
      if (released || state == WebSocket.ClosingState) {
        ws.abort();
        finish();
        return;
      }
      protocol = ws.getSubprotocol();
      setState(WebSocket.ConnectedState);
      upcall("onConnected");
      ws.request(1);
    }

    @Override
    public CompletionStage<?> onText(java.net.http.WebSocket ws, CharSequence data, boolean last) {
      text.append(data);
      if (last) {
        String message = text.toString();
        text.setLength(0);
        upcall("onTextMessageReceived", ClassParameter.from(String.class, message));
      }
      ws.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onBinary(java.net.http.WebSocket ws, ByteBuffer data, boolean last) {
      binary.writeBytes(bytes(data));
      if (last) {
        byte[] message = binary.toByteArray();
        binary.reset();
        upcall("onBinaryMessageReceived", ClassParameter.from(byte[].class, message));
      }
      ws.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onPong(java.net.http.WebSocket ws, ByteBuffer message) {
      upcall("onPong", ClassParameter.from(byte[].class, bytes(message)));
      ws.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(java.net.http.WebSocket ws, int statusCode, String reason) {
      closeCode = statusCode;
      closeReason = reason;
      finish();
      return null;
    }

    @Override
    public void onError(java.net.http.WebSocket ws, Throwable error) {
      fail(error);
    }
  }

  /** With SSL errors ignored, any certificate is taken for any host name. */
  private static class TrustAll extends X509ExtendedTrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) {}

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
