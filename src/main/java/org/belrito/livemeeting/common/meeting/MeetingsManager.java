/*
 * Runs one live meeting at a time as a lazily created singleton. It connects a LiveMeetingComm
 * session and turns its events into the Meeting model. Once the conference state arrives, it
 * requests services and fills a raw SIP config template from the response to start the VoIP call,
 * then connects screen sharing. Leaving disconnects the comm. onDisconnected then either connects
 * the queued pendingMeeting or passes the code to handleMeetingEnded, which ends the meeting or
 * starts a reconnect thread. currentMeeting, pendingMeeting, liveMeetingComm, disconnectCode and
 * the listener slots are shared between callbacks and the reconnect and disconnect threads.
 */
package org.belrito.livemeeting.common.meeting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.livemeeting.ClientConfig;
import com.belrito.livemeeting.ConfEndingEvent;
import com.belrito.livemeeting.ConferenceStateEvent;
import com.belrito.livemeeting.GetServicesResponse;
import com.belrito.livemeeting.JoinHoldingEvent;
import com.belrito.livemeeting.LiveMeetingComm;
import com.belrito.livemeeting.ParticipantInfoEvent;
import com.belrito.livemeeting.ParticipantMutedEvent;
import com.belrito.livemeeting.ParticipantStatusEvent;
import com.belrito.livemeeting.ParticipantUnmutedEvent;
import com.belrito.livemeeting.VersionControl;
import com.belrito.uss.IUssCallbacksListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.listener.MeetingControlListener;
import org.belrito.livemeeting.common.listener.MeetingInitializationListener;
import org.belrito.livemeeting.common.listener.MeetingListener;
import org.belrito.livemeeting.common.listener.ParticipantUpdatedListener;
import org.belrito.livemeeting.common.util.Analytics;

/**
 * Listens to three sources: session events from LiveMeetingComm, VoIP call events from the call
 * controller (registered in getServices), and screen-sharing state (this is passed to the sharing
 * connect in startSharing).
 */
public class MeetingsManager implements LiveMeetingComm.IListener, CallEventsListener, IUssCallbacksListener {

    /**
     * These disconnect codes are negative, so in the single int given to onMeetingEnded and
     * onMeetingInitializationFailed they stay apart from the positive HTTP codes below.
     */
    public static final int DISCONNECT_CODE_CONNECT_TO_NEW = -3;
    public static final int DISCONNECT_CODE_DEFAULT = -1;
    public static final int DISCONNECT_CODE_NO_NETWORK = -5;
    public static final int DISCONNECT_CODE_TIMEOUT = -4;
    public static final int DISCONNECT_CODE_USER_DISCONNECT = -2;
    /**
     * The HTTP codes are compared with getServices response codes and disconnect codes in
     * handleMeetingEnded; 403 and 404 are routed by GenericErrorHandler.
     */
    public static final int ERROR_CODE_HTTP_MAX_PARTICIPANTS = 429;
    public static final int ERROR_CODE_HTTP_NOT_ALLOWED = 403;
    public static final int ERROR_CODE_HTTP_PARTICIPANT_LEFT = 404;
    public static final int ERROR_CODE_HTTP_RETRY = 503;
    public static final int ERROR_CODE_MEETING_NOT_FOUND = 401;

    private static final String TAG = Log.getTagClient(MeetingsManager.class);
    /**
     * Set on the sharing service before every sharing connect in startSharing.
     */
    private static final int SHARING_PROTOCOL_VERSION = 30;
    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static MeetingsManager manager;
    /**
     * Holds an end reason until it is delivered. It is reset to DEFAULT once the control listener
     * has been told, or once getDisconnectReason reads it. When no listener is registered, the
     * code stays here for a later read.
     */
    private int disconnectCode = DISCONNECT_CODE_DEFAULT;
    // disconnect normally to connect to another meeting
    private boolean ignoreDisconnect = false;
    /**
     * Replaced by a new object on each connectMeeting and nulled by handleMeetingEnded.
     * leaveMeeting's posted callback compares against it to tell whether the comm is still the
     * same one.
     */
    private LiveMeetingComm liveMeetingComm;
    /**
     * Built from the raw template by loadConfig and filled in by getServices. reconnectCall reuses
     * the filled text, so it needs a getServices success first.
     */
    private String configStr;

    private MeetingListener meetingListener;
    private MeetingInitializationListener meetingInitializationListener;
    private MeetingControlListener meetingControlListener;
    private ParticipantUpdatedListener participantUpdatedListener;
    /**
     * The meeting being run. leaveMeeting sets it to null before the disconnect callback arrives,
     * and handleMeetingEnded uses that null as the sign of a user-initiated end.
     */
    private Meeting currentMeeting;
    /**
     * Set in two places: by startMeeting while the old comm disconnects (onDisconnected then makes
     * it current), and by handleMeetingEnded on HTTP 503 so the UI can fetch it through
     * getPendingMeeting.
     */
    private Meeting pendingMeeting;



    /**
     * At most one of each thread exists. The field is null when none is running, and the start
     * methods check that null.
     */
    private ReconnectThread reconnectThread;
    private DisconnectThread disconnectThread;
    


    /**
     * The telephony listener field is initialized before this body runs, so it is non-null when
     * registered. Because of the singleton, registration happens once.
     */
    private MeetingsManager() {
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().addNativeCallListener(listener);
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setRejectOnNativeCallAnswered();

    }

    /**
     * Synchronized so that concurrent first calls cannot create two managers, which would register
     * the native call listener twice.
     */
    public static synchronized MeetingsManager getInstance() {
        if (manager == null) {
            manager = new MeetingsManager();
        }
        return manager;
    }

    public  Meeting getCurrentMeeting() {
        return currentMeeting;
    }

    /**
     * A single slot: registering replaces any earlier listener rather than adding to it.
     */
    public void registerMeetingEndedListener(MeetingControlListener meetingControlListener) {
        this.meetingControlListener = meetingControlListener;
    }
    
    public void unregisterMeetingEndedListener() {
        meetingControlListener = null;
    }

