/*
 * Drives video on the call screen. startVideo() shows a voice call, taps the grid's tag-3 button,
 * and waits until the call is video, the voice layout is gone, the video views show and the
 * overlay exists. overlay() looks the control fragment up in CallFragment's own fragment manager,
 * not its child manager. It returns a view only while that fragment is a PhoneCallControlFragment
 * that is not detached, so a null overlay means the controls were removed. The tests then click
 * overlay or grid buttons by tag and poll the Call object.
 */
package com.belrito.android.common.activity.fragment;

import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrito.android.common.activity.CallScreenExample;
import com.belrito.android.common.activity.ExampleCallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Video on the call screen: added from the grid, shown by VideoCallFragment under the phone's
 * call-control overlay, and removed from the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallFragmentTest {

    private ExampleCallActivity activity;
    private Call call;

    private View screen() {
        return activity.getCallFragment().getView();
    }

    /** The overlay, a sibling of CallFragment in the host's fragment. */
    private View overlay() {
        Fragment control = activity.getCallFragment().getFragmentManager().findFragmentByTag(CallFragment.CALL_CONTROL_FRAGMENT);
        return control instanceof PhoneCallControlFragment && !control.isDetached() ? control.getView() : null;
    }

    private void startVideo() throws Exception {
        activity = CallScreenExample.showCall("sip:bob@example.org");
        call = CallController.getInstance().getCurrentCall();
        // Tag 3 on the grid adds video to the voice call.
        screen().findViewWithTag(3).performClick();
        await("the video", () -> call.isVideo() && screen().findViewById(R.id.ll_voice_call_id).getVisibility() == View.GONE
                && screen().findViewById(R.id.videoViews).getVisibility() == View.VISIBLE && overlay() != null);
    }

    @Test
    public void videoAddedFromTheGridIsRemovedFromTheOverlay() throws Exception {
        startVideo();
        // Tag 12 on the overlay drops the video. Afterwards the voice layout must be visible again
        // and overlay() must return null.
        overlay().findViewWithTag(12).performClick();
        await("voice only", () -> !call.isVideo() && screen().findViewById(R.id.ll_voice_call_id).getVisibility() == View.VISIBLE
                && overlay() == null);
    }

    @Test
    public void voiceOnlyOnAVideoCallOffersVideoAgain() throws Exception {
        activity = CallScreenExample.showCallScreen();
        // Starts the call as video from the outset through the controller's video entry point,
        // instead of upgrading a voice call.
        CallController.getInstance().onNumberChosenNewVideoCall(activity, "sip:bob@example.org");
        // The call is read inside the condition because it exists only after the controller has
        // set it up. Assigning it to the field makes it available to the later lambdas.
        await("the video call", () -> (call = CallController.getInstance().getCurrentCall()) != null && call.isVideo()
                && call.isAccepted() && overlay() != null && screen().findViewWithTag(12) != null);
        overlay().findViewWithTag(12).performClick();
        // After video is dropped, the grid offers tag 3 again and no longer shows tag 12.
        await("video offered again", () -> !call.isVideo() && screen().findViewWithTag(3) != null
                && screen().findViewWithTag(12) == null);
    }

    @Test
    public void overlayMutesHoldsAndHangsUp() throws Exception {
        startVideo();
        overlay().findViewWithTag(0).performClick();
        await("muted", () -> call.isMuted() && overlay().findViewWithTag(0).isSelected()
                && screen().findViewById(R.id.video_mute_light).getVisibility() == View.VISIBLE);
        overlay().findViewWithTag(1).performClick();
        await("held", () -> call.isOnHold() && overlay().findViewWithTag(1).isSelected());
        overlay().findViewById(R.id.btn_call_hangup).performClick();
        await("ended", () -> CallController.getInstance().getCurrentCall() == null);
        // The overlay's hang-up removes the call from the controller, and the Call object still
        // held by the test must report itself terminated.
        assertTrue(call.isTerminated());
    }

    @Test
    public void cameraFollowsTheDeviceAgainAfterTheViewIsRecreated() throws Exception {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // An accelerometer is registered before the video starts, so the shadow manager's listener
        // list shows whether the fragment listens to it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startVideo();
        assertFalse(sensors.getListeners().isEmpty());
        FragmentManager fm = activity.getCallFragment().getChildFragmentManager();
        Fragment video = fm.findFragmentByTag(CallFragment.VIDEO_CALL_FRAGMENT);
        // Detaching and reattaching with commitNow tears down and rebuilds the fragment's view at
        // once. The listener list must still not be empty afterwards.
        fm.beginTransaction().detach(video).commitNow();
        fm.beginTransaction().attach(video).commitNow();
        assertFalse(sensors.getListeners().isEmpty());
    }
}
