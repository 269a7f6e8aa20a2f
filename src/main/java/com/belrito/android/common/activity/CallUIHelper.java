/*
 * Connects an activity to the CallController singleton's call events and call intents; every
 * forward to the activity casts it to ICallActivity. onNewIntent routes each action: a ringing
 * call opens IncomingCallActivity, a waiting call gets a dialog over this activity, and other
 * calls are shown through the activity's showCall. Showing an ongoing call, closing the waiting
 * dialog and showing XSI calls are sent as messages to an OnPauseHandler. That handler is paused
 * in onPause and resumed in onPostResume, and its shouldStoreMessage returns true for every
 * message. The helper is added as a call listener in the constructor and in onResume, and removed
 * only in onDestroy. It also toggles VoIP mode and the activity's lock-screen window flags.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.OnPauseHandler;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;

import org.belrito.android.calling.R;

public class CallUIHelper implements ActiveCallsUpdateListener {
    private static final String TAG = Log.getTagUI(CallUIHelper.class);

    /**
     * Inflates the layout with no parent. Only on a phone in landscape is the call row switched to
     * horizontal; tablets and portrait phones keep the orientation the layout declares.
     */
    public static View createIncomingCallView(Activity activity) {
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.incoming_call, null);

        boolean isTablet = CallController.getInstance().isTablet();

        if (!isTablet && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout callLayout = (LinearLayout) view.findViewById(
                    R.id.incomingcall_call_layout);
            callLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        return view;
    }

    public static ThemedAlertDialog createIncomingCallDialog(Activity activity, View contentView) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        return builder
                .setThemeIncoming()
                .setContentView(contentView)
                .build();
    }


    /**
     * These are the what codes processMessage dispatches on. Each must stay distinct from the
     * others.
     */
    private static final int MESSAGE_TYPE_CALL = 17;
    private static final int MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG = 21;
    private static final int MESSAGE_TYPE_UPDATE_XSI_CALLS = 23;

    private Activity activity;
    /**
     * This is the waiting-call dialog from createWaitingCallDialog. It is cleared only by the
     * close message, so after a button dismisses it, the field still refers to that dialog.
     * Bluetooth and orientation handling act on it only while isShowing is true.
     */
    private Dialog callWaitingDialog;

    public CallUIHelper(Activity activity) {
        this.activity = activity;

        CallController controller = CallController.getInstance();
        controller.addActiveCallsUpdateListener(this);
    }

    /**
     * This is the only place the listener is removed; onPause leaves it registered, so call events
     * still arrive while the activity is paused.
     */
    public void onDestroy() {
        CallController controller = CallController.getInstance();
        controller.removeActiveCallsUpdateListener(this);
    }

    /**
     * Refreshes the network state, registers the listener again and checks voicemail each time the
     * activity resumes.
     */
    public void onResume() {
        CallController controller = CallController.getInstance();
        controller.getSipConnectionManager().forceUpdateNetworkState();
        controller.addActiveCallsUpdateListener(this);
        controller.checkVoiceMail();
    }

    /**
     * The handler is resumed before anything else, and updateCurrentCalls runs last. The XSI
     * trigger listener and XSI call logic are set up only when the controller has an XSI manager.
     */
    public void onPostResume() {
        handler.resume();

        CallController controller = CallController.getInstance();
        XsiCallManager xsiCallManager = controller.getXsiCallManager();

        if (xsiCallManager != null) {
            xsiCallManager.setTriggerUIListener(triggerXsiUiListener);
            xsiCallManager.initXsiCallLogic();
        }

        updateCurrentCalls();
    }

    /**
     * Pausing the handler stops queued messages from being processed until onPostResume. The XSI
     * trigger listener is detached, but the call listener stays registered.
     */
    public void onPause() {
        handler.pause();

        CallController controller = CallController.getInstance();
        XsiCallManager xsiCallManager = controller.getXsiCallManager();

        if (xsiCallManager != null) {
            xsiCallManager.removeTriggerUIListener();
        }
    }

    /**
     * A null or empty action is ignored. For the voice-call and update actions, a missing
     * EXTRA_CALL_ID (read as -1) cancels the calling notification instead of handling a call. For
     * the selected action, a missing id does nothing. setIntent makes the delivered intent the
     * activity's current one.
     */
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {
            Log.v(TAG, "MainActivity onNewIntent this=" + this.toString() + ";action=" + action);

            if ("action_voice_call".equals(action)) {
                int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);

                if (callId != -1) {
                    activity.setIntent(intent);

                    handleCall(callId);
                } else {
                    CallController controller = CallController.getInstance();
                    controller.getAppNotificationManager().cancelCallingNotification();
                }
            } else if ("action_voice_call_update".equals(action)) {
                int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);

                if (callId != -1) {
                    activity.setIntent(intent);

                    handleOngoingCall(callId);
                } else {
                    CallController controller = CallController.getInstance();
                    controller.getAppNotificationManager().cancelCallingNotification();
                }
            } else if ("action_voice_call_selected".equals(action)) {
                int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);

                if (callId != -1) {
                    activity.setIntent(intent);

                    handleSelectedCall(callId);
                }
            } else if ("action_xsi_call".equals(action)) {
                activity.setIntent(intent);

                ((ICallActivity) activity).showXsiCall();
            } else if ("action_voicemail".equals(action)) {
                showDialpadTab();
            } else if ("action_ring_splash".equals(action)) {
                ((ICallActivity) activity).showCallLogTab();
            } else if ("action_missed_calls".equals(action)) {
                ((ICallActivity) activity).showCallLogTab();

                CallController controller = CallController.getInstance();
                controller.getAppNotificationManager().cancelMissedCallsNotification();
            }
        }
    }

    /**
     * On phones, the waiting dialog's layout follows the new orientation. Orientations other than
     * landscape and portrait, and tablets, leave it unchanged.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (!CallController.getInstance().isTablet()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                changeDialogOrientation(callWaitingDialog, LinearLayout.HORIZONTAL);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                changeDialogOrientation(callWaitingDialog, LinearLayout.VERTICAL);
            }
        }
    }

    /**
     * The change is posted with runOnUiThread, so any thread may call this. On API 27 and later,
     * the Activity methods replace the turn-screen-on and show-when-locked window flags. Both
     * paths add FLAG_IGNORE_CHEEK_PRESSES.
     */
    public void setInCallFlags() {
        Log.d(TAG, "setInCallFlags()");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setTurnScreenOn(true);
                    activity.setShowWhenLocked(true);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                }
            }
        });
    }

    /**
     * Undoes exactly what setInCallFlags sets, on the same API split. It is called from
     * updateCurrentCalls when no call is in progress.
     */
    private void clearInCallFlags() {
        Log.d(TAG, "clearInCallFlags()");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setTurnScreenOn(false);
                    activity.setShowWhenLocked(false);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                }
            }
        });
    }

    /**
     * Does nothing unless the dialog is showing. It expects incomingcall_call_layout to be a
     * LinearLayout, which holds for views built by createIncomingCallView.
     */
    private void changeDialogOrientation(Dialog dialog, int orientation) {
        if (dialog != null && dialog.isShowing()) {
            LinearLayout callLayout = (LinearLayout) dialog.findViewById(R.id.incomingcall_call_layout);
            callLayout.setOrientation(orientation);
        }
    }

    private void handleCall(int callId) {
        CallController controller = CallController.getInstance();
        Call call = controller.getCall(callId);

        // An id the controller no longer knows only cancels the calling notification.
        if (call != null) {
            int callState = call.getState();
            // The waiting dialog offers video only when the call is video and the controller has
            // video enabled.
            boolean isVideo = call.isVideo() && controller.isVideoEnabled();

            // A ringing call opens IncomingCallActivity, a waiting call shows the waiting-call dialog
            // over this activity, and any other state is shown as an ongoing call.
            if (callState == Call.STATE_RINGING) {
                // The lock-screen flags are set on this activity before IncomingCallActivity is
                // started.
                setInCallFlags();

                // The new activity gets the same action and call id that arrived here.
                Intent intent = IntentUtils.createSingleTopActivityIntent(activity, IncomingCallActivity.class);
                intent.setAction("action_voice_call");
                intent.putExtra("EXTRA_CALL_ID", callId);

                activity.startActivity(intent);
            } else if (callState == Call.STATE_WAITING) {
                createWaitingCallDialog(callId, isVideo, call);
            } else {
                handleOngoingCall(callId);
            }
        } else {
            controller.getAppNotificationManager().cancelCallingNotification();
        }
    }

    /**
     * Unlike handleOngoingCall, this shows the call at once rather than through the handler, and
     * it passes true to showCall.
     */
    private void handleSelectedCall(int callId) {
        CallController controller = CallController.getInstance();
        Call call = controller.getCall(callId);

        if (call != null) {
            setInCallFlags();

            ((ICallActivity) activity).showCall(call, true);
        }
    }

    /**
     * The dialog is stored in callWaitingDialog before it is shown, so Bluetooth answer and
     * decline can reach its buttons. Each accept listener dismisses the dialog, accepts with its
     * video flag and then queues the ongoing-call display. Reject dismisses and calls
     * declineIncomingCall, which takes no call id.
     */
    private void createWaitingCallDialog(final int callId, final boolean isVideo, final Call call) {
        View dlgView = createIncomingCallView(activity);

        final ThemedAlertDialog dialog = createIncomingCallDialog(activity, dlgView);
        callWaitingDialog = dialog;

        View.OnClickListener acceptAudioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                CallController controller = CallController.getInstance();
                controller.acceptWaitingCall(false, callId);

                handleOngoingCall(callId);
            }
        };

        View.OnClickListener acceptVideoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                CallController controller = CallController.getInstance();
                controller.acceptWaitingCall(true, callId);

                handleOngoingCall(callId);
            }
        };

        View.OnClickListener rejectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                CallController controller = CallController.getInstance();
                controller.declineIncomingCall();
            }
        };

        populateDialog(isVideo, call.getDisplayName(), call.getDisplayNumber(), dlgView,
                acceptAudioListener, acceptVideoListener, rejectListener);

        callWaitingDialog.show();
    }

    /**
     * The call id travels in arg1. Showing the call goes through the handler, so it waits while
     * the handler is paused between onPause and onPostResume.
     */
    private void handleOngoingCall(int callId) {
        Log.d(TAG, "[surfaces] handleOngoingCall " + callId);
        Message msg = handler.obtainMessage(MESSAGE_TYPE_CALL);
        msg.arg1 = callId;
        handler.sendMessage(msg);
    }

    /**
     * The id is resolved when the message is processed; a call that has ended by then is null, and
     * the overload below ignores it.
     */
    private void handleOngoingCallHandler(int callId) {
        Log.d(TAG, "[surfaces] handleOngoingCallHandler " + callId);
        CallController controller = CallController.getInstance();
        handleOngoingCallHandler(controller.getCall(callId));
    }

    private void handleOngoingCallHandler(Call call) {
        if (call != null) {
            setInCallFlags();

            ((ICallActivity) activity).showCall(call, false);
        }
    }

    /**
     * Fills the dialog view. With videoCall false, the label reads incoming_call, the audio button
     * reads accept and the video button is hidden. With videoCall true, both buttons show, and the
     * audio one reads as the audio-accept string. Both answer buttons share child ids and are
     * found within their own layouts.
     */
    public static void populateDialog(boolean videoCall, String callerName, String fromMobileNumber, View dlgView,
            View.OnClickListener acceptAudioListener, View.OnClickListener acceptVideoListener,
            View.OnClickListener rejectListener) {
        ImageView imageView = (ImageView) dlgView.findViewById(R.id.incoming_call_avatar);

        CallController controller = CallController.getInstance();
        controller.displayProfileImage(callerName, fromMobileNumber, imageView);

        TextView callerNameTextView = (TextView) dlgView.findViewById(R.id.incoming_call_name);
        callerNameTextView.setText(callerName);

        TextView mobileNumberTextView = (TextView) dlgView.findViewById(R.id.incoming_call_number);
        mobileNumberTextView.setText(fromMobileNumber);

        TextView incomingCallTextView = (TextView) dlgView.findViewById(R.id.incoming_call_text);

        if (videoCall) {
            incomingCallTextView.setText(R.string.incoming_video_call);
        } else {
            incomingCallTextView.setText(R.string.incoming_call);
        }

        RelativeLayout acceptAudioLayout = (RelativeLayout) dlgView.findViewById(R.id.audio_call_answer_layout);
        ImageView acceptAudioImageView = (ImageView) acceptAudioLayout.findViewById(R.id.incoming_call_button_image);
        acceptAudioImageView.setImageResource(R.drawable.incomingcall_voice_regular);

        TextView acceptAudioTextView = (TextView) acceptAudioLayout.findViewById(R.id.incoming_call_button_text);

        if (videoCall) {
            acceptAudioTextView.setText(R.string.btn_call_accept_audio_value);
        } else {
            acceptAudioTextView.setText(R.string.accept);
        }

        acceptAudioLayout.setOnClickListener(acceptAudioListener);

        RelativeLayout acceptVideoLayout = (RelativeLayout) dlgView.findViewById(R.id.video_call_answer_layout);
        ImageView acceptVideoImageView = (ImageView) acceptVideoLayout.findViewById(R.id.incoming_call_button_image);
        acceptVideoImageView.setImageResource(R.drawable.incomingcall_video_regular);

        TextView acceptVideoTextView = (TextView) acceptVideoLayout.findViewById(R.id.incoming_call_button_text);
        acceptVideoTextView.setText(R.string.btn_call_accept_video_value);
        acceptVideoLayout.setOnClickListener(acceptVideoListener);

        // INVISIBLE rather than GONE, so the hidden video button still takes its space in the
        // layout.
        if (!videoCall) {
            acceptVideoLayout.setVisibility(View.INVISIBLE);
        }

        RelativeLayout rejectLayout = (RelativeLayout) dlgView.findViewById(R.id.call_reject_layout);
        rejectLayout.setOnClickListener(rejectListener);
    }

    private OnPauseHandler handler = new OnPauseHandler() {
        @Override
        protected boolean shouldStoreMessage(Message message) {
            // Returns true for every message type.
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            if (msg.what == MESSAGE_TYPE_CALL) {
                // arg1 is the call id set by handleOngoingCall.
                handleOngoingCallHandler(msg.arg1);
            } else if (msg.what == MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG) {
                Log.d(TAG, "[surfaces] onWaitingCallTerminated");

                if (callWaitingDialog != null) {
                    Log.d(TAG, "[surfaces] has waiting dialog");

                    if (callWaitingDialog.isShowing()) {
                        Log.d(TAG, "[surfaces] is showing dialog");
                    }

                    // The dialog is dismissed whether or not it is showing; the isShowing check
                    // only logs. Setting the field to null turns later Bluetooth and orientation
                    // handling into no-ops.
                    callWaitingDialog.dismiss();
                    callWaitingDialog = null;
                }
            } else if (msg.what == MESSAGE_TYPE_UPDATE_XSI_CALLS) {
                CallController controller = CallController.getInstance();
                XsiCallManager xsiCallManager = controller.getXsiCallManager();

                // The XSI call is shown only if the manager reports one.
                if (xsiCallManager.hasCall()) {
                    ((ICallActivity) activity).showXsiCall();
                }
            }
        }
    };

    /**
     * Set on the XSI manager in onPostResume and removed in onPause. It only queues a message, so
     * showing the XSI call runs through the handler.
     */
    private TriggerXsiCallControlUiListener triggerXsiUiListener = new TriggerXsiCallControlUiListener() {
        @Override
        public void onExistingXsiCalls() {
            Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_XSI_CALLS);
            handler.sendMessage(msg);
        }

    };

    /**
     * When called on the UI thread, the switch runs on a new thread and this returns before it
     * finishes. On any other thread, it runs inline.
     */
    public void handleSwitchVoipMode() {
        if (SipUtils.isOnUIThread()) {
            new Thread("handleSwitchVoipMode") {
                @Override
                public void run() {
                    handleSwitchVoipModeSynchronous();
                }
            }.start();
        } else {
            handleSwitchVoipModeSynchronous();
        }
    }

    /**
     * Flips the stored flag. For example, stored false becomes voipActive true, which is saved,
     * picks the VoIP option and logs in SIP only. When push notifications are disabled,
     * BWLocationUtils.handleBWServices runs in both directions.
     */
    private void handleSwitchVoipModeSynchronous() {
        boolean voipActive = !CallSharedPreferences.isVoipModeActive();
        CallSharedPreferences.setVoipModeActive(voipActive);

        Log.d(TAG, "VoIP mode enabled: " + voipActive);

        CallController controller = CallController.getInstance();

        if (!controller.getUCConfiguration().arePushNotificationsEnabled()) {
            BWLocationUtils.handleBWServices();
        }

        CallSettings callSettings = CallSettings.getInstance();

        // The VoIP option goes with VoIP mode. Otherwise call-through is chosen only when mobile
        // call permission, call-through ability and its configuration all allow it, else callback.
        if (voipActive) {
            callSettings.setOutgoingCallOption(CallSettings.OUTGOING_CALL_VOIP);

            controller.getSipConnectionManager().loginSipOnly();
        } else {
            if (PermissionManager.hasMobileCallPermissions()
                    && callSettings.canCallThrough()
                    && controller.getUCConfiguration().isCallThroughShown()) {
                callSettings.setOutgoingCallOption(CallSettings.OUTGOING_CALL_THROUGH);
            } else {
                callSettings.setOutgoingCallOption(CallSettings.OUTGOING_CALL_BACK);
            }

            controller.getSipConnectionManager().logoutSipOnly();
        }
    }

    @Override
    public void onCallInfoUpdated(Call call) {
    }

    /**
     * The dialog is closed by the handler when this message is processed, not here.
     */
    @Override
    public void onWaitingCallTerminated() {
        Message msg = handler.obtainMessage(MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG);
        handler.sendMessage(msg);
    }

    @Override
    public void onIncomingCallTerminated() {
    }

    /**
     * Answering by Bluetooth clicks the audio accept layout, which runs acceptAudioListener.
     * Without a showing waiting dialog, nothing happens.
     */
    @Override
    public void onAnswerCallViaBluetooth() {
        if (callWaitingDialog != null && callWaitingDialog.isShowing()) {
            final View acceptButton = callWaitingDialog.findViewById(R.id.audio_call_answer_layout);

            performClick(acceptButton);
        }
    }

    /**
     * Declining by Bluetooth clicks the reject layout, which runs rejectListener, only while the
     * waiting dialog is showing.
     */
    @Override
    public void onDeclineCallViaBluetooth() {
        if (callWaitingDialog != null && callWaitingDialog.isShowing()) {
            final View declineButton = callWaitingDialog.findViewById(R.id.call_reject_layout);

            performClick(declineButton);
        }
    }

    /**
     * Also called from onPostResume. Flags are cleared only when the controller reports no call in
     * progress, and the activity then refreshes its own call list.
     */
    @Override
    public void updateCurrentCalls() {
        CallController controller = CallController.getInstance();

        if (!controller.isCurrentlyCalling()) {
            clearInCallFlags();
        }

        ((ICallActivity) activity).updateCurrentCalls();
    }

    @Override
    public void showChatTab() {
        ((ICallActivity) activity).showChatTab();
    }

    @Override
    public void showDialpadTab() {
        ((ICallActivity) activity).showDialpadTab();
    }

    @Override
    public void hideDialpadTab() {
        ((ICallActivity) activity).hideDialpadTab();
    }

    /**
     * Posting the click runs it on the view's UI thread. A null view, when the id is not found, is
     * ignored.
     */
    private void performClick(final View view) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.performClick();
                }
            });
        }
    }

}