    /**
     * Without network, the method fails at once with -5 and leaves all state untouched. With a
     * meeting already active, it leaves that meeting and queues the new one, and onDisconnected
     * connects the queued one once the old comm is gone. Otherwise it connects directly. In both
     * cases the initialization listener waits for ParticipantInfoEvent in onEvent, or for a
     * failure in handleMeetingEnded.
     */
    public void startMeeting(Meeting meeting, MeetingInitializationListener listener) {
        Log.d(TAG,"startMeeting");
        if(!LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().hasNetworkConnectivity()) {
            if (listener != null) {
                listener.onMeetingInitializationFailed(DISCONNECT_CODE_NO_NETWORK);
            }
            return;
        }
        // Drops any meeting left pending from an earlier 503, so it cannot be picked up in place
        // of this one.
        notifyMeetingHandled();
        // The new meeting ends only for its own reasons: the code and the timer of the last leave go.
        disconnectCode = DISCONNECT_CODE_DEFAULT;
        stopDisconnectThread();
        if (currentMeeting != null) {
            // A one-shot flag: the next startDisconnectThread call only clears it and does not
            // start the 15-second leave timer.
            ignoreDisconnect = true;
            leaveMeeting(MeetingsManager.DISCONNECT_CODE_CONNECT_TO_NEW);
            meetingInitializationListener = listener;
            // pendingMeeting must be set before the disconnect callback runs, because
            // onDisconnected checks it to decide between connecting and ending.
            pendingMeeting = meeting;
            //reenter the meeting after disconnect
        } else {
            meetingInitializationListener = listener;
            currentMeeting = meeting;
            connectMeeting();
        }
    }

    /**
     * Always builds a fresh comm, and sets the listener before connect so no early callback is
     * lost. It reads currentMeeting, so callers assign that first.
     */
    private void connectMeeting() {
        liveMeetingComm = new LiveMeetingComm();
        liveMeetingComm.setListener(MeetingsManager.this);
        liveMeetingComm.connect(currentMeeting.getMeetingUri(), true);
    }

