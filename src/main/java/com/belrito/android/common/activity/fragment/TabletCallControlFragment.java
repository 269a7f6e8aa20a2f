/*
 * Call control panel for the tablet layout. It inflates its own layout, wires a transfer-complete
 * button, and turns call state passed in the fragment arguments into the enabled state of the
 * control grid's video and voice-only buttons. update reads the arguments after the base update,
 * and enableVideo and enableVoiceOnly narrow that result further for test calls, using the calling
 * configuration.
 */
package com.belrito.android.common.activity.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class TabletCallControlFragment extends CallControlBase implements View.OnClickListener {

    private Button btn_transfer_complete;

    public TabletCallControlFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btn_transfer_complete = view.findViewById(R.id.btn_transfer_complete);
        btn_transfer_complete.setTag(Integer.valueOf(9));
        btn_transfer_complete.setOnClickListener(this);
        // At creation a hidden swap-camera button is GONE, while updateSwapCameraVisibility later
        // uses INVISIBLE, which keeps its space in the layout.
        btn_swap_camera.setVisibility(hasMoreThanOneCamera && isSwapCameraShown ? View.VISIBLE : View.GONE);
        // Runs once the transfer button and the grid views exist, so the first state shown already
        // reflects the arguments.
        update();
    }

    @Override
    protected int getViewId() {
        return R.layout.tablet_call_control_fragment;
    }

    @Override
    public void updateMessageCount(int msgCount) {
    }

    @Override
    public void rebuildGrid() {
        // The grid is rebuilt on the UI thread, and only when it exists; otherwise the call has no
        // effect.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (callControlGrid != null) {
                    callControlGrid.rebuild();
                }
            }
        });
    }

    @Override
    public void update() {
        super.update();
        // With no arguments only the base update runs. Missing keys read as false. Early media
        // disables both buttons. Otherwise hold disables both, and video also needs
        // EXTRA_CAN_ADD_VIDEO: not on hold with canAddVideo false gives video off and voice-only
        // on.
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean isEarlyMEdia = bundle.getBoolean("isEarlyMEdia");
            if (isEarlyMEdia) {
                enableVideo(false);
                enableVoiceOnly(false);
            } else {
                boolean canAddVideo = bundle.getBoolean("EXTRA_CAN_ADD_VIDEO");
                boolean isOnHold = bundle.getBoolean("isOnHold");
                enableVideo(!isOnHold && canAddVideo);
                enableVoiceOnly(!isOnHold);
            }
        }
    }

    @Override
    public void enableVideo(boolean isEnabled) {
        Bundle bundle = getArguments();
        // For a test call the button is enabled only when both the caller and the configuration
        // allow it.
        boolean isTestCall = bundle.getBoolean("isTestCall");
        if (isTestCall) {
            isEnabled = isEnabled && CallController.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
        }
        // 3 is the video button of the control grid
        callControlGrid.setButtonEnabled(3, isEnabled);
    }

    @Override
    public void enableVoiceOnly(boolean isEnabled) {
        Bundle bundle = getArguments();
        boolean isTestCall = bundle.getBoolean("isTestCall");
        if (isTestCall) {
            isEnabled = isEnabled && CallController.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
        }
        // 12 is the voice-only button of the control grid
        callControlGrid.setButtonEnabled(12, isEnabled);
    }

    @Override
    protected void setTransferTalkFirst(boolean transferTalkFirst) {
        btn_transfer_complete.setVisibility(transferTalkFirst ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void enableTransferTalkFirst(boolean enable) {
        btn_transfer_complete.setEnabled(enable);
    }

    @Override
    protected void updateSwapCameraVisibility() {
        boolean cameraSwitchVisible = hasMoreThanOneCamera && isSwapCameraShown;
        if (btn_swap_camera != null) {
            btn_swap_camera.setVisibility(cameraSwitchVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
