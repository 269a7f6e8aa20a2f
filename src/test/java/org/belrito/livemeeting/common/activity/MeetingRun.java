package org.belrito.livemeeting.common.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.meetingserver.MeetingServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.belrito.livemeeting.LiveMeetingLauncher;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app driven as a user drives it, against the stand-in meeting server (meetings.json, changed as a test needs). */
class MeetingRun implements AutoCloseable {
    final LiveMeetingLauncher.Host host = new LiveMeetingLauncher.Host(screen -> {});
    MeetingServer server;
    private JSONObject settings;

    MeetingRun() throws Exception {
        this(settings -> {});
    }

    MeetingRun(Change change) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/meetings.json")) {
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("port", 0);
        }
        change.apply(settings);
        restartServer(s -> {});
        host.start(LiveMeetingLauncher.launcherIntent());
    }

    /** A new server on the same port, its settings changed; the old one, if any, gone with its connections. */
    void restartServer(Change change) throws Exception {
        if (server != null) {
            settings.put("port", server.getPort());
            server.stop();
        }
        change.apply(settings);
        server = new MeetingServer(settings);
        server.startListening();
    }

    String link(String meeting, String participant, String auth) {
        return "bcmeet://127.0.0.1:" + server.getPort() + "/meet/" + meeting + "?auth=" + auth + "&participantID=" + participant;
    }

    /** Opens the link as a browser does, and runs the app until the condition holds. */
    void open(String link, BooleanSupplier until) throws Exception {
        host.start(LiveMeetingLauncher.view(link));
        await(until);
    }

    void await(BooleanSupplier until) throws Exception {
        boolean there = host.runUntil(until, 20000);
        assertTrue("the app did not get there; on screen: " + shown(), there);
    }

    Activity top() {
        return host.top();
    }

    boolean shows(Class<? extends Activity> screen, String text) {
        return screen.isInstance(top()) && shown().contains(text);
    }

    String shown() {
        return top() == null ? "nothing" : top().getClass().getSimpleName() + " " + LiveMeetingLauncher.texts(top());
    }

    /** The owner's link to meeting 123, opened until the meeting screen shows the meeting. */
    void joinAsOwner() throws Exception {
        host.grantPermissions();
        open(link("123", "p1", "owner-token"), () -> shows(MainActivity.class, "Weekly sync")
                && MeetingsManager.getInstance().getCurrentMeeting().isStarted());
    }

    /** Taps the view with the text on the dialog shown, or else on the screen. */
    void tap(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null || !dialog.isShowing() ? find(top().getWindow().getDecorView(), text)
                : find(dialog.getWindow().getDecorView(), text);
        assertTrue("no " + text + " to tap; on screen: " + shown(), view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The phone's network, on or off. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The app's meeting connections, its shared screen's (at /share/) aside. */
    long meetingConnections() {
        return server.getConnections().stream().filter(conn -> !conn.getResourceDescriptor().startsWith("/share/")).count();
    }

    /** The connection to the app cut without a close, as when the network drops. */
    void dropConnections() {
        for (org.java_websocket.WebSocket conn : server.getConnections()) {
            conn.closeConnection(1006, "network dropped");
        }
    }

    /** Lets the time of the app's sleeping threads of that kind pass at once (they sleep between checks). */
    static void wake(String threadClass) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith(threadClass)) {
                thread.interrupt();
            }
        }
    }

    interface Change {
        void apply(JSONObject settings) throws Exception;
    }

    @Override
    public void close() throws Exception {
        network(true);
        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
        MeetingsManager.getInstance().notifyMeetingHandled();
        host.runUntil(() -> false, 300);
        MeetingsManager.getInstance().getDisconnectReason();
        server.stop();
    }
}
