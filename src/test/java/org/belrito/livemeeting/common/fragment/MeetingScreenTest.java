/*
 * Tests that use each feature of the meeting screen on the running app, through
 * LiveMeetingLauncher.Host and a MeetingServer built from meetings.json. startServer only reads
 * the settings and grants permissions; the server itself is made by server() at first use, so a
 * test may edit settings beforehand. join opens the app and then the participant's link, and waits
 * until the call is connected and the video tip has passed. Other participants connect as separate
 * LiveMeetingComm clients. Every wait goes through runUntil, which keeps the main looper's clock
 * up with real time and runs the system hook on each poll; leave disconnects the other client,
 * leaves the meeting and stops the server.
 */
package org.belrito.livemeeting.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ILiveMeetingCallController;
import com.belrito.livemeeting.LiveMeetingComm;
import com.belrito.meetingserver.MeetingServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.LiveMeetingLauncher;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.MainActivity;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

/**
 * The features of the meeting screen (MeetingFragment in MainActivity), each used from its screen on the running app,
 * against the stand-in meeting server and the VoIP and screen-sharing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingScreenTest {

    /**
     * Null until server() first runs, and made at most once per test.
     */
    private MeetingServer server;
    private LiveMeetingLauncher.Host host;
    /**
     * The second client leave() disconnects; a test reassigns it to whichever client is still
     * connected at the end.
     */
    private LiveMeetingComm other;
    /**
     * Read fresh for each test; edits reach the server only if made before server() first runs.
     */
    private JSONObject settings;
    /** The system's part that the test plays while the looper runs, if any. */
    private Runnable system = () -> { };

    @Before
    public void startServer() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/meetings.json")) {
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("port", 0);
        }
        host = new LiveMeetingLauncher.Host(screen -> {});
        // Permissions are granted before any screen starts.
        host.grantPermissions();
    }

    @After
    public void leave() throws Exception {
        // Null when a test used no second client.
        if (other != null) {
            other.disconnect();
        }
        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
        // A condition that is never true just runs the app for 200 ms, so the leave is processed
        // before the server stops.
        runUntil(() -> false, 200);
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the participant's link from outside and waits for the meeting screen with its audio connected. */
    private void join(String participant, String auth) throws Exception {
        server();
        // The app is started from the launcher first and then receives the link as a view intent,
        // as when a browser opens it.
        host.start(LiveMeetingLauncher.launcherIntent());
        host.start(LiveMeetingLauncher.view(link(participant, auth)));
        assertTrue(runUntil(() -> host.top() instanceof MainActivity && meeting() != null
                && meeting().getCallState() == Meeting.CALL_STATE_CONNECTED, 20000));
        // past the screen's first second, when it gives its video tip
        assertTrue(runUntil(() -> !LMSharedPreference.shouldShowVideoTutorial(), 5000));
    }

    /** The meeting server of meetings.json, started at first use. */
    private MeetingServer server() throws Exception {
        // Created lazily, so the settings read here are those the test has edited so far; later
        // edits do not reach it.
        if (server == null) {
            server = new MeetingServer(settings);
            server.startListening();
        }
        return server;
    }

    private String link(String participant, String auth) throws Exception {
        // Every link targets meeting 123 on the server's actual port, and building one starts the
        // server if needed.
        return "bcmeet://127.0.0.1:" + server().getPort() + "/meet/123?auth=" + auth + "&participantID=" + participant;
    }

    /** Another participant, in the meeting from another client. */
    private LiveMeetingComm other(String participant, String auth) throws Exception {
        LiveMeetingComm comm = new LiveMeetingComm();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; onConnected flips it.
        boolean[] connected = {false};
        comm.setListener(new LiveMeetingComm.IListener() {
            @Override public void onConnected(LiveMeetingComm c) { connected[0] = true; }
            @Override public void onDisconnected(LiveMeetingComm c, int code) { }
            @Override public void onError(LiveMeetingComm c, int code) { }
            @Override public void onEvent(LiveMeetingComm c, LiveMeetingComm.IEvent event) { }
        });
        // Swapping the bcmeet scheme for wss makes the client dial the server's WebSocket at the
        // same host, port and path.
        comm.connect(link(participant, auth).replace("bcmeet:", "wss:"), true);
        assertTrue(runUntil(() -> connected[0], 10000));
        return comm;
    }

    private static Meeting meeting() {
        return MeetingsManager.getInstance().getCurrentMeeting();
    }

    private View view(int id) {
        return host.top().findViewById(id);
    }

    /** The text on the screen within 15 s; the failure names the texts shown meanwhile. */
    private void assertShows(String text) throws Exception {
        // A LinkedHashSet keeps each text once, in the order first seen, for the failure message.
        Set<String> seen = new LinkedHashSet<>();
        boolean shown = runUntil(() -> {
            List<String> texts = LiveMeetingLauncher.texts(host.top());
            seen.addAll(texts);
            return texts.contains(text);
        }, 15000);
        assertTrue(text + " not among " + seen, shown);
    }

    /** Host.runUntil with the looper's clock kept up with the real one, for the notices' timers. */
    private boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
        long start = System.currentTimeMillis();
        long clock = SystemClock.uptimeMillis();
        return host.runUntil(() -> {
            // Lag is real time passed minus looper time passed; for example, 300 ms real against
            // 100 ms of looper uptime gives 200 ms, idled on the main looper so notice timers fire
            // when they would on a device.
            long lag = System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - clock);
            if (lag > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag));
            }
            // The hook runs before the condition on every poll, so a system reaction it plays is
            // seen in the same check.
            system.run();
            return condition.getAsBoolean();
        }, millis);
    }

    private ListView audioSources() throws Exception {
        // Clicking the button opens a dialog; running 50 ms lets it show before the first ListView
        // in it is searched for.
        view(R.id.audio_sources).performClick();
        runUntil(() -> false, 50);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first, the root included, returning the first match in child order, or null when none
     * is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theInfoPageShowsTheWelcomeTheDialInNumberTheMeetingIdAndTheParticipantCount() throws Exception {
        // a meeting without screen sharing; with the audio (and its video) hung up, the info page is the one page
        settings.getJSONObject("meetings").getJSONObject("123").getJSONObject("services").remove("share");
        join("p1", "owner-token");
        view(R.id.end_call).performClick();
        assertShows("Welcome, Alice");
        assertShows("Dial-in number: +15550100");
        assertShows("Meeting ID: 123");
        assertShows("You are the first participant");
    }

    @Test
    public void noticesTellOfJoinsLeavesTheOwnersMuteAndSharing() throws Exception {
        // The owner joins from a separate client before this app joins as p2, so the mute later
        // comes from another session.
        LiveMeetingComm owner = other("p1", "owner-token");
        join("p2", "bob-token");
        // This client joins after the app is in, so its join notice appears on the app's screen.
        other = other("g1", "guest-token");
        assertShows("Gina has joined");
        owner.muteParticipant(null, "p2", response -> { });
        assertShows("You have been muted by the meeting owner");
        view(R.id.conference_control_mute_button).performClick();
        assertShows("You cannot unmute while the meeting owner has muted you");
        // The sharing update goes straight to MeetingsManager instead of coming from the server.
        MeetingsManager.getInstance().onSharerInfoUpdate(0, "p2", "p1");
        assertShows("Alice is sharing");
        other.disconnect();
        // The guest is already gone, so other now holds the owner's client for leave() to
        // disconnect.
        other = owner;
        assertShows("Gina has left");
    }

    @Test
    public void theMuteButtonMutesAndUnmutesTheMicrophone() throws Exception {
        join("p1", "owner-token");
        // the call starts muted
        View mute = view(R.id.conference_control_mute_button);
        // Both the button's selected state and the call's mute must show muted before the first
        // click.
        assertTrue(runUntil(() -> mute.isSelected() && CallController.getInstance().getCurrentCall().isMuted(), 5000));
        mute.performClick();
        assertShows("You are unmuted");
        assertFalse(mute.isSelected());
        assertFalse(CallController.getInstance().getCurrentCall().isMuted());
        mute.performClick();
        assertShows("You are muted");
        assertTrue(CallController.getInstance().getCurrentCall().isMuted());
    }

    @Test
    public void hangingUpTheAudioKeepsTheMeetingAndTheCallButtonReconnectsIt() throws Exception {
        join("p1", "owner-token");
        view(R.id.end_call).performClick();
        assertShows("Audio has been disconnected");
        assertTrue(runUntil(() -> meeting().getCallState() == Meeting.CALL_STATE_USER_DISCONNECTED, 5000));
        // With the audio hung up, the call controller holds no current call while the meeting
        // screen stays.
        assertEquals(null, CallController.getInstance().getCurrentCall());
        View call = view(R.id.conference_control_call_button);
        assertTrue(call.isShown() && call.isEnabled());
        assertTrue(host.top() instanceof MainActivity);

        call.performClick();
        assertShows("Audio connected");
        assertEquals(Meeting.CALL_STATE_CONNECTED, meeting().getCallState());
        assertTrue(view(R.id.conference_control_mute_button).isShown());
    }

    @Test
    public void ownVideoStartsFromItsPreviewAndTheCameraSwaps() throws Exception {
        // Two cameras are registered with Robolectric, so the swap has a second camera to move to.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        join("p1", "owner-token");
        view(R.id.conference_control_video_button).performClick();
        assertShows("Start my video");
        view(R.id.video_preview_start_video_button).performClick();
        assertShows("You are sending your video");
        assertFalse(meeting().isVideoMuted());

        view(R.id.conference_control_video_button).performClick();
        assertShows("Stop my video");
        View surface = view(R.id.video_preview_surface_view);
        // The height is read before the swap, and the swap counts as done once the preview's
        // layout height changes.
        int height = surface.getLayoutParams().height;
        view(R.id.video_preview_swap_camera).performClick();
        assertTrue(runUntil(() -> surface.getLayoutParams().height != height, 5000));
    }

    @Test
    public void theRemoteVideoAndTheSharedScreenHaveTheirPages() throws Exception {
        join("p1", "owner-token");
        // The server makes p1 share in meeting 123, and the pager must land on page 0 showing the
        // shared screen.
        server.share("123", "p1");
        ViewPager pager = (ViewPager) view(R.id.viewpager);
        assertTrue(runUntil(() -> view(R.id.sharingView) != null && view(R.id.sharingView).isShown()
                && pager.getCurrentItem() == 0, 10000));
        View shared = view(R.id.sharingView);
        // 16/9 is about 1.778, so the width-to-height ratio must fall between about 1.728 and
        // 1.828.
        assertEquals(16 / 9f, (float) shared.getLayoutParams().width / shared.getLayoutParams().height, 0.05f);
        // Page 1 holds the remote video.
        pager.setCurrentItem(1);
        assertTrue(runUntil(() -> view(R.id.remoteVideoView) != null && view(R.id.remoteVideoView).isShown(), 5000));
    }

    @Test
    public void theSharedScreenAndItsNoticeShowOnlyWhileSomeoneShares() throws Exception {
        other = other("p1", "owner-token");
        join("p2", "bob-token");
        // Hanging up the audio leaves the info page, with the meeting ID, as what shows when
        // nobody shares.
        view(R.id.end_call).performClick();
        assertShows("Meeting ID: 123");
        assertFalse(meeting().isActiveSharing());
        server.share("123", "p1");
        assertShows("Alice is sharing");
        assertTrue(runUntil(() -> view(R.id.sharingView) != null && view(R.id.sharingView).isShown(), 5000));
        // A null sharer ends the sharing, and the info page comes back.
        server.share("123", null);
        assertTrue(runUntil(() -> !meeting().isActiveSharing(), 5000));
        assertShows("Meeting ID: 123");
    }

    @Test
    public void theAudioGoesThroughTheSpeakerOrTheHandset() throws Exception {
        join("p1", "owner-token");
        ListView sources = audioSources();
        // Without Bluetooth there are two sources; item 0 picks the handset and item 1 the
        // speaker.
        assertEquals(2, sources.getCount());
        assertShows("Handset");
        assertShows("Speaker");
        shadowOf(sources).performItemClick(0);
        assertTrue(runUntil(() -> !LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().getSpeakerOn(), 5000));
        // The dialog is opened again through audioSources for the second choice.
        shadowOf(audioSources()).performItemClick(1);
        assertTrue(runUntil(() -> LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().getSpeakerOn(), 5000));
    }

    @Test
    public void theAudioGoesThroughABluetoothHeadsetWhenOneIsConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is reported present and enabled, a headset proxy holds one connected device,
        // and SCO is available off call, so the app can offer Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // the headset's audio link follows the SCO switch, and the system tells of it
        boolean[] sco = {false};
        // Runs on every poll through runUntil and sends one broadcast per change of the SCO
        // switch.
        system = () -> {
            if (audio.isBluetoothScoOn() != sco[0]) {
                sco[0] = !sco[0];
                app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        sco[0] ? AudioManager.SCO_AUDIO_STATE_CONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
            }
        };
        ILiveMeetingCallController controller = LiveMeetingApplication.getInstance().getCallControllerBusinessLogic();
        join("p1", "owner-token");
        // the video call starts on the speaker
        assertTrue(runUntil(() -> controller.getSpeakerOn() && !controller.isWaitingForAudioRouteChange(), 20000));

        ListView sources = audioSources();
        // With the headset there are three sources, Bluetooth being item 2.
        assertEquals(3, sources.getCount());
        assertShows("Bluetooth");
        shadowOf(sources).performItemClick(2);
        assertTrue(runUntil(() -> controller.isAudioThroughBluetooth() && !controller.getSpeakerOn(), 5000));
        // Choosing the speaker, item 1, must move the audio off Bluetooth.
        shadowOf(audioSources()).performItemClick(1);
        assertTrue(runUntil(() -> controller.getSpeakerOn() && !controller.isAudioThroughBluetooth(), 5000));
    }
}
