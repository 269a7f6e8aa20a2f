/*
 * Stand-in for the Unified Screen Sharing SDK (com.belrito.uss): the outside, native renderer that
 * receives a meeting's shared screen from its media server and draws it into a TextureView. It
 * can't be had here. This stand-in connects to the media URI over a WebSocket (the stand-in meeting
 * server answers there), and each text message from the server names the participant who shares,
 * or is empty while no one does: while someone shares, the room is active and the stand-in draws a
 * blank screen of FRAME_WIDTH x FRAME_HEIGHT into the view where it has a surface; otherwise the
 * room is idle. Disconnecting closes the connection. Only the members the app uses.
 */
package com.belrito.uss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.TextureView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Connects to the shared screens of meeting rooms. Listeners hear from a worker thread, in the
 * order of the calls.
 */
public class UnifiedScreenSharing {

    /** Connection states reported through IUssCallbacksListener.onStateChanged. */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_ACTIVE = 6;
    public static final int STATE_FAILED = 9;

    /** The error reported when no server takes the connection at a media URI. */
    public static final int ERROR_BAD_URI = 1;

    /** The size of the stand-in's blank shared screen. */
    public static final int FRAME_WIDTH = 1280;
    public static final int FRAME_HEIGHT = 720;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "screen-sharing");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Map<String, IUssCallbacksListener> rooms = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private IUssLoggingCallbackListener logListener;
    private boolean loggingEnabled;
    private int protocolVersion;

    /**
     * The SDK loads its native parts here; the stand-in has none.
     */
    public static void initializeStaticDependencies() {
    }

    public void registerUssLogingCallback(IUssLoggingCallbackListener listener) {
        logListener = listener;
    }

    public void enableLoggingCalback(boolean enabled) {
        loggingEnabled = enabled;
    }

    public void useProtocolVersion(int version) {
        protocolVersion = version;
    }

    /**
     * Connects to the shared screen of roomId at mediaUri and shows it in view. The listener hears
     * STATE_CONNECTING, or STATE_FAILED with ERROR_BAD_URI when no server takes the connection;
     * then, as the server tells, STATE_ACTIVE, the screen's ratio and the sharer while someone
     * shares, and STATE_IDLE while no one does. The room's connection made before is dropped.
     */
    public void connect(final String mediaUri, final TextureView view, final String roomId,
                        final IUssCallbacksListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                log("connecting to room " + roomId + " at " + mediaUri + ", protocol " + protocolVersion, "info");
                listener.onStateChanged(STATE_CONNECTING, 0, roomId);
                final WebSocket socket;
                try {
                    socket = HttpClient.newBuilder().sslContext(anyCertificate()).build().newWebSocketBuilder()
                            .buildAsync(URI.create(mediaUri), new WebSocket.Listener() {
                                @Override
                                public CompletionStage<?> onText(WebSocket from, CharSequence sharer, boolean last) {
                                    from.request(1);
                                    show(from, sharer.toString(), view, roomId, listener);
                                    return null;
                                }
                            }).join();
                } catch (Exception e) {
                    log("no server at " + mediaUri + ": " + e, "error");
                    listener.onStateChanged(STATE_FAILED, ERROR_BAD_URI, roomId);
                    return;
                }
                final WebSocket before;
                synchronized (rooms) {
                    rooms.put(roomId, listener);
                    before = sockets.put(roomId, socket);
                }
                if (before != null) {
                    before.abort();
                }
            }
        });
    }

    /** Reports who shares, as the server told on the room's connection, after the calls made before. */
    private void show(final WebSocket from, final String sharer, final TextureView view, final String roomId,
                      final IUssCallbacksListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (rooms) {
                    if (sockets.get(roomId) != from) {
                        return;
                    }
                }
                if (sharer.isEmpty()) {
                    listener.onStateChanged(STATE_IDLE, 0, roomId);
                    return;
                }
                listener.onStateChanged(STATE_ACTIVE, 0, roomId);
                drawBlankScreen(view);
                listener.onRatioUpdated((double) FRAME_WIDTH / FRAME_HEIGHT, roomId);
                listener.onSharerInfoUpdate(0, roomId, sharer);
            }
        });
    }

    /**
     * Leaves the shared screen of roomId and closes its connection; its listener hears STATE_IDLE.
     */
    public void disconnect(final String roomId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final IUssCallbacksListener listener;
                final WebSocket socket;
                synchronized (rooms) {
                    listener = rooms.remove(roomId);
                    socket = sockets.remove(roomId);
                }
                if (listener == null) {
                    log("not connected to room " + roomId, "warning");
                } else {
                    log("disconnected from room " + roomId, "info");
                    socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
                    listener.onStateChanged(STATE_IDLE, 0, roomId);
                }
            }
        });
    }

    /** Draws where the view has a surface already; otherwise the view stays as it is. */
    private void drawBlankScreen(TextureView view) {
        final Canvas canvas = view.isAvailable() ? view.lockCanvas() : null;
        if (canvas != null) {
            canvas.drawColor(Color.WHITE);
            view.unlockCanvasAndPost(canvas);
        }
    }

    /** TLS that takes the server's certificate as it comes (the stand-in server's is made at its start). */
    private static SSLContext anyCertificate() throws Exception {
        final SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    private void log(String message, String severity) {
        final IUssLoggingCallbackListener listener = logListener;
        if (loggingEnabled && listener != null) {
            listener.onLog(message, severity);
        }
    }
}
