/*
 * Checks the app's start as LiveMeetingLauncher runs it: one test drives Host from the launcher
 * screen through a link to the meeting screen of meeting 123, the other checks the websocket
 * address a Meeting derives from a link without a port.
 */
package org.belrito.livemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.belrito.meetingserver.MeetingServer;

import org.belrito.livemeeting.common.activity.LandingActivity;
import org.belrito.livemeeting.common.activity.MainActivity;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start as LiveMeetingLauncher runs it, against the stand-in meeting server. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetingLauncherTest {

    @Test
    public void aLinkToTheMeetingServerBringsUpTheMeetingScreenWithTheMeetingsName() throws Exception {
        MeetingServer server = LiveMeetingLauncher.startServer();
        try {
            // The application Robolectric creates is the app's own class, so its singleton must be
            // that same instance.
            assertSame(RuntimeEnvironment.getApplication(), LiveMeetingApplication.getInstance());
            assertNotNull(LiveMeetingApplication.getInstance().getCallControllerBusinessLogic());

            LiveMeetingLauncher.Host host = new LiveMeetingLauncher.Host(screen -> {});
            host.grantPermissions();
            host.start(LiveMeetingLauncher.launcherIntent());
            assertTrue(host.top() instanceof LandingActivity);
            assertTrue(LiveMeetingLauncher.texts(host.top()).contains("Live Meeting"));

            host.start(LiveMeetingLauncher.view(LiveMeetingLauncher.linkTo(server)));
            // Joining goes through the server, so the meeting screen and its name may take many
            // looper steps; 30 s bounds the wait.
            assertTrue(host.runUntil(() -> host.top() instanceof MainActivity
                    && LiveMeetingLauncher.texts(host.top()).contains("Weekly sync"), 30000));
        } finally {
            // Leaving in finally clears the MeetingsManager singleton's meeting even when an
            // assertion failed, before the server stops.
            MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
            server.stop();
        }
    }

    @Test
    public void aLinkWithoutAPortGivesAnAddressWithoutOne() {
        // The bcmeet scheme becomes wss; host, path and query are kept, and with no port in the
        // link none is added.
        assertEquals("wss://127.0.0.1/meet/123?auth=owner-token&participantID=p1",
                new Meeting(Uri.parse("bcmeet://127.0.0.1/meet/123?auth=owner-token&participantID=p1")).getMeetingUri());
    }
}