    /**
     * Stops the reconnect thread first so it cannot reconnect the meeting being left. The VoIP
     * call is ended only when its state shows it is not already going down or gone. currentMeeting
     * and meetingListener are cleared before the comm disconnects. The resulting callback
     * therefore takes the "meeting was closed" branch of handleMeetingEnded and delivers the code
     * stored here.
     */
    public void leaveMeeting(int disconnectCode) {
        Log.d(TAG,"leaveMeeting");
        stopReconnectThread();
        if (currentMeeting != null) {
        	stopSharing();
        	 if (currentMeeting.getCallState() != Meeting.CALL_STATE_DISCONNECTING
                     &&  currentMeeting.getCallState() != Meeting.CALL_STATE_USER_DISCONNECTED 
                     && currentMeeting.getCallState() != Meeting.CALL_STATE_DISCONNECTED) {
        	     endCall();
        	 }
         
        }
        currentMeeting = null;
        meetingListener  = null;
        if (liveMeetingComm != null) {
            // The SIP layer is torn down before the comm, and onDisconnected later calls deinit on
            // the same controller.
            LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().disconnectSip();
            // The code is stored before disconnecting because it is only delivered later, from
            // handleMeetingEnded. Without a comm object no disconnect callback follows, so the
            // listener is told at once. A comm whose connection dropped calls nothing back either,
            // so its disconnect callback is posted here, unless the comm's own came first.
            this.disconnectCode = disconnectCode;
            final LiveMeetingComm comm = liveMeetingComm;
            if (!comm.isConnected()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Also drops the posted call when connectMeeting has since replaced the comm
                    // for a pending meeting, so the new session is not ended by the old one's
                    // callback.
                    if (liveMeetingComm == comm) {
                        // Inside the lambda, disconnectCode is this method's parameter, not the
                        // field of the same name.
                        onDisconnected(comm, disconnectCode);
                    }
                });
            }
            liveMeetingComm.disconnect();
        } else if (meetingControlListener != null) {
            meetingControlListener.onMeetingEnded(disconnectCode);
        }
    }

    /**
     * Does nothing when no meeting is active.
     */
    public void updateGuestName(String name) {
        if (currentMeeting != null) {
            currentMeeting.setGuestName(name);
        }
    }

    /**
     * Requests services only when the network is up and no reconnect thread is running. In every
     * other case, including network up with a reconnect in progress, the no-network toast is
     * shown.
     */
    public void reconnectServices() {
        if (LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().hasNetworkConnectivity()
                && reconnectThread == null) {
            getServicesWhenNeeded();
        } else {
            BackgroundToast.show(LiveMeetingApplication.getInstance(), LiveMeetingApplication.getInstance().getString(R.string.no_network));
        }
    }
    
    /**
     * Synchronized, and guarded by the meeting's downloading flag. That flag is set before the
     * request and cleared on the response, so triggers from onConnected, ConferenceStateEvent and
     * reconnectServices cannot send a second request while one is outstanding.
     */
    public synchronized void getServicesWhenNeeded() {
        if (currentMeeting != null && currentMeeting.isReadyToStart() && !currentMeeting.isDownloading()) {
            getServices();
        }
    }

    /**
     * Asks the server for audio/video, sharing and PSTN details. On success it stores them, starts
     * sharing and places the VoIP call; a 503 ends the meeting. Any other non-service response
     * only clears the downloading flag.
     */
    private void getServices() {
        if (meetingControlListener != null) {
            meetingControlListener.onMeetingInitializing();
        }
        //Sending getServices when it is required
        Log.d(TAG,"setIsDownloading:true");
        currentMeeting.setIsDownloading(true);
        // The callback reads the currentMeeting field when the response arrives, not the meeting
        // that existed when the request was sent.
        liveMeetingComm.getServices(null, currentMeeting.getDisplayName(), new String[]{"audioVideo", "share", "pstn"}, new LiveMeetingComm.IResultCallback() {

            @Override
            public void onRequestCompleted(LiveMeetingComm.IResponse response) {

                Log.d(TAG,"getServices" + response.getResponseCode());
                Log.d(TAG,"setIsDownloading:false");
                // Cleared before any branch, so that after a failed response a later
                // getServicesWhenNeeded can ask again.
                currentMeeting.setIsDownloading(false);
                // On 503, the code goes to the control listener when one exists; otherwise it is
                // kept for getDisconnectReason. The meeting itself is not cleared here.
                if (response.getResponseCode() == ERROR_CODE_HTTP_RETRY) {
                    if (meetingControlListener  != null) {
                        meetingControlListener.onMeetingEnded(ERROR_CODE_HTTP_RETRY);
                        disconnectCode = DISCONNECT_CODE_DEFAULT;
                    } else {
                        disconnectCode = ERROR_CODE_HTTP_RETRY;
                    }
                } else if (response instanceof GetServicesResponse) {
                	// The sharing URI has to be stored before startSharing, which reads it and
                	// connects only when both the URI and a sharing view are present.
                	currentMeeting.setStarted();
                	currentMeeting.setPstn((((GetServicesResponse) response).getPstn()));
                	currentMeeting.setSharingUri(((GetServicesResponse) response).getShare());
                	if (meetingListener != null) {
                	    meetingListener.onMeetingInitialized();
                	}
                    if (meetingControlListener  != null) {
                        meetingControlListener.onMeetingInitialized();
                    }
                    startSharing();
                    
                    String sipRequestUri = ((GetServicesResponse) response).getAudioVieo().getSipRequestUri();
                  
                    currentMeeting.setSipUri(sipRequestUri);
                    String sipProxyUri = ((GetServicesResponse) response).getAudioVieo().getSipOutboundProxy();
                    String domain = sipRequestUri.substring(sipRequestUri.indexOf("@") + 1);
                    // For example, "sbc.example:5061" gives address "sbc.example" and port "5061".
                    // Without a colon there is one element, so the port becomes "".
                    String[] proxy = sipProxyUri.split(":");

                    // The template is reloaded on every success, so the placeholders are replaced
                    // in fresh text and not in an already filled string from an earlier meeting.
                    loadConfig();
                    String address = proxy != null && proxy.length > 0 ? proxy[0] : "";
                    String port = proxy != null && proxy.length > 1 ? proxy[1] : "";
                    configStr =  configStr.replaceAll("%BWHOST-1%", domain);
                    configStr = configStr.replaceAll("%SBC_ADDRESS%", address);
                    configStr = configStr.replaceAll("%SBC_PORT_MOBILE%", port);
                   
                    // Registered before the call starts so that callEstablished,
                    // onLastCallTerminated and the mute and video callbacks reach this manager.
                    LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setCallEventsListener(MeetingsManager.this);
                    // No call is placed when the user hung up or a native call is active. The
                    // filled configStr is still kept, so reconnectCall can place the call later.
                    if (currentMeeting.getCallState() != Meeting.CALL_STATE_USER_DISCONNECTED && 
                            !LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isNativeCallInProgress()) {
                        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().startVoIPCall(configStr, currentMeeting.getSipUri() , currentMeeting.getToken(), currentMeeting.isVideoMuted());
                        if (meetingListener != null) {
                            meetingListener.onCallStateChanged();
                        }
                    }
                    
                }
            

                
            }
        });
    }
    
    /**
     * Reads the raw template line by line. readLine strips line endings and the lines are appended
     * with no separator, so the result has no line breaks. On a read error the text read so far is
     * kept and logged, and the reader is closed in every case.
     */
    private void loadConfig() {
        InputStream inputStream =
                LiveMeetingApplication.getInstance().getResources().openRawResource(R.raw.live_meeting_config);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read configuration", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close configuration reader", e);
            }
        }
        configStr = total.toString();
    }

	/**
	 * getConfig is filled by ParticipantInfoEvent in onEvent. On a first connect it is therefore
	 * still unset and nothing happens here, with services requested later on ConferenceStateEvent.
	 * A non-null config means an already-joined session came back, so services are requested at
	 * once.
	 */
	@Override
    public void onConnected(LiveMeetingComm comm) {
	    Log.d(TAG,"onConnected");
	    if (currentMeeting.getConfig() != null )  {
	        Log.d(TAG,"onReconnected");
	        if (currentMeeting.getCallState() != Meeting.CALL_STATE_USER_DISCONNECTED &&
	                !LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().isNativeCallInProgress()) {
	            // Marks the call as coming back only when the user did not hang up and no native
	            // call holds the line. This matches the condition under which getServices places
	            // the call.
	            currentMeeting.setCallState(Meeting.CALL_STATE_CONNECTING);
	        }
	        getServicesWhenNeeded();
	    }
    }

    /**
     * The call controller is de-initialized on every disconnect, before deciding whether a queued
     * meeting replaces the ended one.
     */
    @Override
    public void onDisconnected(LiveMeetingComm comm, int code) {
        Log.d(TAG, "onDisconnected: " +  code);
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().deinit();
        if (pendingMeeting != null) {
            // A queued meeting becomes current without handleMeetingEnded, so neither the control
            // listener nor the initialization failure path hears about the old session ending.
            currentMeeting = pendingMeeting;
            pendingMeeting = null;
            connectMeeting();
        } else {
            handleMeetingEnded(code);
        }
    }

    /**
     * Decides among four outcomes. If the user left (no current meeting), it detaches and reports
     * the stored code. If the connection failed before initialization, the initialization listener
     * gets the failure. For server-side end codes, 503 and timeout, it detaches and drops the
     * meeting. Any other code starts the reconnect thread for the same comm.
     */
    private void handleMeetingEnded(int code) {
        if (currentMeeting == null ) {
            //meeting was closed
            LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setCallEventsListener(null);
            liveMeetingComm.setListener(null);
            liveMeetingComm = null;
            if (meetingControlListener != null) {
                // Reports the code leaveMeeting stored, not the comm's own code, so the reason
                // given by the caller of leaveMeeting is what the listener sees.
                meetingControlListener.onMeetingEnded(disconnectCode);
                disconnectCode = DISCONNECT_CODE_DEFAULT;
            }
        //Connection failed before the meeting was initialized
        } else if (meetingInitializationListener != null) {
            currentMeeting = null;
        	liveMeetingComm.setListener(null); 
        	liveMeetingComm = null;
            // The listener is cleared after its call, so a later drop is no longer treated as an
            // initialization failure.
            meetingInitializationListener.onMeetingInitializationFailed(code);
            meetingInitializationListener = null;
        } else if (code == LiveMeetingComm.DismissParticipantReceived ||
        	            code == LiveMeetingComm.CloseConferenceReceived ||
        	            code == LiveMeetingComm.MaximumSessionTimeReached 
        	            || (code == ERROR_CODE_HTTP_MAX_PARTICIPANTS)
        	            || (code == ERROR_CODE_HTTP_RETRY)
        	            || (code == DISCONNECT_CODE_TIMEOUT)) {
        	// The listener is detached first, so the extra disconnect done for 503 sends nothing
        	// further into this manager.
        	liveMeetingComm.setListener(null);
            LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setCallEventsListener(null);
            if (code == ERROR_CODE_HTTP_RETRY) {
            	// For 503 the meeting is kept as pending, so the UI can fetch it with
            	// getPendingMeeting and start it again.
            	pendingMeeting = currentMeeting;
            	liveMeetingComm.disconnect();
            }
            liveMeetingComm = null;
            currentMeeting = null;
            if (meetingControlListener != null) {
                meetingControlListener.onMeetingEnded(code);
                disconnectCode = DISCONNECT_CODE_DEFAULT;
            } else {
                // With no listener to tell, the code is kept for the next getDisconnectReason
                // call.
                disconnectCode = code;
            }
        } else {
             // Any code not listed is treated as a dropped connection: the same comm is retried
             // while the meeting stays current.
             startReconnectThread();
        } 
    }
    
    /**
     * Read-and-reset: if the stored code is 503, the first call returns 503 and the next returns
     * -1 until a new code is stored.
     */
    public  int getDisconnectReason() {
        int ret =  disconnectCode;
        disconnectCode = DISCONNECT_CODE_DEFAULT;
        return ret;
    }

    /**
     * Non-null while an old comm is still disconnecting before a switch, or after a 503 until
     * notifyMeetingHandled or startMeeting clears it.
     */
    public Meeting getPendingMeeting() {
        return pendingMeeting;
    }

    public void notifyMeetingHandled() {
        pendingMeeting = null;
    }

		  /**
		   * Shows the string inside the app's custom toast layout instead of a plain text toast.
		   */
		  private void showBackgroundToast(int stringResId) {
		      Context ctx =  LiveMeetingApplication.getInstance();
		      LayoutInflater inflater = (LayoutInflater) ctx
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		      // Inflate the Layout
		      View layout = inflater.inflate(R.layout.toast_view, null);
		  
		      TextView tv = (TextView) layout.findViewById(R.id.notification_text_view);
		      tv.setText(ctx.getString(stringResId));
		      BackgroundToast.show(ctx, layout);
		  }
		  
		
		    /**
		  * Disconnect thread: once the interval (15 sec) has passed without being stopped,
		   * leaves the meeting.
		   */
		  private class DisconnectThread extends Thread {

		      /**
		       * How long the timer waits before leaving, in milliseconds.
		       */
		      private static final int DISCONNECT_INTERVAL = 15000;
		      private boolean shouldStop = false;

		      /**
		       * The flag is set before the interrupt, so when the interrupted sleep returns early,
		       * run sees the flag and skips the leave.
		       */
		      public void stopDisconnectThread() {
		          Log.v(TAG, "[reconnect] stopDisconnectThread");
		          shouldStop = true;
		          interrupt();
		      }

		      @Override
		      public void run() {
		          Log.v(TAG, "[reconnect] runDisconnectThread start");
		          try {
		              Thread.sleep(DISCONNECT_INTERVAL);
		          } catch (InterruptedException e) {

		          }
		          if (!shouldStop) {
		              // Runs on this timer thread, so leaveMeeting and any listener calls it makes
		              // happen off the main thread.
		              leaveMeeting(DISCONNECT_CODE_DEFAULT);
		          }
		      }

		  };

		    /**
		     * Called from the reconnect thread. With network, it reconnects the existing comm and
		     * stops that same thread. Because stopReconnectThread sets shouldStop and interrupts
		     * the caller, run's next check breaks the loop. Without network it does nothing, and
		     * the loop goes on counting time.
		     */
		    private void checkConnectivityState() {
		      Log.d(TAG, "[reconnect] checkConnectivityState");
		        if (LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().hasNetworkConnectivity()) {
		            Log.d(TAG, "[reconnect] hasNetwork");
		            if (meetingControlListener!= null) {
		                meetingControlListener.onMeetingInitializing();
		            }
		            liveMeetingComm.connect(currentMeeting.getMeetingUri(), true);
		            stopReconnectThread();
		        }
		    }


		    /**
		     * Synchronized with stopDisconnectThread. A set ignoreDisconnect swallows exactly one
		     * start, and an already running timer is not restarted.
		     */
		    public synchronized void startDisconnectThread() {
		      Log.v(TAG, "[reconnect] startDisconnectThread");
		      if (ignoreDisconnect) {
		          ignoreDisconnect = false;
		      } else {
		                if (disconnectThread == null) {
		                    disconnectThread = new DisconnectThread();
		                    disconnectThread.start();
		                }
		      }
		    }

		    /**
		     * Clears the field after stopping, so the next startDisconnectThread creates a fresh
		     * timer.
		     */
		    public synchronized void stopDisconnectThread() {
		        Log.v(TAG, "[reconnect] stopDisconnectThread");
		        if (disconnectThread != null) {
		          disconnectThread.stopDisconnectThread();
		          disconnectThread = null;
		        }
		    }

		    /**
		     * The field stays set until stopReconnectThread or the timeout clears it, and
		     * reconnectServices refuses to run while it is set.
		     */
		    private synchronized void startReconnectThread() {
		        Log.v(TAG, "[reconnect] startReconnectThread");
		        if (reconnectThread == null) {
		            reconnectThread =  new ReconnectThread();
		            reconnectThread.start();
		        }
		    }



		    /**
		     * Called by leaveMeeting and by checkConnectivityState on success. Nulling the field
		     * lets a later drop start a new thread.
		     */
		    private synchronized void stopReconnectThread() {
		        Log.v(TAG, "[reconnect] stopReconnectThread");
		        if (reconnectThread != null) {
		          reconnectThread.stopReconnectThread();
		          reconnectThread = null;
		        }
		    }

		    /**
		   * Reconnect thread, when running every interval (5 sec) check if a network is available,
		   * if available the attempt to reconnect.
		   *
		   */

		  private class ReconnectThread extends Thread {

		        /**
		         * Time limits in milliseconds. Each pass sleeps 5000 and then adds 5000. After 12
		         * passes reconnectTime reaches 60000, and the 13th pass ends the meeting: 13
		         * connectivity checks over about 65 seconds of sleep.
		         */
		        private static final int MAX_RECONNECT_TIME = 60000;

		      private static final int RECONNECT_INTERVAL = 5000;
		      private int reconnectTime = 0;
		      private boolean shouldStop = false;

		        /**
		         * Interrupting the thread wakes it from its sleep, so it stops without waiting out
		         * the interval.
		         */
		        public void stopReconnectThread() {
		            Log.v(TAG, "[reconnect] stopReconnectThread");
		        shouldStop = true;
		        interrupt();
		      }

		      @Override
		        public void run() {
		            while (!shouldStop) {
		                Log.v(TAG, "[reconnect] runReconnectThread loop");

		                try {
		                    Thread.sleep(RECONNECT_INTERVAL);
		                } catch (InterruptedException e) {
		                }
		                // A stop that arrives during the sleep skips the connectivity check
		                // entirely.
		                if (shouldStop) {
		                    break;
		                }
		                checkConnectivityState();
		                // checkConnectivityState stops this thread once it reconnects, so the loop
		                // must check again before counting time.
		                if (shouldStop) {
		                    break;
		                }
		                if (reconnectTime < MAX_RECONNECT_TIME) {
		                    Log.d(TAG, "[reconnect] ReconnectThread - increment time");
		                    reconnectTime = reconnectTime + RECONNECT_INTERVAL;

		                } else if (reconnectTime == MAX_RECONNECT_TIME) {
		                    //connect thread has reached its max retries, ending call
		                    Log.d(TAG, "[reconnect] ReconnectThread - end meeting");
		                    // This runs on the reconnect thread, so listener callbacks from
		                    // handleMeetingEnded arrive off the main thread. The thread goes, so
		                    // that the next meeting can reconnect.
		                    reconnectThread = null;
		                    // The timeout code is among handleMeetingEnded's end codes, so that
		                    // call does not start another reconnect thread unless an
		                    // initialization listener is still waiting.
		                    MeetingsManager.this.handleMeetingEnded(DISCONNECT_CODE_TIMEOUT);
		                    break;
		                }

		            }
		        }
		    }


		    /**
		     * Errors are only logged. Ending and retrying are driven by the codes that arrive
		     * through onDisconnected.
		     */
		    @Override
		    public void onError(LiveMeetingComm comm, int errorCode) {
		        Log.d(TAG, "onError " + errorCode);

		    }

		    @Override
		    public void onEvent(LiveMeetingComm comm, LiveMeetingComm.IEvent event) {
		        Log.d(TAG, "received event" + event.getEvent());
		        if (currentMeeting != null) {
		        // The own-profile event stores the version info for android, the self participant
		        // and the session config. The stored config is what makes a later onConnected
		        // count as a reconnect. The initialization listener hears of success here, once.
		        if (event instanceof ParticipantInfoEvent) {
		            ClientConfig config = ((ParticipantInfoEvent) event).getClientConfig();
		            VersionControl.UpgradeInfo upgradeInfo = config.getVersionControl().getUpgradeInfo().get("android");
		            currentMeeting.setVersionControl(upgradeInfo);
		          MeetingParticipant self = new MeetingParticipant(((ParticipantInfoEvent) event).getProfile(), ((ParticipantInfoEvent) event).getType(), currentMeeting.getId(), new String[0]);
		          currentMeeting.updateParticipant(self);
		          currentMeeting.setConfig(((ParticipantInfoEvent) event).getSessionConfig());
		          if (participantUpdatedListener != null) {
		          	participantUpdatedListener.onParticipantsUpdated();
		          }
		          if (meetingListener != null) {
		          		meetingListener.onOwnProfileUpdated();
		          }
		          if (meetingInitializationListener != null) {
		              meetingInitializationListener.onMeetingInitialized();
		              meetingInitializationListener = null;
		          }
		        } else  if (event instanceof JoinHoldingEvent) {
		            Log.d(TAG,"setOnHold:true");
		            currentMeeting.setOnHold(true); 
		        } else if (event instanceof ConferenceStateEvent) {
		          // The first conference state marks the server as configured and ends any holding
		          // state. It then requests services, which is the trigger on a first connect.
		          currentMeeting.updateConferenceState((ConferenceStateEvent) event);
		          String role;
		              // Relies on getSelf returning the participant stored from the earlier
		              // ParticipantInfoEvent.
		              if (currentMeeting.getSelf().getProfile().getIsOwner()) {
		                  role = "owner";
		              } else {
		                  role = currentMeeting.getSelf().getType();
		              }
		              Analytics.logActionMeetingJoined(role);
		              Log.d(TAG,"setServerConfigured:true");
		            currentMeeting.setServerConfigured(true); 
		            Log.d(TAG,"setOnHold:false");
		            currentMeeting.setOnHold(false);
		           getServicesWhenNeeded();
		              
		        } else if (event instanceof ParticipantStatusEvent) {
		          MeetingParticipant participant =  new MeetingParticipant(((ParticipantStatusEvent) event).getProfile()
                          , ((ParticipantStatusEvent) event).getType(), ((ParticipantStatusEvent) event).getParticipantID(), ((ParticipantStatusEvent) event).getServices());
		          // updateParticipant's return value drives the listener choice below. An update
		          // about self goes to onOwnProfileUpdated; a new participant goes to
		          // onParticipantJoined; one no longer in the meeting goes to onParticipantLeft.
		          // Other updates only refresh the participant list.
		          boolean isJoined = currentMeeting.updateParticipant(participant); 
		          if (participantUpdatedListener != null) {
		              participantUpdatedListener.onParticipantsUpdated();
		          }
		          if (meetingListener != null) {
		              if (participant.getParticipantId().equals(currentMeeting.getSelf().getParticipantId())) {
		                 meetingListener.onOwnProfileUpdated();
		              } else if (isJoined) {
		                 meetingListener.onParticipantJoined(participant);
		              } else if (!participant.isInMeeting()) {
		                 meetingListener.onParticipantLeft(participant);
		              }
		          }
		        } else if (event instanceof  ParticipantMutedEvent) {
		            String participantID = ((ParticipantMutedEvent) event).getParticipantID();
		            // The participant list listener is told of every mute change, while the
		            // meeting listener hears only about the own participant's mute.
		            currentMeeting.updateMuteStatus(participantID, true);
		            if (participantUpdatedListener != null) {
		                participantUpdatedListener.onParticipantsUpdated();
		            }
		            if (participantID.equals(currentMeeting.getSelf().getParticipantId()) && meetingListener != null ) {
		                meetingListener.onMuteStateChanged();
		            }
		        } else if (event instanceof  ParticipantUnmutedEvent) {
		            String participantID = ((ParticipantUnmutedEvent) event).getParticipantID();
		          currentMeeting.updateMuteStatus(participantID, false);
		          if (participantUpdatedListener != null) {
		              participantUpdatedListener.onParticipantsUpdated();
		          }
		            if (participantID.equals(currentMeeting.getSelf().getParticipantId()) && meetingListener != null ) {
		                meetingListener.onMuteStateChanged();
		            }
		        } else if(event instanceof ConfEndingEvent){
		            showBackgroundToast(R.string.meeting_time_limit_almost_reached_this_meeting_will_end_in_10_minutes);
		        }
		        }
		    }

		    
		  /**
		   * One instance per mute, unmute or dismiss request. The type picks which error toast to
		   * show.
		   */
		  private class GenericErrorHandler implements LiveMeetingComm.IResultCallback {

		      static final int TYPE_MUTE = 0;
		      static final int TYPE_UNMUTE = 1;
		      static final int TYPE_DISMISS = 2;

		      private int type;

		      public GenericErrorHandler(int type) {
		          this.type = type;
		      }

		      @Override
		      public void onRequestCompleted(LiveMeetingComm.IResponse response) {
		        int code = response.getResponseCode();
		          Log.d(TAG,"onActionFailed code:" + code);
		          // 403 and 404 go to the control listener. Every other code but success shows the
		          // toast for this handler's request type.
		          if (code == MeetingsManager.ERROR_CODE_HTTP_NOT_ALLOWED || code == MeetingsManager.ERROR_CODE_HTTP_PARTICIPANT_LEFT) {
		              if (meetingControlListener != null) {
		                    meetingControlListener.onActionFailed(code);
		              }
		          } else if (code != LiveMeetingComm.ERR_CODE_SUCCESS) {
		              // A type other than the three constants shows nothing.
		              switch (type) {
		              case TYPE_MUTE:
		                  BackgroundToast.show(LiveMeetingApplication.getInstance(), LiveMeetingApplication.getInstance().getString(R.string.mute_generic_error));
		                  break;
		              case TYPE_UNMUTE:
		                  BackgroundToast.show(LiveMeetingApplication.getInstance(), LiveMeetingApplication.getInstance().getString(R.string.unmute_generic_error));
		                  break;
		              case TYPE_DISMISS:
		                  BackgroundToast.show(LiveMeetingApplication.getInstance(), LiveMeetingApplication.getInstance().getString(R.string.dismiss_generic_error));
		                  break;
		              }
		          }
		      }
		  }


    /**
     * The participants listener is told on every update. The own-profile callback fires only when
     * the avatar key matches the own avatar URL. avatar must be non-null, since equals is called
     * on it.
     */
    public void updateAvatar(String avatar, Bitmap bitmap) {
         if (currentMeeting != null) {
             currentMeeting.setAvatar(avatar, bitmap);
             if (avatar.equals(currentMeeting.getSelf().getProfile().getAvatarUrl()) && meetingListener != null) {
                 meetingListener.onOwnProfileUpdated();
             }
             if (participantUpdatedListener != null) {
                 participantUpdatedListener.onParticipantsUpdated();
             }
         }
    }

    /**
     * Falls back to the full app name when no meeting exists, it has no config yet, or the
     * configured name is empty.
     */
    public String getMeetingName() {
        String meetingName = null;

        if (currentMeeting != null && currentMeeting.getConfig() != null ) {
            meetingName = currentMeeting.getConfig().getName();
        } 

        if (TextUtils.isEmpty(meetingName)) {
            meetingName = LiveMeetingApplication.getInstance().getString(R.string.app_name_full);
        }
        return meetingName;
    }

    /**
     * Single slot; leaveMeeting also clears it.
     */
    public void registerCallListener(MeetingListener meetingListener) {
        this.meetingListener = meetingListener;
    }

    public void unregisterCallListener() {
        meetingListener = null;

    }

    public void registerParticipantsListener(ParticipantUpdatedListener participantUpdatedListener) {
        this.participantUpdatedListener = participantUpdatedListener;
    }

    public void unregisterParticipantsListener() {
        participantUpdatedListener = null;
    }

    /**
     * The DISCONNECTING state is set before the controller ends the call. onLastCallTerminated
     * then records USER_DISCONNECTED and does not redial. Requires a current meeting.
     */
    public void endCall() {
        Log.d(TAG,"endCall");
        currentMeeting.setCallState(Meeting.CALL_STATE_DISCONNECTING);
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().endCall();
    }

    /**
     * Requires a live comm. Failures come back through GenericErrorHandler as a toast or
     * onActionFailed.
     */
    public void muteParticipant(String participantId) {
       Log.d(TAG,"muteParticipant");
       liveMeetingComm.muteParticipant(null, participantId, new GenericErrorHandler(GenericErrorHandler.TYPE_MUTE));
    }

    public void unmuteParticipant(String participantId) {
        Log.d(TAG,"unmuteParticipant");
       liveMeetingComm.unmuteParticipant(null, participantId, new GenericErrorHandler(GenericErrorHandler.TYPE_UNMUTE));
    }

    public void dismissParticipant(String participantId) {
        Log.d(TAG,"dismissParticipant");
        liveMeetingComm.dismissParticipant(null, participantId, new GenericErrorHandler(GenericErrorHandler.TYPE_DISMISS));
    }

    /**
     * The close request is sent without a result callback, and the meeting is left at once with
     * the user-disconnect code, so that code reaches the control listener.
     */
    public void closeConference() {
       Log.d(TAG,"closeConference");
       liveMeetingComm.closeConference(null, null);
       leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
    }
    
    /**
     * No result callback is passed, so a failure here is not reported.
     */
    public void muteAll() {
        liveMeetingComm.muteAll(null, null);
    }
    
    public void unmuteAll() {
        liveMeetingComm.unmuteAll(null, null);
    }


    public void executeLocalMute() {
        Log.d(TAG,"executeLocalMute");
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().executeMute();
    }

    /**
     * Reuses the configStr and SIP URI that getServices stored, so it only works after a
     * successful services response.
     */
    public void reconnectCall() {
        Log.d(TAG,"reconnectCall");
        currentMeeting.setCallState(Meeting.CALL_STATE_CONNECTING);
        LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().startVoIPCall(configStr, currentMeeting.getSipUri(), currentMeeting.getToken(), currentMeeting.isVideoMuted());
        if (meetingListener != null) {
            meetingListener.onCallStateChanged();
        }
    }

    @Override
    public void callEstablished(Call call, boolean hasBackgroundCalls) {
        Log.d(TAG,"callEstablished");
        if (currentMeeting != null) {
            int oldState = currentMeeting.getCallState();
            currentMeeting.setCallState(Meeting.CALL_STATE_CONNECTED);
            if (meetingListener != null) {
                meetingListener.onCallStateChanged();
            }
            if (oldState == Meeting.CALL_STATE_NEW || (oldState != Meeting.CALL_STATE_CONNECTED && currentMeeting.isLastLocalMute())){
                //executeLocalMute when the call state becomes established  or when last local mute exists
                executeLocalMute();
            }
        }
    }

    @Override
    public void onLastCallTerminated(boolean isRejected) {
        Log.d(TAG,"onLastCallTerminated");
        // Call events come on the VoIP thread while the main thread may leave the meeting, so the
        // meeting is read once for the whole event.
        final Meeting currentMeeting = this.currentMeeting;
        
        // A meeting without a SIP URI never had a call placed, so the event is ignored for it.
        if (currentMeeting != null && !TextUtils.isEmpty(currentMeeting.getSipUri())  ) {
            // A call ended by the user or by a native call (both set DISCONNECTING first) becomes
            // USER_DISCONNECTED with video muted. Any other end counts as a drop.
            if (currentMeeting.getCallState() == Meeting.CALL_STATE_DISCONNECTING) {
                currentMeeting.setVideoMuted(true);
                currentMeeting.setCallState(Meeting.CALL_STATE_USER_DISCONNECTED);
            } else {
                currentMeeting.setCallState(Meeting.CALL_STATE_DISCONNECTED);
            }
            // The mute state at the moment of loss is saved so that callEstablished can restore it
            // on redial.
            currentMeeting.setLastLocalMute(currentMeeting.isLocalMute());
            currentMeeting.setActiveVideo(false);
            if (meetingListener != null) {
                meetingListener.onCallStateChanged();
            }
            LiveMeetingApplication.getInstance().getIdleStateManager().onCallEnded();
            // Redials only a dropped call, only when the meeting was not left during this event,
            // and only with network.
            if(currentMeeting.getCallState() == Meeting.CALL_STATE_DISCONNECTED && currentMeeting == this.currentMeeting && LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().hasNetworkConnectivity()) {
                reconnectCall();
            }
        }
    }

    @Override
    public void updateMuteUIControls(final boolean isMuted) {
        Log.d(TAG,"updateMuteUIControls isMuted:" + isMuted);
        if (currentMeeting != null && currentMeeting.getCallState() != Meeting.CALL_STATE_NEW) {
            currentMeeting.setLocalMute(isMuted);
            if (meetingListener != null) {
                meetingListener.onMuteStateChanged();
            }
        }
    }

    @Override
    public void onVideoStarted() {
        Log.d(TAG,"onVideoStarted");
        if (currentMeeting != null) {
            currentMeeting.setActiveVideo(true);
            if (meetingListener != null) {
                meetingListener.onVideoStarted();
            }
        }
    }

    @Override
    public void onVideoStopped() {
        
        Log.d(TAG,"onVideoStopped");
        if (currentMeeting != null) {
            currentMeeting.setActiveVideo(false);
            if (meetingListener != null) {
                meetingListener.onVideoStopped();
            }
        }
    }

    @Override
    public void updateDebugText(String txt) {
        Log.d(TAG,"updateDebugText");
        if (currentMeeting != null && meetingListener != null) {
            meetingListener.updateDebugText(txt);
        }
    }
    
    
    
    /**
     * When a native call goes off-hook, an active or starting meeting call becomes DISCONNECTING,
     * so its end is recorded as USER_DISCONNECTED and is not redialed. A call already dropped
     * becomes USER_DISCONNECTED, which stops onConnected and getServices from placing it again.
     * Other states are left as they are.
     */
    private final TelephonyStateListener listener = new TelephonyStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
          //a native call went off-hook: move the meeting call state accordingly
           if (currentMeeting != null && state == TelephonyManager.CALL_STATE_OFFHOOK) {
               if (currentMeeting.getCallState() == Meeting.CALL_STATE_DISCONNECTED) {
                   currentMeeting.setCallState(Meeting.CALL_STATE_USER_DISCONNECTED);
               } else if (currentMeeting.getCallState() == Meeting.CALL_STATE_CONNECTED || 
                       currentMeeting.getCallState() == Meeting.CALL_STATE_CONNECTING ||
                       currentMeeting.getCallState() == Meeting.CALL_STATE_NEW ) {
                   currentMeeting.setCallState(Meeting.CALL_STATE_DISCONNECTING);
               }
           }
        }

    };

    /**
     * Sharing connects once both the view and the sharing URI exist. Whichever arrives last, this
     * view or the getServices response, triggers the connect.
     */
    public void initSharing(TextureView view) {
        Log.d(TAG,"initSharing");
        if (currentMeeting != null) {
            currentMeeting.setSharingView(view);
            startSharing();
        }
    }

    /**
     * Requires a current meeting. Meeting id and token are appended as a query: a sharing URI "u",
     * id 42 and token "t" give "u?uid=42&auth=t".
     */
    private void startSharing() {
        Log.d(TAG,"startSharing");
        TextureView view = currentMeeting.getSharingView();
        String mediaUri = currentMeeting.getSharingUri();
        if (view != null && !TextUtils.isEmpty(mediaUri)) {
            LiveMeetingApplication.getInstance().getUnifiedScreenSharing().useProtocolVersion(SHARING_PROTOCOL_VERSION);
            
            mediaUri += "?uid="+ currentMeeting.getId() + "&auth=" + currentMeeting.getToken();
            
            LiveMeetingApplication.getInstance().getUnifiedScreenSharing().connect(mediaUri, view, currentMeeting.getId(), this);
        }
        
    }
    
    /**
     * Disconnects sharing by meeting id; reads currentMeeting, so it must be non-null.
     */
    private void stopSharing() {
        Log.d(TAG,"stopSharing");
        LiveMeetingApplication.getInstance().getUnifiedScreenSharing().disconnect(currentMeeting.getId());
    }
    
    @Override
    public void onStateChanged(int state, int error, String room) {
       Log.d(TAG,"onStateChanged state:" + state);
       if (currentMeeting != null) {
           if (state == 9 || error != 0) {
               if (error != 0 && meetingListener != null) {
                   meetingListener.onSharingError(error);
               }
               currentMeeting.setActiveSharing(false);
           } else if (state ==  6) {
               currentMeeting.setActiveSharing(true); 
           } else if (state ==  0 || state == 8) {
               currentMeeting.setActiveSharing(false);
           }
           if (meetingListener != null) {
               meetingListener.onSharingStateUpdated();
           }
       }
    }

   
    @Override
    public void onSharerInfoUpdate(int state, String room, String sharerId) {
        Log.d(TAG,"onSharerInfoUpdate " + sharerId);
        if (meetingListener != null) {
            if (state ==  0) {
                String sharerName = sharerId;
                //presenter
                ArrayList<MeetingParticipant> list = currentMeeting.getParticipants();
                for (MeetingParticipant part : list) {
                   if (sharerId.equals(part.getParticipantId())) {
                       sharerName = part.getProfile().getName();
                       break;
                   }
                }
                meetingListener.onSharingStarted(sharerName);
            }
        }
    }

    @Override
    public void onRatioUpdated(double ratio, String room) {
        Log.d(TAG,"onRatioUpdated");
        if (meetingListener != null) {
            meetingListener.onRatioUpdated(ratio);
        }
    }


    //UNUSED CALL EVENTS
    
    @Override
    public void videoStarted() {}

	@Override
	public void onSpeakerPhoneSwitched(boolean source) {
		
	}

	@Override
	public void updateAudioSourceUI() {
		
		
	}

	@Override
	public void onVideoRemoved(Call call) {
		
		
	}

	@Override
	public void removeVideoLayout() {
	
	
	}
	
	/**
	 * Left empty: the VideoUpgradeListener passed in is not called from here.
	 */
	@Override
	public void createVideoAcceptDialog(Call call, VideoUpgradeListener listener) {
		
		
	}

	@Override
	public void removeVideoAcceptDialog() {
		
		
	}
	
	@Override
	public void downgradedToAudio() {
		
		
	}

	@Override
	public void updateCallsUI(Call currentCall, boolean isChanged) {
		
		
	}

	@Override
	public void updateBackgroundView(Call ringingCall, Call foregroundCall) {
		
		
	}

	@Override
	public void refreshCallFunctions() {
		
		
	}

	@Override
	public void updateVideoLayout(Call call) {
		
		
	}

	@Override
	public void dismissCallDialogs() {
		
		
	}

	@Override
	public void rebuildBackgroundCalls(Call currentCall) {
		
		
	}

	@Override
	public void updateCallQuality(int quality, boolean forMergedCall) {
		
		
	}

	@Override
	public void updateCallHoldAndVideoButtons(Call currentCall) {
		
		
	}

	@Override
	public void onTimeChanged(String time) {
		
		
	}

	@Override
	public void onCallStatusCallingOrRinging(boolean ringing, Call holdingCall) {
		
		
	}

	@Override
	public void onCallStatusEarlyMedia(Call holdingCall) {
		
		
	}
	

	@Override
	public void onCallStatusIncall(boolean updateMenu, boolean callSessionMerged) {
		
		
	}

	@Override
	public void onCallStatusHold(boolean remotehold) {
		
		
	}

	@Override
	public void onCallStatusResume() {
		
		
	}

	@Override
	public void onCallStatusHandover() {
		
		
	}

	@Override
	public void onCallStatusEndRequested() {
		
		
	}


}
