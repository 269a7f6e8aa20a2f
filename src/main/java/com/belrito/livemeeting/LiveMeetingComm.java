package com.belrito.livemeeting;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.core.Logger;
import com.belrito.websockets.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMeetingComm {
  private static final String TAG = "LiveMeetingComm";

  public static final int ERR_CODE_SUCCESS = 200;
  public static final int ERR_CODE_SERVICE_UNAVAILABLE = 503;
  public static final int ERR_CODE_REQUEST_TIMEOUT = 408;

  public static final int DismissParticipantReceived = 4000;
  public static final int CloseConferenceReceived = 4001;
  public static final int MaximumSessionTimeReached = 4002;

  private static final byte[] PING_PAYLOAD = new byte[]{0x6f, 0x6b};
  private static final int PING_INTERVAL = 15000; //ms
  private static final int PONG_TIMEOUT = 30000; //ms

  private static final String DEFAULT_PROTOCOL_VERSION = "vnd.belrito.livemeeting.lms.v1";

  private static final List<IResponseParser> RESPONSE_FACTORY;

  static {
    final List<IResponseParser> response_parsers = new ArrayList<>();
    response_parsers.add(new ErrorResponse.Parser());
    response_parsers.add(new GetServicesResponse.Parser());
    response_parsers.add(new GetParticipantListResponse.Parser());
    response_parsers.add(new GenericResponse.Parser());//Keep this one the last !!!
    RESPONSE_FACTORY = response_parsers;
  }

  private static final List<IEventParser> EVENT_FACTORY;

  static {
    final List<IEventParser> event_parsers = new ArrayList<>();
    event_parsers.add(new ParticipantStatusEvent.Parser());
    event_parsers.add(new ParticipantLeftEvent.Parser());
    event_parsers.add(new ConfLockedEvent.Parser());
    event_parsers.add(new ConfUnlockedEvent.Parser());
    event_parsers.add(new ConfStartedEvent.Parser());
    event_parsers.add(new ConfClosedEvent.Parser());
    event_parsers.add(new ConfEndingEvent.Parser());
    event_parsers.add(new ParticipantMutedEvent.Parser());
    event_parsers.add(new ParticipantUnmutedEvent.Parser());
    event_parsers.add(new ConfMutedEvent.Parser());
    event_parsers.add(new ConfUnmutedEvent.Parser());
    event_parsers.add(new ParticipantInfoEvent.Parser());
    event_parsers.add(new ConferenceStateEvent.Parser());
    event_parsers.add(new JoinHoldingEvent.Parser());
    event_parsers.add(new GenericEvent.Parser());//Keep this one the last !!!
    EVENT_FACTORY = event_parsers;
  }

  private final WSCallback m_callback = new WSCallback();
  private final Handler m_handler = new Handler(Looper.getMainLooper());
  private final List<Request> m_requests = new ArrayList<>();
  private String m_version = DEFAULT_PROTOCOL_VERSION;
  /**
   * When true, a null or invalid event or response closes the socket with 1002 instead of being
   * delivered.
   */
  private boolean m_disconnectOnProtocolError = false;
  private IListener m_listener;
  private WebSocket m_socket;

  public void setDisconnectOnProtocolError(boolean disconnect) {
    m_disconnectOnProtocolError = disconnect;
  }

  private final Runnable m_pingTask = new Runnable() {
    @Override
    public void run() {
      if (isConnected()) {
        Logger.d(TAG, "Send PING");
        //Auto-respond requests older than 2 seconds are completed on the next PONG
        final long now = System.currentTimeMillis();
        synchronized (m_requests) {
          for (Request req : m_requests) {
            // Only auto-respond requests that are over 2 s old when a ping goes out get flagged. A
            // request sent 1 s before the ping is not flagged, so it waits a further cycle of
            // about 15 s plus the PONG round trip.
            if (req.m_autoRespond && !req.m_waitPong && ((now - req.m_timestamp) > 2000)) {
              req.m_waitPong = true;
            }
          }
        }

        //I keep this synchronized to ensure PONG timer is started right after
        //calling WebSocket.ping(...). Otherwise there may be a race condition (sort of)...
        //1) main task timer goes off and calls cliet.ping(...)
        //2) another timer goes off and tries to disconnect because of timeout
        //3) main task timer cancels disconnect timer because of reception of PONG
        synchronized (LiveMeetingComm.this) {
          m_socket.ping(PING_PAYLOAD);
          // initiatePing cancels this when the PONG arrives. If no PONG comes within 30 s, the
          // connection is closed.
          m_handler.postDelayed(m_waitPongTask, PONG_TIMEOUT);
        }
      }
    }
  };

  private final Runnable m_waitPongTask = new Runnable() {
    @Override
    public void run() {
      // Takes the same lock as the ping send, and checks the connection again because disconnect
      // may already have run.
      synchronized (LiveMeetingComm.this) {
        if (isConnected()) {
          Logger.e(TAG, "PONG timeout reached.Closing connection !");
          disconnect();
        }
      }
    }
  };

  private class WSCallback implements WebSocket.Callback {
    StringBuilder m_jsonBuffer = null;

    @Override
    public void onConnected(WebSocket socket) {
      initiatePing();

      m_handler.post(new Runnable() {
        @Override
        public void run() {
          final IListener listener = listener();
          if (listener != null) {
            listener.onConnected(LiveMeetingComm.this);
          }
        }
      });
    }

    @Override
    public void onDisconnected(WebSocket socket) {
      // The close code is read now, while the socket still exists. The disconnect() posted below
      // releases it.
      final int code = socket.getCloseCode();
      //We need to completely disconnect in all cases: either the disconnection happended by Server request or by a connection failure
      m_handler.post(new Runnable() {
        @Override
        public void run() {
          // Any close, whether the server asked for it or the connection failed, goes through
          // disconnect(). That stops pinging and fails pending requests.
          disconnect();
          final IListener listener = listener();
          if (listener != null) {
            listener.onDisconnected(LiveMeetingComm.this, code);
          }
        }
      });
    }

    @Override
    public void onStateChanged(WebSocket socket, int state) {
      //Not used
    }

    @Override
    public void onTextMessageReceived(WebSocket socket, String message) {
      //Now we may receive a concatenated JSON messages in one TCP packet.
      //But we don't know boundaries, so we should split the buffer.
      if (m_jsonBuffer == null) {
        m_jsonBuffer = new StringBuilder();
      }

      m_jsonBuffer.append(message);

      // Each pass hands one complete object to processJSONMessage and removes it from the buffer.
      // The loop stops when only a partial object or nothing is left; a partial object stays
      // buffered until the next text frame completes it.
      while (true) {
        final String wholeMsg = m_jsonBuffer.toString();
        final int jsonSize = getJsonSize(wholeMsg);

        if (jsonSize == -1) {
          break;
        }

        final String jsonMsg = m_jsonBuffer.substring(0, jsonSize);
        processJSONMessage(jsonMsg);

        // The object is removed even when it failed to parse, because processJSONMessage catches
        // JSONException. A malformed object is dropped rather than retried on every frame.
        m_jsonBuffer.delete(0, jsonSize);
      }
    }

    @Override
    public void onBinaryMessageReceived(WebSocket socket, byte[] message) {
      //Binary data is ignored
      Logger.d(TAG, "Binary data received");
    }

    @Override
    public void onError(WebSocket socket, final int errorCode) {
      m_handler.post(new Runnable() {
        @Override
        public void run() {
          final IListener listener = listener();
          if (listener != null) {
            listener.onError(LiveMeetingComm.this, errorCode);
          }
        }
      });
    }

    @Override
    public void onPong(WebSocket socket, byte[] data) {
      //Now we need to complete automatically all pending requests that were waiting for PONG
      Logger.d(TAG, "Received PONG");
      synchronized (m_requests) {
        final ArrayList<Request> completedRequests = new ArrayList<>();
        // Flagged requests are removed from the queue before their callbacks are posted. A real
        // server reply that arrives later finds no match and is only logged.
        for (Request req : m_requests) {
          if (req.m_waitPong) {
            completedRequests.add(req);
          }
        }

        if (completedRequests.size() > 0) {
          m_requests.removeAll(completedRequests);
          m_handler.post(new Runnable() {
            @Override
            public void run() {
              for (Request req : completedRequests) {
                // This success response is built locally from the stored request. Its content does
                // not come from the server.
                IResponse resp = new SuccessResponse(req.m_name, LiveMeetingComm.ERR_CODE_SUCCESS, req.m_request);
                req.m_callback.onRequestCompleted(resp);
              }
            }
          });
        }
      }

      initiatePing();
    }

    private void processJSONMessage(String message) {
      try {
        final JSONObject json = new JSONObject(message);
        // A message with both an "event" and a "cmd" key is treated as an event.
        if (json.has("event")) {
          final IEvent event = parseEvent(json);
          m_handler.post(new Runnable() {
            @Override
            public void run() {
              IListener listener = null;
              synchronized (LiveMeetingComm.this) {
                // With m_disconnectOnProtocolError off, onEvent can receive a null event or one
                // whose isValid() is false. Listeners must handle both.
                if (m_disconnectOnProtocolError && (event == null || !event.isValid())) {
                  disconnect(CloseCodeProtocolError);
                } else {
                  listener = m_listener;
                }
              }
              // called outside the lock, as listener() tells
              if (listener != null) {
                listener.onEvent(LiveMeetingComm.this, event);
              }
            }
          });
        } else if (json.has("cmd")) {
          final IResponse resp = parseCommandResponse(json);
          final Request req = popRequest(resp);

          if (req != null) {
            m_handler.post(new Runnable() {
              @Override
              public void run() {
                if (m_disconnectOnProtocolError && (resp == null || !resp.isValid())) {
                  disconnect(CloseCodeProtocolError);
                } else {
                  // With the flag off, the callback can receive a response whose isValid() is
                  // false.
                  req.m_callback.onRequestCompleted(resp);
                }
              }
            });
          } else {
            Logger.e(TAG, "Can't find the request for response: " + message);

            // A response that matches no request still closes the connection with 1002 when it is
            // invalid and the flag is on.
            if (m_disconnectOnProtocolError && (resp == null || !resp.isValid())) {
              m_handler.post(new Runnable() {
                @Override
                public void run() {
                  disconnect(CloseCodeProtocolError);
                }
              });
            }
          }
        } else {
          Logger.e(TAG, "Unknown message received:" + message);
        }
      } catch (JSONException e) {
        //Ok, this is bad, this means that the server does not follow the protocol.
        Logger.e(TAG, "Error parsing response:" + message, e);
      }
    }
  }

  public void setVersion(String version) {
    m_version = version;
  }

  /**
   * The listener, read under the lock. Its callbacks run outside the lock: a listener that waits
   * for a lock of its own (as MeetingsManager.getServicesWhenNeeded does) would otherwise deadlock
   * with a thread that holds that lock and calls into this client.
   */
  private synchronized IListener listener() {
    return m_listener;
  }

  public synchronized void setListener(IListener listener) {
    m_listener = listener;
  }

  /**
   * Returns false when a live socket already exists; a stale socket is torn down first. True only
   * means open() accepted the request, and the listener's onConnected follows later. Exceptions
   * during creation are logged and return false.
   */
  public synchronized boolean connect(String url, boolean ignoreSSLErrors) {
    if (m_socket != null) {
      if (m_socket.isValid()) {
        return false;
      } else {
        disconnect();
      }
    }

    boolean res = false;

    try {
      // A null or empty version falls back to the default subprotocol.
      final String[] protocol = {TextUtils.isEmpty(m_version) ? DEFAULT_PROTOCOL_VERSION : m_version};
      m_socket = new WebSocket();
      m_socket.addCallback(m_callback);
      res = m_socket.open(url, protocol, null, ignoreSSLErrors);
    } catch (Exception e) {
      Logger.e(TAG, "Error creating websocket", e);
    }

    return res;
  }

  public void disconnect() {
    disconnect(CloseCodeNormal);
  }

  public synchronized void disconnect(final int closeCode) {
    if (m_socket != null) {
      terminatePing();

      // Once the callback is removed, this object no longer handles socket notifications. The
      // listener learns of this close through the post below, which carries closeCode.
      m_socket.removeCallback(m_callback);

      if (m_socket.isValid()) {
        m_socket.close();

        m_handler.post(new Runnable() {
          @Override
          public void run() {
            final IListener listener = listener();
            if (listener != null) {
              listener.onDisconnected(LiveMeetingComm.this, closeCode);
            }
          }
        });
      }

      m_socket.release();
      m_socket = null;

      // Every request still pending is failed with 503 and -1 on the main thread. Each completion
      // path removes its requests from the queue first, so no request is completed twice.
      synchronized (m_requests) {
        if (!m_requests.isEmpty()) {
          final ArrayList<Request> failedRequests = new ArrayList<>();
          failedRequests.addAll(m_requests);
          m_requests.clear();
          m_handler.post(new Runnable() {
            @Override
            public void run() {
              for (Request req : failedRequests) {
                IResponse resp = new ErrorResponse(req.m_name, ERR_CODE_SERVICE_UNAVAILABLE, -1, req.m_request);
                req.m_callback.onRequestCompleted(resp);
              }
            }
          });
        }
      }
    }
  }

  public synchronized boolean isConnected() {
    return m_socket != null && m_socket.isValid();
  }

  public synchronized boolean getServices(String src, String name, String[] services, IResultCallback callback) {
    Logger.d(TAG, "getServices: src=" + src + ",name=" + name + ", services=" + services);
    boolean res = false;

    if (services == null || services.length == 0) {
      Logger.e(TAG, "'services' should not be empty");
    } else if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "getServices");
        req.put("src", src);
        req.put("name", name);

        JSONArray serv = new JSONArray();
        for (String service : services) {
          serv.put(service);
        }
        req.put("services", serv);

        // autoRespond is false, so a PONG never completes this request. Only a server reply, a
        // matched error, or disconnect completes it.
        res = sendRequest(new Request("getServices", false, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  public boolean muteParticipant(String src, String participantID, IResultCallback callback) {
    Logger.d(TAG, "muteParticipant: src=" + src + ",participantID=" + participantID);
    boolean res = false;

    if (TextUtils.isEmpty(participantID)) {
      Logger.e(TAG, "'participantID' should not be empty");
    } else if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "muteParticipant");
        req.put("src", src);
        req.put("participantID", participantID);

        // autoRespond is true. If no reply arrives first, the request is completed with a local
        // 200 on the first PONG that follows a ping sent when the request was over 2 s old.
        res = sendRequest(new Request("muteParticipant", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  public boolean unmuteParticipant(String src, String participantID, IResultCallback callback) {
    Logger.d(TAG, "unmuteParticipant: src=" + src + ",participantID=" + participantID);
    boolean res = false;

    if (TextUtils.isEmpty(participantID)) {
      Logger.e(TAG, "'participantID' should not be empty");
    } else if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "unmuteParticipant");
        req.put("src", src);
        req.put("participantID", participantID);

        res = sendRequest(new Request("unmuteParticipant", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  public boolean dismissParticipant(String src, String participantID, IResultCallback callback) {
    Logger.d(TAG, "dismissParticipant: src=" + src + ",participantID=" + participantID);
    boolean res = false;

    if (TextUtils.isEmpty(participantID)) {
      Logger.e(TAG, "'participantID' should not be empty");
    } else if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "dismissParticipant");
        req.put("src", src);
        req.put("participantID", participantID);

        res = sendRequest(new Request("dismissParticipant", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  @Deprecated
  public boolean lockConference(String src, IResultCallback callback) {
    Logger.d(TAG, "lockConference: src=" + src);
    boolean res = false;

    if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "lockConference");
        req.put("src", src);

        res = sendRequest(new Request("lockConference", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  @Deprecated
  public boolean unlockConference(String src, IResultCallback callback) {
    Logger.d(TAG, "unlockConference: src=" + src);
    boolean res = false;

    if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "unlockConference");
        req.put("src", src);

        res = sendRequest(new Request("unlockConference", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  public boolean closeConference(String src, IResultCallback callback) {
    Logger.d(TAG, "closeConference: src=" + src);
    boolean res = false;

    if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "closeConference");
        req.put("src", src);

        res = sendRequest(new Request("closeConference", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  @Deprecated
  public boolean subscribeConference(String src, String[] events, IResultCallback callback) {
    Logger.d(TAG, "subscribeConference: src=" + src + ", events=" + events);
    boolean res = false;

    if (events == null || events.length == 0) {
      Logger.e(TAG, "'events' should not be empty");
    } else if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "subscribeConference");
        req.put("src", src);

        JSONArray eventList = new JSONArray();
        for (String event : events) {
          eventList.put(event);
        }
        req.put("events", eventList);

        res = sendRequest(new Request("subscribeConference", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  @Deprecated
  public boolean getParticipantList(String src, IResultCallback callback) {
    Logger.d(TAG, "getParticipantList: src=" + src);
    boolean res = false;

    if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "getParticipantList");
        req.put("src", src);

        // autoRespond is false, so only a server reply, a matched error, or disconnect completes
        // this request.
        res = sendRequest(new Request("getParticipantList", false, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  public boolean muteAll(String src, IResultCallback callback) {
    Logger.d(TAG, "muteAll: src=" + src);
    boolean res = false;

    if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "muteAll");
        req.put("src", src);

        res = sendRequest(new Request("muteAll", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  public boolean unmuteAll(String src, IResultCallback callback) {
    Logger.d(TAG, "unmuteAll: src=" + src);
    boolean res = false;

    if (!isConnected()) {
      Logger.e(TAG, "Not connected !");
    } else {
      try {
        JSONObject req = new JSONObject();
        req.put("cmd", "unmuteAll");
        req.put("src", src);

        res = sendRequest(new Request("unmuteAll", true, req, callback == null ? m_dummyCallback : callback));
      } catch (JSONException e) {
        Logger.e(TAG, "JSON error:", e);
      }
    }

    return res;
  }

  /**
   * Runs on connect and on every PONG. It clears the pending PONG timeout and arms the next ping,
   * so each ping goes out 15 s after the previous PONG rather than on a fixed clock.
   */
  private synchronized void initiatePing() {
    m_handler.removeCallbacks(m_waitPongTask);
    m_handler.postDelayed(m_pingTask, PING_INTERVAL);
  }

  /**
   * Stops both the next ping and any pending PONG timeout, so that neither timer fires after the
   * socket is released.
   */
  private synchronized void terminatePing() {
    m_handler.removeCallbacks(m_waitPongTask);
    m_handler.removeCallbacks(m_pingTask);
  }

  /**
   * The request is queued before it is sent, so a reply that arrives right after the send can find
   * it.
   */
  private synchronized boolean sendRequest(Request req) {
    boolean res = false;

    synchronized (m_requests) {
      m_requests.add(req);
    }

    try {
      // The body goes out pretty-printed with a 2-space indent.
      res = m_socket.sendTextMessage(req.m_request.toString(2));
    } catch (JSONException e) {
      Logger.e(TAG, "JSON error:", e);
    }
    if (!res) {
      // a request that did not go out waits for no reply
      synchronized (m_requests) {
        m_requests.remove(req);
      }
    }
    return res;
  }

  private IEvent parseEvent(JSONObject json) throws JSONException {
    final String event = json.getString("event");
    IEvent result = null;

    // The first parser that returns non-null wins. A parser placed after one that accepts the same
    // name is never reached.
    for (IEventParser parser : EVENT_FACTORY) {
      result = parser.parseEvent(event, json);

      if (result != null) {
        break;
      }
    }

    return result;
  }

  private IResponse parseCommandResponse(JSONObject json) throws JSONException {
    final String cmd = json.getString("cmd");
    IResponse result = null;
    // Same first-match rule as parseEvent.
    for (IResponseParser parser : RESPONSE_FACTORY) {
      result = parser.parseResponse(cmd, json);

      if (result != null) {
        break;
      }
    }

    return result;
  }

  /**
   * Takes the oldest pending request whose name equals the response command and removes it from
   * the queue. A null response returns null, so request callbacks are never handed a null
   * response.
   */
  private Request popRequest(IResponse resp) {
    Request result = null;

    synchronized (m_requests) {
      if (resp == null) {
        return result;
      }

      final String command = resp.getCommand();
      final ListIterator<Request> iter = m_requests.listIterator();
      while (iter.hasNext()) {
        final Request curr = iter.next();
        if (TextUtils.equals(curr.m_name, command)) {
          iter.remove();
          result = curr;
          break;
        }
      }

      //An unmatched error response is paired with the first request in queue.
      if (result == null && !m_requests.isEmpty()
            && (TextUtils.equals(command, "error"))) {
        result = m_requests.remove(0);
      }
    }

    return result;
  }

  /**
   * @param message
   * @return Returns size of JSON material in the given string,
   * or -1 if there is no well formed JSON
   */
  private static int getJsonSize(String message) {
    // Finds the first complete top-level object by counting braces outside quoted text. For
    // {"a":1}{"b" the brace at index 6 balances the single opening brace, so 7 is returned and
    // {"b" is left for later. Any characters before the first '{' are counted in the size.
    int result = -1;
    if (message == null) {
      return result;
    }

    final int len = message.length();
    boolean inString = false;
    char c;
    char strTerminator = 0;
    int openBrackets = 0;
    int closeBrackets = 0;
    for (int i = 0; i < len; i++) {
      c = message.charAt(i);

      if (inString) {//Must handle ' or " terminators...to ensure a '{' or '}' within the string is not considered
        if (c == strTerminator) {
          inString = false;
          strTerminator = 0;
        } else if (c == '\\') {
          // A backslash inside a string skips the next character, so an escaped quote does not end
          // the string.
          i++;
        }
      } else if (c == '"' || c == '\'') {
        inString = true;
        strTerminator = c;
      } else if (c == '{') {
        openBrackets++;
      } else if (c == '}') {
        if (openBrackets == ++closeBrackets) {
          result = i + 1;
          break;
        }
      }
    }

    return result;
  }

  /**
   * One pending command. m_timestamp is the creation time used for the 2 s age check, and
   * m_waitPong marks the request for completion on the next PONG.
   */
  private static class Request {
    String m_name;
    JSONObject m_request;
    IResultCallback m_callback;
    long m_timestamp;
    boolean m_waitPong;
    boolean m_autoRespond;

    Request(String name, boolean autoRespond, JSONObject request, IResultCallback callback) {
      m_name = name;
      m_request = request;
      m_callback = callback;
      m_timestamp = System.currentTimeMillis();
      m_waitPong = false;
      m_autoRespond = autoRespond;
    }
  }

  public static final int CloseCodeNormal = 1000; //	1000 Normal Closure	The basic close code that defines its purpose.
  public static final int CloseCodeGoingAway = 1001; //1001 Going Away	The visited endpoint is going away or the browser is navigating away from a page,
  public static final int CloseCodeProtocolError = 1002; //1002 Protocol error	The peer is terminating the connection due to a protocol error.
  public static final int CloseCodeDatatypeNotSupported = 1003; //1003 Datatype Not Supported	The peer is terminating the connection because they got a data type they cannot accept.
  public static final int CloseCodeReserved1004 = 1004; //1004 Reserved	This is reserved.
  public static final int CloseCodeMissingStatusCode = 1005; //1005 Missing Status Code	No status code was provided by the browser even though one was expected.
  public static final int CloseCodeAbnormalDisconnection = 1006; //1006 Abnormal Closure	A WebSocket connection was closed abnormally (that is, with no close frame being sent) when an error occurred.
  public static final int CloseCodeWrongDatatype = 1007; //1007 Wrong Datatype	This occurs when the peer is terminating the connection because they got data of the wrong type.
  public static final int CloseCodePolicyViolated = 1008; //1008 Policy Violated	This is a generic status code that can be returned when there is no other more suitable status code (e.g. 1003 or 1009) or if there is a need to hide specific details about the policy.
  public static final int CloseCodeTooMuchData = 1009; //1009 Too Much Data	The peer is terminating the connection because they got a message that is too big to handle. (sounds more like an attack)
  public static final int CloseCodeMissingExtension = 1010; //1010 Missing Extension	The client terminates the connection because it expected the server to negotiate one or more extension, but the server did not.
  public static final int CloseCodeBadOperation = 1011; //1011 Bad Operation	The server is terminating the connection because it encountered an unexpected condition that prevented it from fulfilling the request.
  public static final int CloseCodeTlsHandshakeFailed = 1015; //1015 TLS Handshake Failed indicates that the connection was closed due to a failure to perform a TLS handshake

  public interface IListener {
    void onConnected(LiveMeetingComm client);

    void onDisconnected(LiveMeetingComm client, int errorCode);

    void onError(LiveMeetingComm client, int errorCode);

    void onEvent(LiveMeetingComm client, IEvent event);
  }

  public interface IResultCallback {
    void onRequestCompleted(IResponse response);
  }

  public interface IResponse {
    boolean isValid();

    String getCommand();

    int getResponseCode();
  }

  public interface IEvent {
    boolean isValid();

    String getEvent();
  }

  //Used when the caller passes no callback; only logs the result.
  private final IResultCallback m_dummyCallback = new IResultCallback() {
    @Override
    public void onRequestCompleted(IResponse response) {
      Logger.d(TAG, "Request completed. cmd=" + response.getCommand() + ", responseCode=" + response.getResponseCode());
    }
  };
}
