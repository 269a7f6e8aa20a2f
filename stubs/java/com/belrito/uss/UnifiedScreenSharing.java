/*
 * Stand-in for the Unified Screen Sharing SDK (com.belrito.uss): the outside, native renderer that
 * receives a meeting's shared screen from its media server and draws it into a TextureView. It
 * can't be had here. This stand-in has no media server: connecting to a room makes the room's
 * sharing active and draws a blank screen of FRAME_WIDTH x FRAME_HEIGHT into the view where it
 * has a surface; disconnecting makes it inactive. Only the members the app uses.
 */
package com.belrito.uss;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.TextureView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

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

    /** The error reported when a media URI names no server. */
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
     * STATE_CONNECTING, then STATE_ACTIVE and the screen's ratio, or STATE_FAILED with
     * ERROR_BAD_URI when mediaUri names no server.
     */
    public void connect(final String mediaUri, final TextureView view, final String roomId,
                        final IUssCallbacksListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                log("connecting to room " + roomId + " at " + mediaUri + ", protocol " + protocolVersion, "info");
                listener.onStateChanged(STATE_CONNECTING, 0, roomId);
                if (TextUtils.isEmpty(Uri.parse(mediaUri).getHost())) {
                    log("no server in " + mediaUri, "error");
                    listener.onStateChanged(STATE_FAILED, ERROR_BAD_URI, roomId);
                    return;
                }
                synchronized (rooms) {
                    rooms.put(roomId, listener);
                }
                listener.onStateChanged(STATE_ACTIVE, 0, roomId);
                drawBlankScreen(view);
                listener.onRatioUpdated((double) FRAME_WIDTH / FRAME_HEIGHT, roomId);
            }
        });
    }

    /**
     * Leaves the shared screen of roomId; its listener hears STATE_IDLE.
     */
    public void disconnect(final String roomId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final IUssCallbacksListener listener;
                synchronized (rooms) {
                    listener = rooms.remove(roomId);
                }
                if (listener == null) {
                    log("not connected to room " + roomId, "warning");
                } else {
                    log("disconnected from room " + roomId, "info");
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

    private void log(String message, String severity) {
        final IUssLoggingCallbackListener listener = logListener;
        if (loggingEnabled && listener != null) {
            listener.onLog(message, severity);
        }
    }
}
