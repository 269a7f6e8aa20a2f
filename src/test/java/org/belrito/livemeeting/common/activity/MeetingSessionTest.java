/*
 * Tests that drive the running app through MeetingRun to see whether a joined meeting session is
 * kept, switched or ended: another meeting's link, a dropped network, server restarts and a minute
 * spent in the background. Each test holds its MeetingRun in try-with-resources, and its close
 * turns the network back on, leaves the meeting and stops the server, so no session carries into
 * the next test. Most tests repeat one order: cut something, await the reconnecting state, restore
 * it, then wake the app's ReconnectThread so its sleep between checks ends at once. Every await
 * polls for up to 20 s and fails with the on-screen texts.
 */
package org.belrito.livemeeting.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.SystemClock;

import java.time.Duration;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The meeting session kept or given up: another link, a dropped network, the app left in the background. */
@RunWith(RobolectricTestRunner.class)
public class MeetingSessionTest {

    @Test
    public void anotherLinkSwitchesToItsMeeting() throws Exception {
        // Meeting 789 is built from meeting 123 by parsing 123's JSON text, so it is a separate
        // object and the later puts leave 123 unchanged; it gets its own name and a single owner
        // participant, q1.
        try (MeetingRun run = new MeetingRun(settings -> settings.getJSONObject("meetings").put("789",
                new JSONObject(settings.getJSONObject("meetings").getJSONObject("123").toString())
                        .put("name", "Planning").put("participants", new JSONObject()
                                .put("q1", new JSONObject().put("auth", "q-token").put("name", "Alice").put("type", "owner")))))) {
            run.joinAsOwner();
            // While meeting 123 is running, the second link stops on UrlSchemeActivity with its
            // in-progress notice instead of switching at once; the Join tap makes the switch.
            run.open(run.link("789", "q1", "q-token"), () -> run.shows(UrlSchemeActivity.class, "Meeting in progress"));
            run.tap("Join");
            run.await(() -> run.shows(MainActivity.class, "Planning")
                    && MeetingsManager.getInstance().getCurrentMeeting().isStarted());
            // One meeting connection (shared-screen connections are not counted) shows the old
            // meeting's socket was closed rather than kept beside the new one.
            assertEquals(1, run.meetingConnections());
        }
    }

