package org.belrito.livemeeting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrito.meetingserver.MeetingServer;

import java.util.function.BooleanSupplier;

import org.belrito.livemeeting.common.activity.MainActivity;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user of the app as LiveMeetingLauncher hosts it, with the stand-in meeting server: opens the app,
 * joins meeting 123 of meetings.json by its link, reads the screen and taps what it shows.
 */
public class AppUser {
    public final MeetingServer server;
    private final LiveMeetingLauncher.Host host = new LiveMeetingLauncher.Host(screen -> {});

    /** Starts the server and opens the app on its launcher screen; stop() ends both. */
    public AppUser() throws Exception {
        server = LiveMeetingLauncher.startServer();
        host.grantPermissions();
        host.start(LiveMeetingLauncher.launcherIntent());
    }

    public void stop() throws Exception {
        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Opens the participant's link to meeting 123 and waits for the meeting screen. */
    public Activity join(String participant, String auth) throws Exception {
        host.start(LiveMeetingLauncher.view("bcmeet://127.0.0.1:" + server.getPort() + "/meet/123?auth=" + auth
                + "&participantID=" + participant));
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && shown("Weekly sync"), 20000));
        return host.top();
    }

    /** The screen on top. */
    public Activity top() {
        return host.top();
    }

    /** Runs the app until the condition holds; false when the time ran out. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
        return host.runUntil(condition, millis);
    }

    public boolean shown(String text) {
        return LiveMeetingLauncher.texts(host.top()).contains(text);
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the view with this text on the dialog shown, or else on the screen, once it is laid out. */
    public void tap(String text) throws Exception {
        View[] found = new View[1];
        host.runUntil(() -> (found[0] = onScreen(text)) != null, 5000);
        tap(found[0]);
    }

    private View onScreen(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : find(host.top().getWindow().getDecorView(), text);
    }

    /** Taps the view as a finger does: a list's item, or the clickable view it is in. */
    public static void tap(View view) {
        for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                assertTrue(((ListAdapter) list.getAdapter()).isEnabled(position));
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            } else if (child.isClickable()) {
                assertTrue(child.isEnabled());
                child.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap");
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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
}
