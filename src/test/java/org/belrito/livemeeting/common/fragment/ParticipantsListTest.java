/*
 * Robolectric tests that drive the app's participants list through AppUser while extra
 * LiveMeetingComm clients, made by join, connect over wss to user.server's port for meeting 123.
 * Most tests first call openList, which joins as the given participant ID and auth token, clicks
 * the participants button and waits for participants_list inside fragment_container. The helpers
 * find a row by matching each shown child's MeetingParticipant profile name, and read its mute
 * state from the row's content description. Each extra client goes into the shared others list so
 * stop can disconnect it before stopping the user. Each client's onDisconnected stores the close
 * code that tests compare with LiveMeetingComm constants.
 */
package org.belrito.livemeeting.common.fragment;

import static org.belrito.livemeeting.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.belrito.livemeeting.ConferenceStateEvent;
import com.belrito.livemeeting.LiveMeetingComm;

import java.util.ArrayList;
import java.util.List;

import org.belrito.livemeeting.AppUser;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.LandingActivity;
import org.belrito.livemeeting.common.meeting.MeetingParticipant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The participants list as the meeting's owner (Alice, meetings.json) sees and drives it, with Bob
 * joining from another client, against the stand-in meeting server.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantsListTest {

    private AppUser user;
    /**
     * Holds every client made by join during one test; JUnit 4 builds a new test instance per test
     * method, so the list starts empty each time.
     */
    private final List<Other> others = new ArrayList<>();

    @Before
    public void start() throws Exception {
        user = new AppUser();
    }

    @After
    public void stop() throws Exception {
        for (Other other : others) {
            other.comm.disconnect();
        }
        user.stop();
    }

    @Test
    public void listShowsRolesAndMuteStatesAndFollowsJoinsMutesAndLeaves() throws Exception {
        ListView list = openList("p1", "owner-token");
        assertTrue(user.runUntil(() -> user.shown("Participants (1)") && user.shown("Alice (owner)"), 10000));
        // Bob's row reads "Bob not muted" only after his client answers the conference state with
        // its audioVideo request in Other.onEvent.
        Other bob = join("p2", "bob-token", "Bob");
        assertTrue(user.runUntil(() -> user.shown("Participants (2)") && muteState(list, "Bob").equals("Bob not muted"), 10000));

        // Tapping the row opens the owner's actions; mute_audio mutes Bob, and tapping the row's
        // own mute_layout then turns him back to not muted.
        user.tap(row(list, "Bob"));
        user.tap(text(R.string.mute_audio));
        assertTrue(user.runUntil(() -> muteState(list, "Bob").equals("Bob muted"), 10000));
        user.tap(row(list, "Bob").findViewById(R.id.mute_layout));
        assertTrue(user.runUntil(() -> muteState(list, "Bob").equals("Bob not muted"), 10000));

        // out of the call but still in the meeting, Bob's row tells no mute state
        bob.comm.getServices(null, "Bob", new String[] {"share"}, null);
        // Asking for "share" alone leaves out audioVideo. muteState gives "" both for a missing
        // row and for a null description, so the row is checked separately to prove Bob is still
        // listed.
        assertTrue(user.runUntil(() -> row(list, "Bob") != null && muteState(list, "Bob").isEmpty(), 10000));

        bob.comm.disconnect();
        // The count falls back to one and the row disappears once Bob's connection closes.
        assertTrue(user.runUntil(() -> user.shown("Participants (1)") && row(list, "Bob") == null, 10000));
        // the answers to the mute and unmute came before Bob's leaving
        assertFalse(ShadowToast.showedToast(text(R.string.mute_generic_error)));
        assertFalse(ShadowToast.showedToast(text(R.string.unmute_generic_error)));
    }

    @Test
    public void theParticipantsButtonPressedAgainFromTheKeyboardKeepsOneList() throws Exception {
        openList("p1", "owner-token");
        // Kept in a local so the wait below keeps looking at this activity even if the top
        // activity changes.
        Activity main = user.top();
        // A second click while the list is already open; one back press then has to leave no
        // participants_list in the container, which it would not do if the click had stacked a
        // second list.
        main.findViewById(R.id.conference_control_participants_button).performClick();
        main.onBackPressed();
        assertTrue(user.runUntil(() -> main.findViewById(R.id.fragment_container)
                .findViewById(R.id.participants_list) == null, 5000));
    }

    @Test
    public void aGuestShowsWithTheNameItJoinedWith() throws Exception {
        ListView list = openList("p1", "owner-token");
        // The guest ID g2 carries the name Greta only through the name sent in Other.onEvent's
        // audioVideo request, and the row must show that name.
        join("g2", "guest2-token", "Greta");
        assertTrue(user.runUntil(() -> row(list, "Greta") != null, 10000));
    }

    @Test
    public void ownerDismissesAParticipant() throws Exception {
        // Bob connects before the owner opens the list, so his row must appear from the state the
        // list finds when it opens.
        Other bob = join("p2", "bob-token", "Bob");
        ListView list = openList("p1", "owner-token");
        assertTrue(user.runUntil(() -> row(list, "Bob") != null, 10000));

        user.tap(row(list, "Bob"));
        user.tap(text(R.string.dismiss_participant));
        assertTrue(user.runUntil(() -> bob.closeCode != null && row(list, "Bob") == null, 10000));
        // The cast unboxes closeCode; with an int and an Integer, assertEquals would be ambiguous
        // between its long and Object forms. It cannot be null here because the wait above
        // required it to be set.
        assertEquals(LiveMeetingComm.DismissParticipantReceived, (int) bob.closeCode);
    }

    @Test
    public void anOwnerActionOnAParticipantWhoLeftTellsSo() throws Exception {
        Other bob = join("p2", "bob-token", "Bob");
        ListView list = openList("p1", "owner-token");
        assertTrue(user.runUntil(() -> row(list, "Bob") != null, 10000));
        // The row is tapped while Bob is still present, so the actions stay open after his row
        // goes away, and mute_audio is then tapped for someone who has left.
        user.tap(row(list, "Bob"));

        bob.comm.disconnect();
        assertTrue(user.runUntil(() -> row(list, "Bob") == null, 10000));
        user.tap(text(R.string.mute_audio));
        assertTrue(user.runUntil(() -> user.shown(text(R.string.the_participant_is_no_longer_in_the_meeting)), 10000));
    }

    @Test
    public void aDismissedParticipantIsToldSo() throws Exception {
        // Roles are swapped here: the extra client holds the owner's ID and token, and the app
        // joins as p2 with Bob's token.
        Other alice = join("p1", "owner-token", "Alice");
        openList("p2", "bob-token");

        // Dismissing p2 targets the app's own participant, which should land it on LandingActivity
        // with the dismissal message.
        alice.comm.dismissParticipant(null, "p2", null);
        assertTrue(user.runUntil(() -> user.top() instanceof LandingActivity
                && user.shown(text(R.string.the_owner_has_dismissed_you_from_the_meeting)), 10000));
    }

    @Test
    public void ownerEndsTheMeetingForAll() throws Exception {
        Other bob = join("p2", "bob-token", "Bob");
        openList("p1", "owner-token");
        // One back press closes the participants list, as the keyboard test shows, which leaves
        // the meeting controls on top.
        user.top().onBackPressed();
        // The end_meeting text is tapped twice before Bob's client is expected to be closed with
        // CloseConferenceReceived.
        user.tap(text(R.string.end_meeting));
        user.tap(text(R.string.end_meeting));
        assertTrue(user.runUntil(() -> bob.closeCode != null && user.top() instanceof LandingActivity, 10000));
        assertEquals(LiveMeetingComm.CloseConferenceReceived, (int) bob.closeCode);
        // Checked only after the wait has seen LandingActivity on top.
        assertTrue(user.shown(text(R.string.you_have_left_the_meeting_thanks_for_using_meet)));
    }

    /** Joins meeting 123 from its link as that participant and opens the participants list. */
    private ListView openList(String participant, String auth) throws Exception {
        Activity main = user.join(participant, auth);
        main.findViewById(R.id.conference_control_participants_button).performClick();
        // The wait only checks for the list; it is looked up again below because the condition
        // cannot return the view.
        assertTrue(user.runUntil(() -> main.findViewById(R.id.fragment_container)
                .findViewById(R.id.participants_list) != null, 5000));
        return main.findViewById(R.id.fragment_container).findViewById(R.id.participants_list);
    }

    /** Another client in meeting 123, in its audio once admitted. */
    private Other join(String participant, String auth, String name) {
        Other other = new Other(name);
        others.add(other);
        // The listener is set before connect so that events arriving right after connecting reach
        // onEvent and onDisconnected.
        other.comm.setListener(other);
        // The URL carries the auth token and participant ID as query parameters on the port the
        // user's server listens on; the test stops at once if connect returns false.
        assertTrue(other.comm.connect("wss://127.0.0.1:" + user.server.getPort() + "/meet/123?auth=" + auth
                + "&participantID=" + participant, true));
        return other;
    }

    /** The row shown for the participant of that name, or null. */
    private static View row(ListView list, String name) {
        // Only attached children are scanned, and child i shows adapter item
        // getFirstVisiblePosition() + i; with the first visible item at 3, child 0 is item 3. A
        // row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            MeetingParticipant participant = (MeetingParticipant) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (name.equals(participant.getProfile().getName())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What the row tells a screen reader: the name and the mute state. */
    private static String muteState(ListView list, String name) {
        View row = row(list, name);
        return row == null || row.getContentDescription() == null ? "" : row.getContentDescription().toString();
    }

    /**
     * An extra meeting client whose close code stays null until onDisconnected runs.
     */
    private static class Other implements LiveMeetingComm.IListener {
        final LiveMeetingComm comm = new LiveMeetingComm();
        final String name;
        Integer closeCode;

        Other(String name) {
            this.name = name;
        }

        @Override
        public void onConnected(LiveMeetingComm client) {
        }

        @Override
        public void onDisconnected(LiveMeetingComm client, int code) {
            closeCode = code;
        }

        @Override
        public void onError(LiveMeetingComm client, int code) {
        }

        @Override
        public void onEvent(LiveMeetingComm client, LiveMeetingComm.IEvent event) {
            if (event instanceof ConferenceStateEvent) {
                // Runs on every ConferenceStateEvent, not only the first, and asks again for
                // audioVideo under this client's name each time.
                comm.getServices(null, name, new String[] {"audioVideo"}, null);
            }
        }
    }
}
