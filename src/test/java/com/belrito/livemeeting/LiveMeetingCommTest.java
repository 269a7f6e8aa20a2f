/*
 * Drives LiveMeetingComm clients over WebSockets to a MeetingServer that is started on a free port
 * from the meetings.json settings. Each Link pairs one client with a listener that records its
 * events and its close and error codes. A request hands over a callback, and the test then runs
 * the main looper until the answer arrives, because callbacks are delivered there. After each test
 * every client is disconnected, the looper is drained and the server stops.
 */
package com.belrito.livemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.meetingserver.MeetingServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LiveMeetingComm as the app calls it, over the WebSocket shadow, against the stand-in meeting server. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetingCommTest {
    /**
     * Service names sent with getServices; the answer is checked for its audio-video and pstn
     * parts.
     */
    private static final String[] SERVICES = {"audioVideo", "share", "pstn"};

    private MeetingServer server;
    /**
     * Every client made by join, kept so that teardown can disconnect them.
     */
    private final List<Link> links = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/meetings.json")) {
            JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Port 0 replaces the configured port so that the server takes a free one, which
            // getPort reports.
            server = new MeetingServer(settings.put("port", 0));
        }
        server.startListening();
    }

    @After
    public void stopServer() throws Exception {
        for (Link link : links) {
            link.comm.disconnect();
        }
        // Runs the callbacks queued by the disconnects before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    @Test
    public void joinReceivesParticipantInfoAndConferenceStateThenServices() {
        Link owner = join("123", "p1", "owner-token");
        ParticipantInfoEvent info = owner.await(ParticipantInfoEvent.class);
        // The owner token gives a profile flagged as owner; the session name and the client config
        // come from the server settings.
        assertTrue(info.getProfile().getIsOwner());
        assertEquals("Weekly sync", info.getSessionConfig().getName());
        assertNotNull(info.getClientConfig().getVersionControl().getUpgradeInfo().get("android"));
        // The conference state lists p1 as its first participant.
        assertEquals("p1", owner.await(ConferenceStateEvent.class).getParticipants()[0].getParticipantID());

        GetServicesResponse services = (GetServicesResponse) owner.request(
                cb -> owner.comm.getServices(null, "Alice", SERVICES, cb));
        assertEquals(200, services.getResponseCode());
        // The SIP URI joins meeting id 123 with the loopback host, and the first pstn entry holds
        // the dial-in number.
        assertEquals("sip:123@127.0.0.1", services.getAudioVieo().getSipRequestUri());
        assertEquals("+15550100", services.getPstn()[0].getNumber());
    }

    @Test
    public void servicesWithADialInEntryThatIsNoNumberAreInvalid() throws Exception {
        JSONObject answer = new JSONObject("{\"responseCode\":200,\"audioVideo\":{\"sipRequestUri\":\"sip:123@127.0.0.1\","
                + "\"sipOutboundProxy\":\"127.0.0.1:5060\"},\"pstn\":[null]}");
        // The parser accepts the document but marks the response invalid because of the null pstn
        // entry.
        assertFalse(new GetServicesResponse.Parser().parseResponse("getServicesResponse", answer).isValid());
    }

    @Test
    public void ownerMutesAnotherParticipantAndBothSeeItButOthersAreRefused() {
        // admitted waits for the conference state, so both participants are in the meeting before
        // moderation starts.
        Link owner = admitted("p1", "owner-token");
        Link bob = admitted("p2", "bob-token");

        // The mute answers 200, and the event reaches both the owner and the muted participant.
        assertEquals(200, owner.request(cb -> owner.comm.muteParticipant(null, "p2", cb)).getResponseCode());
        assertEquals("p2", owner.await(ParticipantMutedEvent.class).getParticipantID());
        assertEquals("p2", bob.await(ParticipantMutedEvent.class).getParticipantID());

        // A non-owner's request is answered rather than dropped, with 403 and the name of the
        // refused command.
        LiveMeetingComm.IResponse refused = bob.request(cb -> bob.comm.unmuteParticipant(null, "p2", cb));
        assertEquals("unmuteParticipant", refused.getCommand());
        assertEquals(403, refused.getResponseCode());
    }

    @Test
    public void dismissedParticipantIsClosedWith4000() {
        Link owner = admitted("p1", "owner-token");
        Link bob = admitted("p2", "bob-token");

        // With a null callback no answer is awaited, only the close of bob's link.
        owner.comm.dismissParticipant(null, "p2", null);
        await(() -> bob.closeCode != null);
        assertEquals(4000, (int) bob.closeCode);
        assertFalse(bob.comm.isConnected());
    }

    @Test
    public void refusedJoinReportsItsCode() {
        // Meeting 456 is refused with 503, which arrives both as the close code and through
        // onError, and a wrong token closes with 401.
        Link early = join("456", "p1", "owner-token");
        Link stranger = join("123", "p1", "wrong-token");
        await(() -> early.closeCode != null && stranger.closeCode != null);
        assertEquals(503, (int) early.closeCode);
        assertEquals(503, (int) early.errorCode);
        assertEquals(401, (int) stranger.closeCode);
    }

    @Test
    public void requestsPendingWhenTheLinkDropsFailWith503() {
        Link owner = admitted("p1", "owner-token");

        // the server answers closeConference by closing every socket with 4001
        LiveMeetingComm.IResponse pending = owner.request(cb -> owner.comm.closeConference(null, cb));
        // The pending request's callback receives 503 when the socket closes before the answer.
        assertEquals(503, pending.getResponseCode());
        assertEquals(4001, (int) owner.closeCode);
    }

    /**
     * Registers the link for teardown and as its own listener before connecting, so no early event
     * is missed; the meeting id goes in the path, and the token and participant id go in the
     * query.
     */
    private Link join(String meeting, String participant, String auth) {
        Link link = new Link();
        links.add(link);
        link.comm.setListener(link);
        assertTrue(link.comm.connect("wss://127.0.0.1:" + server.getPort() + "/meet/" + meeting
                + "?auth=" + auth + "&participantID=" + participant, true));
        return link;
    }

    private Link admitted(String participant, String auth) {
        Link link = join("123", participant, auth);
        link.await(ConferenceStateEvent.class);
        return link;
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    private static void await(BooleanSupplier condition) {
        // Ten-second limit, checked before each round, so a condition that already holds returns
        // at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs the queued main-looper tasks where listener callbacks land, and the 5 ms
            // sleep gives the socket threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Sends one request with the given callback; the test requires its boolean result to be true.
     */
    private interface Request {
        boolean send(LiveMeetingComm.IResultCallback callback);
    }

    private static class Link implements LiveMeetingComm.IListener {
        final LiveMeetingComm comm = new LiveMeetingComm();
        final List<LiveMeetingComm.IEvent> events = new ArrayList<>();
        /**
         * Boxed, so that null means the link has not closed yet.
         */
        Integer closeCode;
        Integer errorCode;

        <T> T await(Class<T> type) {
            // Waits until any event of the type has arrived and returns the first one, even one
            // recorded before this call.
            LiveMeetingCommTest.await(() -> events.stream().anyMatch(type::isInstance));
            return type.cast(events.stream().filter(type::isInstance).findFirst().get());
        }

        LiveMeetingComm.IResponse request(Request request) {
            // One-element array so that the lambda can store the response that await polls.
            LiveMeetingComm.IResponse[] response = new LiveMeetingComm.IResponse[1];
            assertTrue(request.send(r -> response[0] = r));
            LiveMeetingCommTest.await(() -> response[0] != null);
            return response[0];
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
            errorCode = code;
        }

        @Override
        public void onEvent(LiveMeetingComm client, LiveMeetingComm.IEvent event) {
            // Events are kept in arrival order, which await relies on to return the earliest
            // match.
            events.add(event);
        }
    }
}
