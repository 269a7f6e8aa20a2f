// Stands in for the conferencing server that com.belrito.livemeeting.LiveMeetingComm talks to: a WebSocket
// server (wss, with a self-signed certificate made at start) on 127.0.0.1 that keeps the meetings of a
// settings file, speaking the JSON protocol as LiveMeetingComm speaks it. At /share/<meeting id> it stands in
// for the meeting's screen-sharing server as the stand-in com.belrito.uss connects to it: a text message tells
// who shares (the participant's id, empty while no one does), at once and at each change. A meeting's
// "sharer" in the settings is the participant sharing at the start; share() changes it while the server runs.
// A share URL of the settings at /share/ takes the port the server listens on.
// Run: MeetingServer <settings.json>; the file gives "port", "version-control" and "meetings".
package com.belrito.meetingserver;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a WebSocket server in which each upgrade request is matched to a meeting and checked: the
 * handshake reads the meeting from the path and the participant and token from the query, asks the
 * meeting for a refusal code, and leaves that code on the draft so that a refused upgrade gets its
 * HTTP status. An accepted connection carries either the Meeting itself (a share viewer) or a new
 * Member; on opening, it then watches the share or joins. On closing, it stops watching or leaves.
 * Each text message from a member is parsed as JSON and handed to its meeting's command handler,
 * and the meeting's synchronized methods send the replies and events. A single daemon timer thread
 * runs each started meeting's time limit: it sends confEnding ten minutes before the limit and
 * ends the meeting with code 4002 at the limit. Share URLs only get the real port when the server
 * is started through startListening rather than start alone.
 */
public class MeetingServer extends WebSocketServer {
  private static final String PROTOCOL = "vnd.belrito.livemeeting.lms.v1";
  private static final char[] STORE_PASSWORD = "meetingserver".toCharArray();

