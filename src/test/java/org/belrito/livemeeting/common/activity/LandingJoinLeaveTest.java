/*
 * Checks what the user sees on the landing screen and when joining by link or leaving a meeting.
 * One test feeds the landing screen leave codes and checks each message. Each other test edits the
 * server settings through a lambda given to MeetingRun, opens links through it, taps what the
 * screens show and waits for a screen with a given text, with MeetingRun closed by
 * try-with-resources. Two network-based helpers end the file.
 */
package org.belrito.livemeeting.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.livemeeting.LiveMeetingComm;

import java.util.Arrays;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The landing screen, joining by link (version check, permissions, guest, waiting) and leaving, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class LandingJoinLeaveTest {
    /**
     * Shown for leave code -2 and after leaving from the menu or by back.
     */
    private static final String LEFT = "You have left the meeting. Thanks for using Live Meeting.";

    @Test
    public void theLandingScreenTellsWhyTheLastMeetingEnded() {
        // Pairs a leave code with the text the landing screen shows for it; 4000 and 4001 share
        // one text, and 1011 gets a general text carrying the code.
        Object[][] reasons = {
                {-5, "No network connection. Check your connection and try again."},
                {-4, "The meeting session ended due to inactivity."},
                {-2, LEFT},
                {401, "The meeting was not found."},
                {503, "The meeting has not started yet."},
                {4000, "The owner has dismissed you from the meeting."},
                {4001, "The owner has dismissed you from the meeting."},
                {4002, "The meeting ended: the meeting time limit was reached."},
                {1011, "Something went wrong (error 1011)."}};
        // With code -1 the error text starts hidden.
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class, ended(-1)).setup();
        View text = landing.get().findViewById(R.id.landing_error_text_view);
        assertEquals(View.GONE, text.getVisibility());
        for (Object[] reason : reasons) {
            // newIntent delivers each code to the same landing instance, as a return to an
            // existing screen would.
            landing.newIntent(ended((Integer) reason[0]));
            assertEquals(reason[1], ((TextView) text).getText().toString());
        }
        // Code 429 hides the text, shows a dialog instead and hides the retry button.
        landing.newIntent(ended(429));
        assertEquals(View.GONE, text.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, landing.get().findViewById(R.id.retry_button).getVisibility());
    }

    @Test
    public void aDialInEntryThatIsNoNumberIsLeftOut() throws Exception {
        // Appends a JSON null to meeting 123's pstn entries; the country count staying at two
        // shows the null entry is skipped.
        try (MeetingRun run = new MeetingRun(settings -> settings.getJSONObject("meetings").getJSONObject("123")
                .getJSONObject("services").getJSONArray("pstn").put(JSONObject.NULL))) {
            run.joinAsOwner();
            run.await(() -> MeetingsManager.getInstance().getCurrentMeeting().getPstnLocales().length == 2);
        }
    }

    @Test
    public void aRefusedJoinLandsWithTheReason() throws Exception {
        // A participant limit of 0 makes the server refuse even a valid owner link.
        try (MeetingRun run = new MeetingRun(settings -> settings.optJSONObject("meetings").optJSONObject("123")
                .put("participantLimit", 0))) {
            run.host.grantPermissions();
            // A wrong token lands with "not found", the text for code 401, and the unknown meeting
            // 456 with "not started", the text for 503.
            run.open(run.link("123", "p1", "wrong-token"), () -> run.shows(LandingActivity.class, "The meeting was not found."));
            run.open(run.link("456", "p1", "owner-token"), () -> run.shows(LandingActivity.class, "The meeting has not started yet."));
            run.open(run.link("123", "p1", "owner-token"),
                    () -> run.shows(LandingActivity.class, "The maximum number of participants has been reached."));
            // No refused join leaves a current meeting behind.
            assertNull(MeetingsManager.getInstance().getCurrentMeeting());
        }
    }

    @Test
    public void aLinkJoinsAfterTheOptionalUpdatePromptAndThePermissionRequest() throws Exception {
        try (MeetingRun run = new MeetingRun(settings -> settings.getJSONObject("version-control").getJSONObject("upgrade")
                .getJSONObject("android").put("recommended", "1.1"))) {
            // The optional update prompt shows on the link's screen before any joining.
            run.open(run.link("123", "p1", "owner-token"), () -> run.shows(UrlSchemeActivity.class, "Update available"));
            run.tap("Not now");
            run.await(() -> run.shows(UrlSchemeActivity.class, "Permissions needed"));
            run.tap("OK");
            Activity join = run.top();
            // Robolectric records the permission request but shows no system dialog, so the test
            // grants the permissions and delivers the result itself.
            String[] asked = shadowOf(join).getLastRequestedPermission().requestedPermissions;
            assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)));
            // Granting before the callback keeps later permission checks in line with the
            // all-granted result.
            run.host.grantPermissions();
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            join.onRequestPermissionsResult(0, asked, granted);
            run.await(() -> run.shows(MainActivity.class, "Weekly sync")
                    && MeetingsManager.getInstance().getCurrentMeeting().isStarted());
        }
    }

    @Test
    public void aMandatoryUpdateOpensTheDownloadAndLeavesTheMeeting() throws Exception {
        // A must version of 2.0 makes the update mandatory, so Not now is not offered.
        try (MeetingRun run = new MeetingRun(settings -> settings.getJSONObject("version-control").getJSONObject("upgrade")
                .getJSONObject("android").put("must", "2.0"))) {
            run.open(run.link("123", "p1", "owner-token"), () -> run.shows(UrlSchemeActivity.class, "Update required"));
            run.tap("Update");
            // Update starts a VIEW of the download page, read off the shadow application directly.
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://127.0.0.1/app", browser.getDataString());
            assertNull(MeetingsManager.getInstance().getCurrentMeeting());
            // The abandoned join must also close its connection to the server.
            run.await(() -> run.server.getConnections().isEmpty());
        }
    }

    @Test
    public void aNewMeetingIsNotEndedByWhatTheLastLeaveLeftBehind() throws Exception {
        try (MeetingRun run = new MeetingRun(settings -> settings.getJSONObject("version-control").getJSONObject("upgrade")
                .getJSONObject("android").put("recommended", "1.1"))) {
            run.host.grantPermissions();
            // leaving for the store, with no meeting screen to tell
            run.open(run.link("123", "p1", "owner-token"), () -> run.shows(UrlSchemeActivity.class, "Update available"));
            run.tap("Update");
            run.await(() -> run.server.getConnections().isEmpty());
            run.open(run.link("123", "p1", "owner-token"), () -> run.shows(UrlSchemeActivity.class, "Update available"));
            run.tap("Not now");
            run.await(() -> run.shows(MainActivity.class, "Weekly sync"));
            // A second of running with no condition checks that nothing left by the abandoned
            // first join ends the meeting screen.
            run.host.runUntil(() -> false, 1000);
            // On failure the message lists the texts shown.
            assertTrue(run.shown(), run.shows(MainActivity.class, "Weekly sync"));

            // leaving the meeting screen starts the disconnect timer; a guest's new meeting outlives it
            shadowOf(run.top()).clickMenuItem(R.id.menu_leave_meeting);
            run.tap("Leave meeting");
            run.await(() -> run.shows(LandingActivity.class, LEFT));
            run.open(run.link("123", "g1", "guest-token"), () -> run.shows(UrlSchemeActivity.class, "Update available"));
            run.tap("Not now");
            run.await(() -> run.shows(LoginActivity.class, "Weekly sync"));
            // MeetingRun.wake is handed the disconnect thread's name; the second of running after
            // it gives that thread's action time to reach the screen, which must still be the
            // guest's login.
            MeetingRun.wake("DisconnectThread");
            run.host.runUntil(() -> false, 1000);
            assertTrue(run.shown(), run.shows(LoginActivity.class, "Weekly sync"));
        }
    }

    @Test
    public void aGuestGivesANameAgreesToTheTermsAndJoins() throws Exception {
        try (MeetingRun run = new MeetingRun(settings -> settings.getJSONObject("meetings").getJSONObject("123")
                .put("waitForOwner", false))) {
            run.host.grantPermissions();
            run.open(run.link("123", "g1", "guest-token"), () -> run.shows(LoginActivity.class, "Weekly sync"));
            assertTrue(run.shown().contains("Terms"));
            // Join stays disabled while the display name is empty.
            assertFalse(run.top().findViewById(R.id.login_meeting_join).isEnabled());
            ((EditText) run.top().findViewById(R.id.login_meeting_display_name)).setText("Greta");
            run.top().findViewById(R.id.login_meeting_join).performClick();
            run.await(() -> run.shows(MainActivity.class, "Weekly sync")
                    && MeetingsManager.getInstance().getCurrentMeeting().isStarted());
            assertEquals("Greta", MeetingsManager.getInstance().getCurrentMeeting().getDisplayName());
            // The guest name is also kept in shared preferences.
            assertEquals("Greta", LMSharedPreference.getGuestName());
        }
    }

    @Test
    public void aParticipantWaitsOnHoldUntilTheOwnerComes() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            run.host.grantPermissions();
            run.open(run.link("123", "p2", "bob-token"),
                    () -> run.shows(MainActivity.class, "Please wait until the meeting owner lets you in."));
            // A second client joins as owner straight over the websocket, the link's bcmeet scheme
            // swapped for wss, while the app waits as participant p2.
            LiveMeetingComm owner = new LiveMeetingComm();
            owner.connect(run.link("123", "p1", "owner-token").replace("bcmeet", "wss"), true);
            try {
                // Started, and neither the waiting text nor the initializing text still shown.
                run.await(() -> MeetingsManager.getInstance().getCurrentMeeting().isStarted()
                        && !run.shown().contains("Please wait until the meeting owner lets you in.")
                        && !run.shown().contains("Initializing…"));
            } finally {
                // In finally so the owner's connection closes even when the wait fails.
                owner.disconnect();
            }
        }
    }

    @Test
    public void theMeetingIsLeftFromTheMenuAndByBack() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            // Both ways out, the menu item and back, ask for confirmation with "Leave meeting" and
            // must end on the landing screen with no connection left on the server.
            run.joinAsOwner();
            shadowOf(run.top()).clickMenuItem(R.id.menu_leave_meeting);
            run.tap("Leave meeting");
            run.await(() -> run.shows(LandingActivity.class, LEFT) && run.server.getConnections().isEmpty());

            run.joinAsOwner();
            run.top().onBackPressed();
            run.tap("Leave meeting");
            run.await(() -> run.shows(LandingActivity.class, LEFT) && run.server.getConnections().isEmpty());
        }
    }

    @Test
    public void leavingWhileTheNetworkIsDownEndsTheMeetingScreen() throws Exception {
        try (MeetingRun run = new MeetingRun()) {
            run.joinAsOwner();
            // Network off and connections dropped make the app try to reconnect, which
            // reconnecting() detects before the leave is tried.
            MeetingRun.network(false);
            run.dropConnections();
            run.await(LandingJoinLeaveTest::reconnecting);
            shadowOf(run.top()).clickMenuItem(R.id.menu_leave_meeting);
            run.tap("Leave meeting");
            run.await(() -> run.shows(LandingActivity.class, LEFT));
        }
    }

    /**
     * True while any live thread's class name ends in ReconnectThread; it scans all threads on
     * each call.
     */
    static boolean reconnecting() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().endsWith("ReconnectThread") && t.isAlive());
    }

    /**
     * A landing intent carrying the leave code, as the app sends it when a meeting ends.
     */
    private static Intent ended(int code) {
        return new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)
                .putExtra(LandingActivity.EXTRA_ERROR_CODE, code);
    }
}
