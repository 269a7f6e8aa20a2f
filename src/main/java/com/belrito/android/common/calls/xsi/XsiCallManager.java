package com.belrito.android.common.calls.xsi;

import android.app.Activity;

import com.belrito.android.common.activity.ICallActivity;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.XsiSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Controls the user's calls on other devices over XSI, through the XsiRequestManager the
 * controller was configured with. It learns the calls from the call requests (on initXsiCallLogic,
 * after each command, and every few seconds while a listener is set), sends the commands on its
 * worker thread and tells the listeners what became of the calls.
 */
public class XsiCallManager {

    private static final String TAG = Log.getTagClient(XsiCallManager.class);

    /**
     * The clock is told each tick, the calls are read again each REFRESH_TICKS ticks.
     */
    private static final long TICK_MILLIS = 1000;
    private static final int REFRESH_TICKS = 3;

    private static final String PERSONALITY_TERMINATOR = "Terminator";
    private static final String STATE_ALERTING = "Alerting";

    private interface XsiCommand {
        void run() throws XsiException;
    }

    private final XsiRequestManager xsiRequestManager;
    private final ScheduledThreadPoolExecutor worker;
    private ScheduledFuture<?> ticks;
    private int tickCount;

    /**
     * The calls learned last, by id; read and written on the worker thread only.
     */
    private Map<String, XsiCall> calls = new HashMap<String, XsiCall>();
    private XsiConference conference;

    private volatile XsiCall currentCall;
    private volatile XsiCall backgroundCall;
    private volatile XsiCall waitingCall;
    private String describedCalls = "";
    private boolean describedHeld;

    /**
     * The call placed for a conference, and the call (or conference) it joins once it is
     * answered; worker thread only.
     */
    private String joiningCallId;
    private XsiCall joinedCall;

    private volatile XsiCallEventsListener uiListener;
    private volatile TriggerXsiCallControlUiListener triggerUIListener;