  private final Map<String, Meeting> meetings = new HashMap<>();
  private final JSONObject clientConfig = new JSONObject();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "MeetingServer timer");
    thread.setDaemon(true);
    return thread;
  });
  private final CountDownLatch listening = new CountDownLatch(1);

  public MeetingServer(JSONObject settings) throws Exception {
    super(new InetSocketAddress("127.0.0.1", settings.optInt("port")), List.of(new MeetingDraft()));
    clientConfig.put("version-control", settings.getJSONObject("version-control"));
    JSONObject list = settings.getJSONObject("meetings");
    for (Iterator<String> ids = list.keys(); ids.hasNext(); ) {
      String id = ids.next();
      meetings.put(id, new Meeting(id, list.getJSONObject(id)));
    }
    setWebSocketFactory(new DefaultSSLWebSocketServerFactory(selfSignedContext()));
    setReuseAddr(true);
  }

  public static void main(String[] args) throws Exception {
    JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    MeetingServer server = new MeetingServer(settings);
    server.startListening();
    System.out.println("Meeting server at wss://127.0.0.1:" + server.getPort() + "/<path>/<meeting id>");
  }

  /** Starts the server and returns once it listens, so that getPort gives the port taken; the share URLs take it too. */
  public void startListening() throws InterruptedException {
    start();
    if (!listening.await(10, TimeUnit.SECONDS)) {
      throw new IllegalStateException("the meeting server did not start");
    }
    for (Meeting meeting : meetings.values()) {
      meeting.listensAt(getPort());
    }
  }

  @Override
  public void stop(int timeout, String closeMessage) throws InterruptedException {
    timer.shutdownNow();
    super.stop(timeout, closeMessage);
  }

  @Override
  public void onStart() {
    listening.countDown();
  }

  /** The meeting is the path's last segment; participantID (uid at /share/) and auth come from the query. */
  @Override
  public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
      throws InvalidDataException {
    String[] target = request.getResourceDescriptor().split("\\?", 2);
    Map<String, String> query = new HashMap<>();
    for (String pair : target.length > 1 ? target[1].split("&") : new String[0]) {
      String[] kv = pair.split("=", 2);
      query.put(kv[0], kv.length > 1 ? kv[1] : "");
    }
    Meeting meeting = meetings.get(target[0].substring(target[0].lastIndexOf('/') + 1));
    boolean share = target[0].startsWith("/share/");
    String id = query.get(share ? "uid" : "participantID");
    ((MeetingDraft) draft).refusal = meeting == null ? 401 : meeting.refusal(id, query.get("auth"));
    if (((MeetingDraft) draft).refusal == 0) {
      conn.setAttachment(share ? meeting : new Member(meeting, id, conn));
    }
    return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
    Object attachment = conn.getAttachment();
    if (attachment instanceof Meeting) {
      ((Meeting) attachment).watch(conn, true);
    } else if (attachment == null) {
      conn.close();
    } else {
      ((Member) attachment).meeting.join((Member) attachment);
    }
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    Object attachment = conn.getAttachment();
    if (attachment instanceof Meeting) {
      ((Meeting) attachment).watch(conn, false);
    } else if (attachment != null) {
      ((Member) attachment).meeting.leave((Member) attachment);
    }
  }

  /** The participant (an id) who shares in the meeting from now, or no one (null). */
  public void share(String meeting, String sharer) {
    meetings.get(meeting).share(sharer);
  }

  @Override
  public void onMessage(WebSocket conn, String message) {
    Member member = conn.getAttachment();
    try {
      member.meeting.command(member, new JSONObject(message));
    } catch (JSONException e) {
      System.err.println("MeetingServer: not a request: " + message);
    }
  }

  @Override
  public void onError(WebSocket conn, Exception e) {
    System.err.println("MeetingServer: " + e);
  }

  private static SSLContext selfSignedContext() throws Exception {
    Path store = Files.createTempFile("meetingserver", ".p12");
    Files.delete(store);
    String password = new String(STORE_PASSWORD);
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30", "-storetype", "PKCS12",
        "-keystore", store.toString(), "-storepass", password, "-keypass", password).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool could not make the certificate");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store.toFile())) {
      keys.load(in, STORE_PASSWORD);
    } finally {
      Files.delete(store);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, STORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  private static JSONObject json(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        object.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return object;
  }

  /** Echoes the protocol (none for a share connection), and answers a refused upgrade with its HTTP status, not 101. */
  private static class MeetingDraft extends Draft_6455 {
    int refusal;

    MeetingDraft() {
      super(Collections.emptyList(), List.of(new Protocol(PROTOCOL), new Protocol("")));
    }

    @Override
    public Draft copyInstance() {
      return new MeetingDraft();
    }

    @Override
    public List<java.nio.ByteBuffer> createHandshake(Handshakedata handshakedata, boolean withcontent) {
      if (refusal == 0) {
        return super.createHandshake(handshakedata, withcontent);
      }
      String status = refusal + (refusal == 401 ? " Unauthorized" : refusal == 429 ? " Too Many Requests" : " Service Unavailable");
      return List.of(java.nio.ByteBuffer.wrap(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII)));
    }
  }

  private static class Member {
    final Meeting meeting;
    final String id;
    final WebSocket conn;
    boolean admitted;
    JSONArray services = new JSONArray();
    /** The name getServices gave, for a participant the settings give none. */
    String name = "";

    Member(Meeting meeting, String id, WebSocket conn) {
      this.meeting = meeting;
      this.id = id;
      this.conn = conn;
    }
  }

  private class Meeting {
    final String id;
    final JSONObject settings;
    final JSONObject people;
    boolean started;
    final Map<String, Member> members = new LinkedHashMap<>();
    final Set<String> muted = new HashSet<>();
    final Set<WebSocket> viewers = new HashSet<>();

    Meeting(String id, JSONObject settings) throws JSONException {
      this.id = id;
      this.settings = settings;
      people = settings.getJSONObject("participants");
      started = settings.optBoolean("started");
      long minutes = settings.optLong("timeLimit");
      if (started && minutes > 0) {
        timer.schedule(() -> everyone(json("event", "confEnding", "confID", id)),
            Math.max(0, minutes - 10), TimeUnit.MINUTES);
        timer.schedule(() -> end(4002), minutes, TimeUnit.MINUTES);
      }
    }

    /** 401 for an unknown participant or token, 503 before the start, 429 when the meeting is full. */
    synchronized int refusal(String participant, String auth) {
      JSONObject person = participant == null ? null : people.optJSONObject(participant);
      if (person == null || !person.optString("auth").equals(auth)) {
        return 401;
      }
      if (!started) {
        return 503;
      }
      if (!members.containsKey(participant) && members.size() >= settings.optInt("participantLimit", Integer.MAX_VALUE)) {
        return 429;
      }
      return 0;
    }

    boolean owner(String participant) {
      return "owner".equals(people.optJSONObject(participant).optString("type"));
    }

    JSONObject profile(Member member) {
      return json("name", people.optJSONObject(member.id).optString("name", member.name), "isOwner", owner(member.id));
    }

    String type(Member member) {
      return owner(member.id) ? "participant" : people.optJSONObject(member.id).optString("type");
    }

    JSONObject sessionConfig() {
      return json("name", settings.optString("name"), "participantLimit", settings.optInt("participantLimit"));
    }

    JSONObject status(String event, Member member) {
      JSONObject status = json("event", event, "confID", id, "participantID", member.id, "type", type(member),
          "profile", profile(member));
      return "participantStatus".equals(event) ? with(status, "services", member.services) : status;
    }

    private JSONObject with(JSONObject object, String key, Object value) {
      try {
        return object.put(key, value);
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }

    JSONArray participantList() {
      JSONArray list = new JSONArray();
      for (Member member : members.values()) {
        if (member.admitted) {
          list.put(json("participantID", member.id, "type", type(member), "services", member.services,
              "profile", profile(member)));
        }
      }
      return list;
    }

    /** Sends to every admitted member. */
    synchronized void everyone(JSONObject message) {
      for (Member member : members.values()) {
        if (member.admitted) {
          member.conn.send(message.toString());
        }
      }
    }

    /** A member joining before the owner waits when the settings say so, and is admitted with the owner. */
    synchronized void join(Member member) {
      Member before = members.put(member.id, member);
      if (before != null) {
        before.conn.close();
      }
      member.conn.send(json("event", "participantInfo", "type", type(member), "profile", profile(member),
          "clientConfig", clientConfig, "sessionConfig", sessionConfig()).toString());
      boolean ownerHere = false;
      for (Member present : members.values()) {
        ownerHere |= owner(present.id);
      }
      if (settings.optBoolean("waitForOwner") && !ownerHere) {
        member.conn.send(json("event", "joinHolding", "reason", "waitingForOwner").toString());
        return;
      }
      for (Member waiting : members.values()) {
        if (!waiting.admitted) {
          // a joined member sees the shared screen; getServices adds what it asks for
          waiting.admitted = true;
          waiting.services = new JSONArray().put("share");
          waiting.conn.send(json("event", "conferenceState", "participantList", participantList(),
              "sessionConfig", sessionConfig()).toString());
          everyone(status("participantStatus", waiting));
        }
      }
    }

    /** A share connection opened or closed; an opened one hears at once who shares. */
    synchronized void watch(WebSocket viewer, boolean open) {
      if (open) {
        viewers.add(viewer);
        viewer.send(settings.optString("sharer"));
      } else {
        viewers.remove(viewer);
      }
    }

    /** The meeting's share service is this server's /share/, at the port it listens on. */
    synchronized void listensAt(int port) {
      JSONObject services = settings.optJSONObject("services");
      JSONObject share = services == null ? null : services.optJSONObject("share");
      if (share != null) {
        with(share, "url", share.optString("url").replaceFirst(":\\d+/share/", ":" + port + "/share/"));
      }
    }

    synchronized void share(String sharer) {
      with(settings, "sharer", sharer);
      for (WebSocket viewer : viewers) {
        viewer.send(settings.optString("sharer"));
      }
    }

    synchronized void leave(Member member) {
      if (members.get(member.id) != member) {
        return;
      }
      members.remove(member.id);
      muted.remove(member.id);
      if (member.admitted) {
        member.services = new JSONArray();
        everyone(status("participantStatus", member));
        everyone(status("participantLeft", member));
      }
    }

    /** Closes every socket with the code, and the meeting takes no one after it. */
    synchronized void end(int code) {
      started = false;
      for (Member member : members.values()) {
        member.conn.close(code);
      }
    }

    synchronized void command(Member from, JSONObject request) throws JSONException {
      String cmd = request.optString("cmd");
      JSONObject response = json("cmd", cmd + "Response", "responseCode", 200);
      if ("getServices".equals(cmd)) {
        response.put("responseCode", started && from.admitted ? 200 : 503);
        JSONArray granted = new JSONArray();
        JSONArray asked = request.optJSONArray("services");
        JSONObject offered = settings.getJSONObject("services");
        for (int i = 0; started && from.admitted && asked != null && i < asked.length(); i++) {
          if (offered.has(asked.getString(i))) {
            response.put(asked.getString(i), offered.get(asked.getString(i)));
            granted.put(asked.getString(i));
          }
        }
        from.name = request.optString("name", from.name);
        if (response.getInt("responseCode") == 200 && !granted.toString().equals(from.services.toString())) {
          from.services = granted;
          everyone(status("participantStatus", from));
        }
      } else if ("getParticipantList".equals(cmd)) {
        response.put("participantList", participantList());
      } else if (!owner(from.id)) {
        response = json("cmd", "error", "responseCode", 403, "data", request);
      } else if (cmd.equals("muteParticipant") || cmd.equals("unmuteParticipant") || cmd.equals("dismissParticipant")) {
        Member target = members.get(request.optString("participantID"));
        if (target == null || !target.admitted) {
          response = json("cmd", "error", "responseCode", 404, "data", request);
        } else if (cmd.equals("dismissParticipant")) {
          target.conn.close(4000);
        } else {
          mute(target, cmd.equals("muteParticipant"));
        }
      } else if (cmd.equals("muteAll") || cmd.equals("unmuteAll")) {
        JSONArray unmuted = new JSONArray();
        for (Member member : members.values()) {
          if (member.admitted && !owner(member.id)) {
            mute(member, cmd.equals("muteAll"));
          } else if (member.admitted) {
            unmuted.put(member.id);
          }
        }
        everyone(cmd.equals("muteAll") ? json("event", "confMuted", "confID", id, "unmutedParticipants", unmuted)
            : json("event", "confUnmuted", "confID", id));
      } else if (cmd.equals("lockConference") || cmd.equals("unlockConference")) {
        everyone(json("event", cmd.equals("lockConference") ? "confLocked" : "confUnlocked", "confID", id));
      } else if (cmd.equals("closeConference")) {
        // the closing sockets are the answer
        end(4001);
        return;
      } else {
        response = json("cmd", "error", "responseCode", 400, "data", request);
      }
      from.conn.send(response.toString());
    }

    void mute(Member member, boolean mute) {
      if (mute ? muted.add(member.id) : muted.remove(member.id)) {
        everyone(json("event", mute ? "participantMuted" : "participantUnmuted", "confID", id,
            "participantID", member.id));
      }
    }
  }
}
