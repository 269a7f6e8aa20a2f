package com.belrito.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

/**
 * Full-screen offer of a ringing call, started by CallUIHelper with the action "action_voice_call"
 * and the call id in "EXTRA_CALL_ID": answer as audio or video, or decline. It closes once the
 * user chose, or at once when the call is gone.
 */
public class IncomingCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CallController controller = CallController.getInstance();
        final Call call = controller.getCall(getIntent().getIntExtra("EXTRA_CALL_ID", -1));
        if (call == null) {
            finish();
            return;
        }
        final int callId = call.getId();
        View view = CallUIHelper.createIncomingCallView(this);
        CallUIHelper.populateDialog(call.isVideo() && controller.isVideoEnabled(), call.getDisplayName(),
                call.getDisplayNumber(), view,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.getSipCallManager().acceptIncomingAudioCall(callId);
                        showAnsweredCall(controller, callId);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.getSipCallManager().acceptIncomingVideoCall(callId);
                        showAnsweredCall(controller, callId);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        controller.declineIncomingCall();
                        finish();
                    }
                });
        setContentView(view);
    }

    /**
     * The host is asked to show the answered call, as CallUIHelper does after the waiting-call
     * dialog's answer.
     */
    private void showAnsweredCall(CallController controller, int callId) {
        controller.getCallIntentHelper().sendCallUpdateIntent(callId);
        finish();
    }
}