    public XsiCallManager(XsiRequestManager xsiRequestManager) {
        this.xsiRequestManager = xsiRequestManager;
        worker = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "XsiCallManager");
            thread.setDaemon(true);
            return thread;
        });
        // the thread ends when idle, so a replaced manager leaves none behind
        worker.setKeepAliveTime(10, TimeUnit.SECONDS);
        worker.allowCoreThreadTimeOut(true);
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    // ---- listeners

    public void setUIListener(XsiCallEventsListener listener) {
        uiListener = listener;
        updateTicks();
    }

    public void removeUIListener() {
        uiListener = null;
        updateTicks();
    }

    public void setTriggerUIListener(TriggerXsiCallControlUiListener listener) {
        triggerUIListener = listener;
        updateTicks();
    }

    public void removeTriggerUIListener() {
        triggerUIListener = null;
        updateTicks();
    }

    /**
     * Learns the user's calls now; the trigger listener is told when there are any.
     */
    public void initXsiCallLogic() {
        if (xsiRequestManager != null) {
            worker.execute(() -> refresh(false, true));
        }
    }

    private synchronized void updateTicks() {
        boolean listened = uiListener != null || triggerUIListener != null;
        if (listened && ticks == null && xsiRequestManager != null) {
            ticks = worker.scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        } else if (!listened && ticks != null) {
            ticks.cancel(false);
            ticks = null;
        }
    }

    private void tick() {
        XsiCall call = currentCall;
        XsiCallEventsListener listener = uiListener;
        if (listener != null && call != null && call.getAnswerTime() != Long.MAX_VALUE) {
            listener.onTimeChanged(CallController.formatDuration(System.currentTimeMillis() - call.getAnswerTime()));
        }
        if (++tickCount % REFRESH_TICKS == 0) {
            refresh(false, false);
        }
    }

    // ---- queries

    /**
     * Whether one of the user's calls runs on another device (a waiting call alone is none).
     */
    public boolean hasCall() {
        return currentCall != null;
    }

    public XsiCall getCurrentCall() {
        return currentCall;
    }

    public XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    public XsiCall getWaitingCall() {
        return waitingCall;
    }

    public boolean hasConference() {
        XsiCall current = currentCall;
        XsiCall background = backgroundCall;
        return (current != null && current.isConference()) || (background != null && background.isConference());
    }

    public boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    /**
     * Whether the current call can be held and transferred (not while it still alerts).
     */
    public boolean isCallControlEnabled() {
        XsiCall current = currentCall;
        return current != null && current.hasCallControl();
    }

    // ---- commands

    public void toggleHold() {
        final XsiCall current = currentCall;
        command(() -> {
            if (current == null) {
                return;
            }
            if (current.isHeld()) {
                xsiRequestManager.talkCallRequest(xsiId(current));
            } else {
                xsiRequestManager.holdCallRequest(xsiId(current));
            }
        });
    }

    /**
     * Resumes the background call; the server holds the current one.
     */
    public void swap(Activity activity) {
        final XsiCall background = backgroundCall;
        command(() -> {
            if (background != null) {
                xsiRequestManager.talkCallRequest(xsiId(background));
            }
        });
    }

    /**
     * Joins the current and the background call in a conference.
     */
    public void merge(Activity activity) {
        final XsiCall current = currentCall;
        final XsiCall background = backgroundCall;
        command(() -> {
            if (current != null && background != null) {
                xsiRequestManager.conferenceCallsRequest(
                        Arrays.asList(current.getCallId(), background.getCallId()), false);
            }
        });
    }

    /**
     * Adds the call beside the conference to it.
     */
    public void addParticipant(Activity activity) {
        final XsiCall current = currentCall;
        final XsiCall background = backgroundCall;
        command(() -> {
            XsiCall other = current != null && current.isConference() ? background : current;
            if (other != null && !other.isConference()) {
                xsiRequestManager.conferenceCallsRequest(Collections.singletonList(other.getCallId()), true);
            }
        });
    }

    /**
     * Connects the current call's party with the background call's.
     */
    public void startTransferToBackgroundCall(Activity activity) {
        final XsiCall current = currentCall;
        final XsiCall background = backgroundCall;
        command(() -> {
            if (current != null && background != null) {
                xsiRequestManager.transferCallRequest(xsiId(current), xsiId(background));
            }
        });
    }

    /**
     * Hands the current call over to the number (a blind transfer).
     */
    public void transfer(final String number) {
        final XsiCall current = currentCall;
        command(() -> {
            if (current != null) {
                xsiRequestManager.blindTransferCallRequest(xsiId(current), number);
            }
        });
    }

    /**
     * Calls the number; once the new call is answered it is conferenced with the current call,
     * or added to the current conference.
     */
    public void conference(final String number) {
        final XsiCall current = currentCall;
        command(() -> {
            if (current != null) {
                joiningCallId = xsiRequestManager.startNewCallbackServiceRequest(number).getCallId();
                joinedCall = current;
            }
        });
    }

    /**
     * Ends the current call (or conference). With no call left, the host redraws its call
     * screens without this one.
     */
    public void endCall(final Activity activity) {
        final XsiCall current = currentCall;
        if (current == null) {
            if (activity instanceof ICallActivity) {
                activity.runOnUiThread(() -> ((ICallActivity) activity).updateCurrentCalls());
            }
            return;
        }
        command(() -> xsiRequestManager.releaseCallRequest(xsiId(current)));
    }

    /**
     * Answers the waiting call; the server holds the current one.
     */
    public void acceptWaitingCall(Activity activity, final String callId) {
        command(() -> xsiRequestManager.talkCallRequest(callId));
    }

    public void declineIncomingCall(final String callId) {
        command(() -> xsiRequestManager.releaseCallRequest(callId));
    }

    private static String xsiId(XsiCall call) {
        return call.isConference() ? XsiRequestManager.CONFERENCE_CALL_ID : call.getCallId();
    }

    /**
     * Sends the command on the worker thread, then learns the calls again and tells the screen
     * even when nothing changed (a failed command leaves the calls as they were).
     */
    private void command(final XsiCommand command) {
        if (xsiRequestManager == null) {
            return;
        }
        worker.execute(() -> {
            try {
                command.run();
            } catch (XsiException e) {
                Log.e(TAG, "XSI call command failed", e);
            }
            refresh(true, false);
        });
    }

    // ---- learning the calls

    /**
     * @param notify  tell the screen even when nothing changed
     * @param trigger tell the trigger listener when there are calls, even known ones
     */
    private void refresh(boolean notify, boolean trigger) {
        Map<String, XsiCall> learned = new HashMap<String, XsiCall>();
        List<XsiCall> units = new ArrayList<XsiCall>();
        XsiCall waiting = null;
        XsiConference newConference = null;
        try {
            for (CallInfoData info : xsiRequestManager.getAllCallsRequest().getCalls()) {
                XsiCall call = learn(info.getCallId());
                if (call == null) {
                    continue;
                }
                learned.put(call.getCallId(), call);
                if (call.isWaiting()) {
                    waiting = call;
                } else {
                    units.add(call);
                }
            }
            if (units.size() > 1) {
                newConference = learnConference(learned, units);
            }
        } catch (XsiException e) {
            Log.e(TAG, "XSI calls not learned", e);
            if (notify) {
                notifyCalls(currentCall, backgroundCall, waitingCall, true);
            }
            return;
        }
        calls = learned;
        conference = newConference;
        XsiCall joining = joiningCallId == null ? null : learned.get(joiningCallId);
        if (joiningCallId != null && (joining == null || joining.isActive())) {
            joiningCallId = null;
            if (joining != null) {
                joinConference(joining);
                refresh(true, trigger);
                return;
            }
        }

        // the call that is not held is the current one; with all held, the current one stays
        XsiCall current = null;
        for (XsiCall unit : units) {
            if (!unit.isHeld()) {
                current = unit;
                break;
            }
        }
        if (current == null && currentCall != null && units.contains(currentCall)) {
            current = units.get(units.indexOf(currentCall));
        }
        if (current == null && !units.isEmpty()) {
            current = units.get(0);
        }
        XsiCall background = null;
        for (XsiCall unit : units) {
            if (unit != current) {
                background = unit;
                break;
            }
        }
        boolean hadCall = currentCall != null;
        notifyCalls(current, background, waiting, notify);

        TriggerXsiCallControlUiListener triggerListener = triggerUIListener;
        if (triggerListener != null && current != null && (trigger || !hadCall)) {
            triggerListener.onExistingXsiCalls();
        }
    }

    /**
     * @return the call as its details tell, or null when it ended meanwhile
     */
    private XsiCall learn(String callId) {
        CallsCallDetailsData details;
        try {
            details = xsiRequestManager.getCallDetailsRequest(callId);
        } catch (XsiException e) {
            return null;
        }
        XsiCall call = calls.containsKey(callId) ? calls.get(callId) : new XsiCall(callId);
        call.setName(details.getRemoteName());
        call.setAddress(details.getRemoteAddress());
        if (PERSONALITY_TERMINATOR.equalsIgnoreCase(details.getPersonality())
                && STATE_ALERTING.equalsIgnoreCase(details.getState())) {
            call.waiting();
        } else {
            call.setState(details.getState());
        }
        call.setCallControl(call.isActive() || call.isHeld());
        if (call.isActive() && call.getAnswerTime() == Long.MAX_VALUE) {
            call.setAnswerTime(System.currentTimeMillis());
        }
        return call;
    }

    /**
     * Takes the conference's calls out of the units and puts the conference first.
     */
    private XsiConference learnConference(Map<String, XsiCall> learned, List<XsiCall> units) {
        List<CallInfoData> participants;
        try {
            participants = xsiRequestManager.getConferenceCallsRequest().getCalls();
        } catch (XsiException e) {
            // no conference
            return null;
        }
        XsiConference newConference = new XsiConference();
        boolean held = true;
        for (CallInfoData participant : participants) {
            XsiCall call = learned.get(participant.getCallId());
            if (call != null && units.remove(call)) {
                newConference.addParticipant(call);
                held &= call.isHeld();
            }
        }
        if (newConference.getParticipants().isEmpty()) {
            return null;
        }
        if (held) {
            newConference.hold();
        }
        newConference.setAnswerTime(conference != null ? conference.getAnswerTime() : System.currentTimeMillis());
        units.add(0, newConference);
        return newConference;
    }

    private void joinConference(XsiCall joining) {
        try {
            if (joinedCall.isConference()) {
                xsiRequestManager.conferenceCallsRequest(Collections.singletonList(joining.getCallId()), true);
            } else {
                xsiRequestManager.conferenceCallsRequest(
                        Arrays.asList(joinedCall.getCallId(), joining.getCallId()), false);
            }
        } catch (XsiException e) {
            Log.e(TAG, "XSI conference failed", e);
        }
    }

    /**
     * The calls are kept and the screen told; the notification of a call on another device shows
     * while there is one.
     */
    private void notifyCalls(XsiCall current, XsiCall background, XsiCall waiting, boolean always) {
        CallNotificationManager notifications = CallController.getInstance().getAppNotificationManager();
        if (notifications != null && (current != null) != (currentCall != null)) {
            if (current != null) {
                notifications.showXsiCallingNotification();
            } else {
                notifications.cancelXsiCallingNotification();
            }
        }
        boolean hadWaiting = waitingCall != null;
        currentCall = current;
        backgroundCall = background;
        waitingCall = waiting;
        // the calls are changed in place, so what the screen was told is kept
        String callsBefore = describedCalls;
        boolean heldBefore = describedHeld;
        describedCalls = describe(current) + describe(background) + (background != null && background.isHeld())
                + describe(waiting);
        describedHeld = current != null && current.isHeld();

        XsiCallEventsListener listener = uiListener;
        if (listener == null) {
            return;
        }
        if (hadWaiting && waiting == null) {
            listener.onWaitingCallTerminated();
        }
        if (!describedCalls.equals(callsBefore) || (current == null && always)) {
            listener.onCallsUpdated(current, background);
            listener.updateToolbar();
        } else if (current != null && (always || describedHeld != heldBefore)) {
            listener.onHoldStateChanged(current);
        }
    }

    /**
     * What the screen shows of a call besides its hold state: who, and whether it alerts.
     */
    private static String describe(XsiCall call) {
        if (call == null) {
            return "-;";
        }
        return call.getCallId() + (call.isAlerting() ? "+" : "") + "=" + call.getDisplayName() + ";";
    }

    /**
     * The XSI server and credentials for the VoIP client and the push registration, taken from
     * the controller's XSI manager.
     *
     * @return null when the controller has no XSI (the meeting app has none)
     */
    public static XsiSettings createXsiSettings() {
        CallController controller = CallController.getInstance();
        XsiCallManager manager = controller == null ? null : controller.getXsiCallManager();
        if (manager == null || manager.xsiRequestManager == null) {
            return null;
        }
        XsiRequestManager xsi = manager.xsiRequestManager;
        XsiSettings settings = new XsiSettings();
        settings.setDomain(xsi.getDomain());
        settings.setActionsPath(xsi.getActionsPath());
        settings.setUserName(xsi.getUsername());
        settings.setPassword(xsi.getPassword());
        // a token type other than -1 means the password is a token
        settings.setBearerToken(xsi.getTokenType() != -1);
        return settings;
    }
}