    @Test
    public void theMeetingReconnectsWhenTheNetworkIsBack() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            run.joinAsOwner();
            // The network goes off before the server cuts the sockets with code 1006 and no close
            // handshake, as in a real outage.
            MeetingRun.network(false);
            run.dropConnections();
            run.await(LandingJoinLeaveTest::reconnecting);
            MeetingRun.network(true);
            // Interrupting ReconnectThread makes it try again now that the network is back,
            // instead of after its sleep.
            MeetingRun.wake("ReconnectThread");
            // The missing "Initializing…" text means the meeting screen has finished rebuilding,
            // not just shown the title.
            run.await(() -> run.meetingConnections() == 1 && !LandingJoinLeaveTest.reconnecting()
                    && run.shows(MainActivity.class, "Weekly sync") && !run.shown().contains("Initializing…"));
        }
    }

    @Test
    public void theAudioComesBackAsOneCallAfterEachServerRestart() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            run.joinAsOwner();
            // Ten restarts in a row check that each reconnect brings the audio back as the only
            // call; a call left over from an earlier round would fail oneMeetingCallUp.
            for (int restart = 0; restart < 10; restart++) {
                run.await(MeetingSessionTest::oneMeetingCallUp);
                // restartServer keeps the port, so the app's meeting address still reaches the new
                // server, and stopping the old one closes the app's connections.
                run.restartServer(settings -> {});
                run.await(LandingJoinLeaveTest::reconnecting);
                MeetingRun.wake("ReconnectThread");
                run.await(() -> run.meetingConnections() == 1 && !LandingJoinLeaveTest.reconnecting());
            }
            run.await(MeetingSessionTest::oneMeetingCallUp);
            // The call is read once after the restarts, and the await checks that this same call
            // object flips its mute state from MeetingsManager's local mute.
            Call call = CallController.getInstance().getCurrentCall();
            boolean muted = call.isMuted();
            MeetingsManager.getInstance().executeLocalMute();
            run.await(() -> call.isMuted() != muted);
        }
    }

    /**
     * True only when the meeting reports its audio connected, the call controller holds exactly
     * one call, and that current call is accepted.
     */
    private static boolean oneMeetingCallUp() {
        CallController calls = CallController.getInstance();
        return MeetingsManager.getInstance().getCurrentMeeting().getCallState() == Meeting.CALL_STATE_CONNECTED
                && calls.getAllCalls().size() == 1 && calls.getCurrentCall().isAccepted();
    }

    @Test
    public void aMeetingNoLongerRunningAtReconnectIsOfferedAgainOnTheLandingScreen() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            run.joinAsOwner();
            MeetingRun.network(false);
            // With the network off, the restarted server marks meeting 123 as not started, so the
            // app finds it no longer running when it reconnects.
            run.restartServer(settings -> settings.getJSONObject("meetings").getJSONObject("123").put("started", false));
            run.await(LandingJoinLeaveTest::reconnecting);
            MeetingRun.network(true);
            MeetingRun.wake("ReconnectThread");
            run.await(() -> run.shows(MainActivity.class, "The meeting has not started yet."));
            // Leaving from that notice lands on the landing screen, which offers Retry.
            run.tap("Leave");
            run.await(() -> run.shows(LandingActivity.class, "Retry"));

            // The meeting is started on a restarted server before Retry is tapped, so the retry
            // joins it.
            run.restartServer(settings -> settings.getJSONObject("meetings").getJSONObject("123").put("started", true));
            run.tap("Retry");
            run.await(() -> run.shows(MainActivity.class, "Weekly sync")
                    && MeetingsManager.getInstance().getCurrentMeeting().isStarted());
        }
    }

    @Test
    public void afterAMinuteWithoutNetworkTheMeetingEndsAndTheNextOneStillReconnects() throws Exception {
        String inactivity = "The meeting session ended due to inactivity.";
        try (MeetingRun run = new MeetingRun()) {
            run.joinAsOwner();
            MeetingRun.network(false);
            run.dropConnections();
            // The wake sits inside the condition, so every poll cuts the thread's sleep and its
            // failed attempts pass without real waiting until the landing screen shows the
            // inactivity notice.
            run.await(() -> {
                MeetingRun.wake("ReconnectThread");
                return run.shows(LandingActivity.class, inactivity);
            });
            MeetingRun.network(true);

            // A second join after that ending checks that the ended session leaves nothing behind
            // that stops a later reconnect.
            run.joinAsOwner();
            MeetingRun.network(false);
            run.dropConnections();
            run.await(LandingJoinLeaveTest::reconnecting);
            MeetingRun.network(true);
            MeetingRun.wake("ReconnectThread");
            run.await(() -> run.meetingConnections() == 1 && run.shows(MainActivity.class, "Weekly sync"));
        }
    }

    @Test
    public void aMinuteInTheBackgroundWithoutAudioLeavesTheMeeting() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            run.joinAsOwner();
            run.await(() -> MeetingsManager.getInstance().getCurrentMeeting().getCallState() == Meeting.CALL_STATE_CONNECTED);
            // Hanging up the audio first matters: only a meeting without audio is the one that
            // should be left from the background.
            run.top().findViewById(R.id.end_call).performClick();
            run.await(() -> MeetingsManager.getInstance().getCurrentMeeting().getCallState()
                    == Meeting.CALL_STATE_USER_DISCONNECTED);

            Activity meeting = run.top();
            Instrumentation system = new Instrumentation();
            // Pausing and stopping the activity through Instrumentation plays the app going to the
            // background.
            system.callActivityOnPause(meeting);
            system.callActivityOnStop(meeting);
            // Robolectric's clock is moved 61 s ahead, past the minute, and IdleThread is woken on
            // each poll so it checks now; an empty connection list, shared screen included, means
            // the app left.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            run.await(() -> {
                MeetingRun.wake("IdleThread");
                return run.server.getConnections().isEmpty();
            });
            // Bringing the same activity back to the foreground must then show the inactivity
            // notice on the landing screen.
            system.callActivityOnRestart(meeting);
            system.callActivityOnStart(meeting);
            system.callActivityOnResume(meeting);
            run.await(() -> run.shows(LandingActivity.class, "The meeting session ended due to inactivity."));
        }
    }
}
