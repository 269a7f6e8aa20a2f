/*
 * Drives the in-call screen for Xsi calls. onCreate registers the fragment as the Xsi call
 * manager's UI listener and onDestroy removes it; onViewCreated binds the views and sets up the
 * control grid. onResume and the onCallsUpdated callback both go through rebuildCalls, which
 * refreshes the caller info, the background call bar, the grid buttons, the hold state and the
 * waiting-call dialog. Grid presses come back through onCallFunctionEvent and are passed on to
 * CallController or the Xsi call manager. Manager callbacks that touch views are posted with
 * runOnUiThreadIfAttached.
 */
package com.belrito.android.common.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.activity.CallUIHelper;
import org.belrito.livemeeting.common.adapter.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.view.BackgroundCall;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.module.XsiCallFunctionManager;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

import org.belrito.android.calling.R;

/**
 * 
 * UI Controller component for Xsi Calls
 *
 */
public class XsiCallFragment extends BaseFragment implements CallFunctionEventListener,
        View.OnClickListener, XsiCallEventsListener {

    /**
     * Command values carried by the transfer dialog items; the click handler in initTransfer
     * switches on them rather than on the row position.
     */
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;

    /**
     * Prefix added to every log message from this class so its lines can be filtered within the
     * shared UI tag.
     */
    protected static final String SUB_TAG = "[xsi-call-fragment] ";
    protected static final String TAG = Log.getTagUI(XsiCallFragment.class);

    private View btn_call_hangup;

    private TextView tv_displayName;
    private TextView tv_displayNumber;
    private TextView tv_callStatus;
    private TextView tv_callClock;
    private TextView participantCount;

    private RelativeLayout call_bar;
    private IncallGrid incallGrid;

    private LinearLayout waiting_calls_layout;
    /**
     * The waiting-call dialog currently shown, or null when none is shown; dismissWaitingDialog
     * closes it and clears the field.
     */
    private Dialog callWaitingDialog;

    private ImageView icon_avatar;

    /**
     * Shared singleton that decides which functions the grid shows. It is set here in onCreate
     * because onViewCreated passes it to the grid and refreshIncallGridButtons updates it later.
     */
    private XsiCallFunctionManager callFunctionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for call events for the fragment's whole life; the matching removeUIListener
        // in onDestroy runs before super.onDestroy, so no callbacks should reach a destroyed
        // fragment.
        CallController.getInstance().getXsiCallManager().setUIListener(this);
        callFunctionManager = XsiCallFunctionManager.getInstance();
    }

    @Override
    public void onDestroy() {
        CallController.getInstance().getXsiCallManager().removeUIListener();
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, SUB_TAG + "onViewCreated()#started");

        call_bar = (RelativeLayout) view.findViewById(R.id.call_bar);
        call_bar.setBackground(DynamicBranding.getCallBarBackground(getContext()));
        tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
        tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        participantCount = (TextView) view.findViewById(R.id.participant_count);

        tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
        tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
        waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
        icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);

        btn_call_hangup = view.findViewById(R.id.btn_call_hangup);
        btn_call_hangup.setOnClickListener(this);

        incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
        // initView must run before rebuild so the grid knows its function manager; the listener
        // routes button presses to onCallFunctionEvent.
        incallGrid.initView(callFunctionManager);
        incallGrid.setCallFunctionEventListener(this);
        incallGrid.rebuild();

        // Special for XsiCall - hide unused toolbar elements
        LinearLayout transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
        // Transfer controls, the overflow button and chat are not used for Xsi calls. The overflow
        // and chat views stay INVISIBLE so they still take up layout space, while the transfer
        // controls are GONE.
        transferCallControls.setVisibility(View.GONE);
        ImageButton overflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
        overflowButton.setVisibility(View.INVISIBLE);
        RelativeLayout chatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        chatLayout.setVisibility(View.INVISIBLE);

        View leftMargin = view.findViewById(R.id.leftMargin);
        View rightMargin = view.findViewById(R.id.rightMargin);
        View paddingMobile = view.findViewById(R.id.paddingMobile);

        ImageView xsiIndicator = (ImageView) view.findViewById(R.id.call_quality);
        // The call-quality slot is reused to show a white-tinted Xsi icon marking this as an Xsi
        // call.
        xsiIndicator.setImageDrawable(SipUtils.generateReusableTintedDrawable(xsiIndicator.getContext(), R.drawable.xsi_call, R.color.call_white));
        xsiIndicator.setVisibility(View.VISIBLE);


        // Tablets show the side margins and hide the mobile padding, and phones do the reverse.
        // The same tablet check makes rebuildBackgroundCalls skip the background call bar.
        if (CallController.getInstance().isTabletSpecific()) {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            paddingMobile.setVisibility(View.GONE);
        } else {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            paddingMobile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads both calls from the manager so the screen catches up with any change made while
        // the fragment was paused.
        rebuildCalls(CallController.getInstance().getXsiCallManager().getCurrentCall(), CallController.getInstance().getXsiCallManager().getBackgroundCall());
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void onCallFunctionEvent(int function) {
        // Maps grid function codes to actions. Codes 8 and 10 both request a conference, and codes
        // not listed here are ignored.
        switch (function) {
            case 1: {
                toggleHold();
                break;
            }

            case 9: {
                initTransfer();
                break;
            }

            case 8:
            case 10: {
                CallController.getInstance().requestXsiConference();
                break;
            }

            case 6: {
                CallController.getInstance().getXsiCallManager().swap(getActivity());
                break;
            }

            case 7: {
                initMerge();
                break;
            }
        }
    }

    private void initMerge() {
        // With an existing conference the other call is added as a participant; otherwise the two
        // calls are merged.
        if (CallController.getInstance().getXsiCallManager().hasConference()) {
            CallController.getInstance().getXsiCallManager().addParticipant(getActivity());
        } else {
            CallController.getInstance().getXsiCallManager().merge(getActivity());
        }
    }

    private void initTransfer() {
        // Setup view on the background call
        // prompt
        if (CallController.getInstance().getXsiCallManager().hasBackgroundCall()) {
            ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
            final Activity activity = getActivity();
            // Leaves without showing anything if the fragment has no activity or is detached,
            // because the dialog and list need an activity context.
            if (activity == null || isDetached()) return;

            XsiCall backgroundCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();
            String transferToExisting;
            // Formats the label with the background call's display name; if formatting throws, the
            // unformatted string is used instead.
            try {
                transferToExisting = getString(R.string.transfer_to_user, backgroundCall.getDisplayName());
            } catch (Exception e) {
                transferToExisting = getString(R.string.transfer_to_user);
            }

            // A conference background call cannot be a transfer target, so its dialog holds only
            // the "transfer to new" item.
            if ( !backgroundCall.isConference() ) {
                items.add(new DialogListItem(transferToExisting, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
            }
            items.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));

            final DialogListAdapter adapter = new DialogListAdapter(activity, items);
            ListView list = new ListView(activity);
            list.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
            // Dividers are one pixel high and drawn with the call separator color.
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
            list.setAdapter(adapter);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(R.string.transfer)
                    .setContentView(list)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            // The dialog is built before the click listener is set so that the listener can
            // dismiss it.
            final ThemedAlertDialog dialog = builder.build();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item's command picks the action, not the position. For a conference
                    // background call, position 0 is TRANSFER_TO_NEW.
                    DialogListItem item = adapter.getItem(position);
                    int action = item.getCommand();
                    switch (action) {
                        case CALLOPTION_ITEM_TRANSFER_TO_EXISTING: {
                            CallController.getInstance().getXsiCallManager().startTransferToBackgroundCall(getActivity());
                            break;
                        }
                        case CALLOPTION_ITEM_TRANSFER_TO_NEW: {
                            CallController.getInstance().requestXsiTransfer();
                            break;
                        }
                    }
                    // Either choice closes the dialog; a command that matches neither case only
                    // closes it.
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            CallController.getInstance().requestXsiTransfer();
        }
    }

    private void toggleHold() {
        // 1 is the hold button
        incallGrid.setButtonEnabled(1, false);
        incallGrid.rebuild();
        CallController.getInstance().getXsiCallManager().toggleHold();
    }

    private void rebuildCalls(XsiCall currentCall, XsiCall backgroundCall) {
        // The waiting call comes from the manager, not from the parameters, so even callbacks that
        // pass only two calls show it.
        XsiCall waitingCall = CallController.getInstance().getXsiCallManager().getWaitingCall();

        if (currentCall == null) {
            // A missing current call means nothing is left to show, so the call screen is ended
            // through the manager.
            CallController.getInstance().getXsiCallManager().endCall(getActivity());
        } else {
            populateCallParticipantInfo(currentCall);
            rebuildBackgroundCalls(backgroundCall);
            refreshIncallGridButtons(currentCall);

            // Called directly with the current call; it posts its work through
            // runOnUiThreadIfAttached, so it does nothing if the fragment is detached.
            onHoldStateChanged(currentCall);

            // Any earlier waiting dialog is closed before a new one is created, so repeated
            // rebuilds never stack dialogs.
            dismissWaitingDialog();
            if ( waitingCall != null ) {
                createXsiWaitingCallDialog(waitingCall.getCallId(), waitingCall);
            }
        }

    }

    private void dismissWaitingDialog() {
        if (callWaitingDialog != null) {
            callWaitingDialog.dismiss();
            callWaitingDialog = null;
        }

    }

    private void populateCallParticipantInfo(XsiCall call) {
        tv_displayName.setText(call.getDisplayName());
        tv_displayNumber.setText(call.getDisplayNumber());

        // A conference shows the participants icon in the avatar slot; other calls hide it but
        // keep its space.
        if (call.isConference()) {
            icon_avatar.setVisibility(View.VISIBLE);
            icon_avatar.setImageResource(R.drawable.call_btn_participants);
        } else {
            icon_avatar.setVisibility(View.INVISIBLE);
        }

        // While the call is alerting, a status text replaces the clock; once it connects, the
        // clock is shown and onTimeChanged fills it in.
        if (call.isAlerting()) {
            tv_callStatus.setVisibility(View.VISIBLE);
            tv_callStatus.setText(R.string.callingnull);
            tv_callClock.setVisibility(View.GONE);
        } else {
            tv_callStatus.setVisibility(View.GONE);
            tv_callClock.setVisibility(View.VISIBLE);
        }
    }

    private void rebuildBackgroundCalls(XsiCall backgroundCall) {
        Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");

        //update call bars container visible according to current state
        if (!CallController.getInstance().isTabletSpecific()) {
            // Cleared first so at most one background call bar is ever shown.
            waiting_calls_layout.removeAllViews();
            if (backgroundCall == null) {
                waiting_calls_layout.setVisibility(View.GONE);
            } else {
                BackgroundCall backgroundCallView = new BackgroundCall(CallController.getInstance().getContext());
                // State defaults to 3, becomes 1 for an alerting call and 2 for an active one.
                // Alerting is checked first, so a call that is both alerting and active gets 1.
                int state = 3;
                if (backgroundCall.isAlerting()) {
                    state = 1;
                } else if (backgroundCall.isActive()) {
                    state = 2;
                }
                // Tagged with the call id so the bar can be linked back to its call.
                backgroundCallView.setTag(backgroundCall.getCallId());
                backgroundCallView.setCurrentInfo(backgroundCall.getDisplayName(), backgroundCall.getDisplayNumber(), state);
                waiting_calls_layout.addView(backgroundCallView);
                waiting_calls_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshIncallGridButtons(XsiCall currentCall) {
        // Grid visibility depends on three manager flags: whether there is a conference, whether
        // there is a background call, and whether call control is enabled. rebuild then applies
        // the result.
        callFunctionManager.updateVisibleFunctions(CallController.getInstance().getXsiCallManager().hasConference(),
                CallController.getInstance().getXsiCallManager().hasBackgroundCall(),
                CallController.getInstance().getXsiCallManager().isCallControlEnabled());
        incallGrid.rebuild();
    }

    @Override
    public void onClick(View v) {
        // The hang-up button is the only view that uses this listener.
        if (v == btn_call_hangup) {
            CallController.getInstance().getXsiCallManager().endCall(getActivity());
        }
    }

    //=================== XsiCallEventsListener part ===========================

    @Override
    public void onHoldStateChanged(final XsiCall call) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Remote hold is checked first and wins. Remotely held gives disabled, selected
                // and the "on hold" label; locally held gives enabled, selected and "resume";
                // otherwise the button is enabled, not selected, and labelled "hold".
                if (call.isRemotelyHeld()) {
                    //update buttons: [Hold], disabled alpha
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                } else if (call.isHeld()) {
                    //change text to [Resume]
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                } else {
                    //change text to [Hold]
                    updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                }
            }
        });
    }

    private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
        Log.d(TAG, SUB_TAG + "[TEST] updateHoldUiControls() enabledFlag="+enabledFlag+" selectedFlag="+selectedFlag+" textId="+textId);
        // Index 1 is the hold button, the same index toggleHold disables.
        incallGrid.setButtonSelected(1, selectedFlag);
        incallGrid.setButtonEnabled(1, enabledFlag);
        // A non-positive textId leaves the current title in place, since valid resource ids are
        // positive.
        if (textId > 0) {
            incallGrid.setButtonTitle(1, textId);
        }
        incallGrid.rebuild();
    }

    @Override
    public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                rebuildCalls(currentCall, backgroundCall);
            }
        });
    }

    @Override
    public void onTimeChanged(final String clockTime) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // The manager supplies the clock text already formatted; it is shown as given.
                tv_callClock.setText(clockTime);
            }
        });

    }

    @Override
    public void onWaitingCallTerminated() {
        // Closes the waiting dialog when the waiting call ends before the user has answered it.
        dismissWaitingDialog();
    }

    @Override
    public void updateToolbar() {
        // getActivity is null while detached, so the options menu is rebuilt only when there is an
        // activity.
        if (getActivity() != null ) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Builds and shows the incoming-call style dialog for a waiting call. Each button closes the
     * dialog first, then accepts or declines that callId through the manager.
     */
    private void createXsiWaitingCallDialog(final String callId, final XsiCall call) {

        View dlgView = CallUIHelper.createIncomingCallView(getActivity());
        final ThemedAlertDialog callWaitingDialog = CallUIHelper.createIncomingCallDialog(getActivity(), dlgView);
        // Stored in the field so dismissWaitingDialog can close it later; the final local copy is
        // what the listeners capture.
        this.callWaitingDialog = callWaitingDialog;

        View.OnClickListener acceptAudioListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callWaitingDialog.dismiss();
                CallController.getInstance().getXsiCallManager().acceptWaitingCall(getActivity(), callId);
            }
        };

        View.OnClickListener rejectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callWaitingDialog.dismiss();
                CallController.getInstance().getXsiCallManager().declineIncomingCall(callId);
            }
        };
        // Only the accept and reject listeners are supplied; the listener slot between them is
        // passed as null.
        CallUIHelper.populateDialog(false, call.getDisplayName(), call.getDisplayNumber(), dlgView, acceptAudioListener, null, rejectListener);
        this.callWaitingDialog.show();
    }
}
