/*
 * Exercises the in-call security bar, a child fragment of CallFragment, by showing a call through
 * CallScreenExample. start() waits until the fragment under INCALL_SECURITY_FRAGMENT is visible
 * and stores its view in bar, which text(), pick() and levelColor() read, so start() must come
 * first. Levels are picked through the spinner's popup dialog, found as Robolectric's latest
 * dialog, and the text colours are compared with the app's colour resources. Recording is driven
 * through the bar's buttons and checked on the CallRecordingManager singleton.
 */
package com.belrito.android.common.activity.fragment;

import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.GradientDrawable;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallScreenExample;
import com.belrito.android.common.activity.ExampleCallActivity;
import com.belrito.android.common.activity.SpinnerListItem;
import com.belrito.android.common.module.CallRecordingManager;

import org.belrito.android.calling.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The call's security bar: the call's level, the lower of both ends', changed from its picker, and the recording
 * started and stopped (mode on-demand-user-start, from the example's SIP configuration).
 */
@RunWith(RobolectricTestRunner.class)
public class IncallSecurityFragmentTest {

    private View bar;

    private void start(String number) throws Exception {
        ExampleCallActivity activity = CallScreenExample.showCall(number);
        // Because && short-circuits, bar is assigned only once the fragment has been found and is
        // visible.
        await("the security bar", () -> {
            android.support.v4.app.Fragment security = activity.getCallFragment().getChildFragmentManager()
                    .findFragmentByTag(CallFragment.INCALL_SECURITY_FRAGMENT);
            return security != null && security.isVisible() && (bar = security.getView()) != null;
        });
    }

    private String text(int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    /** Picks the level in the bar's list, until the bar shows it. */
    private void pick(int position, String level) throws Exception {
        bar.findViewById(R.id.securityOverrideSpinner).performClick();
        ListView levels = CallFragmentTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Checks that the item at the position has the expected text before clicking it, so a
        // reordered list fails here rather than picking the wrong level.
        assertEquals(level, ((SpinnerListItem) levels.getAdapter().getItem(position)).getText());
        levels.performItemClick(levels, position, position);
        // The picked level's name is used as the await label, and the wait lasts until the bar
        // shows that name.
        await(level, () -> text(R.id.callSecurityLevelText).equals(level));
    }

    private int levelColor() {
        return ((TextView) bar.findViewById(R.id.callSecurityLevelText)).getCurrentTextColor();
    }

    @Test
    public void levelPickedFromTheListBecomesTheCallsLevel() throws Exception {
        start("sip:bob@example.org");
        // the stand-in answering has no level of its own: the call takes alice's assigned one
        await("the call's level", () -> text(R.id.callSecurityLevelText).equals("SECRET"));
        pick(1, "RESTRICTED");
        // Position 1 is RESTRICTED and position 0 is SECRET. A level picked away from the assigned
        // one is shown in the red symbolic colour.
        assertEquals(ContextCompat.getColor(bar.getContext(), R.color.CallSymbolicRed), levelColor());
        pick(0, "SECRET");
        // the assigned level is shown in grey
        assertEquals(ContextCompat.getColor(bar.getContext(), R.color.CallSecondaryText), levelColor());
    }

    @Test
    public void callWithAUserAtALowerLevelTakesTheLowerLevel() throws Exception {
        // This side lists two levels, RESTRICTED and OFFICIAL. The call to dave must then show
        // RESTRICTED, and the thread is quit in finally.
        HandlerThread dave = CallScreenExample.answeringPhone("<username>dave@example.org</username>"
                + "<securityClassificationLevel>RESTRICTED</securityClassificationLevel>"
                + "<securityClassificationLevel>OFFICIAL</securityClassificationLevel>", new ArrayList<>());
        try {
            start("sip:dave@example.org");
            await("the lower level", () -> text(R.id.callSecurityLevelText).equals("RESTRICTED"));
        } finally {
            dave.quitSafely();
        }
    }

    @Test
    public void recordingStartsAndStops() throws Exception {
        start("sip:bob@example.org");
        View record = bar.findViewById(R.id.recBtn);
        View stop = bar.findViewById(R.id.stopBtn);
        // The method reference record::isEnabled is the await condition, so recording counts as
        // offered once the record button is enabled.
        await("recording offered", record::isEnabled);
        record.performClick();
        await("recording", () -> CallRecordingManager.getInstance().isRecording() && stop.isEnabled()
                && text(R.id.recordingInfoMessage).equals("Recording"));
        stop.performClick();
        // After stopping, the manager must not be recording, the record button must be enabled
        // again and unselected, and the recording info must be gone.
        await("stopped", () -> !CallRecordingManager.getInstance().isRecording() && record.isEnabled() && !record.isSelected()
                && bar.findViewById(R.id.recordingInfo).getVisibility() == View.GONE);
    }

    @Test
    public void onDemandRecordingStoppedOffersToStartAgain() throws Exception {
        start("sip:bob@example.org");
        CallRecordingManager recording = CallRecordingManager.getInstance();
        recording.onCallRecordingModeChanged(3); // on-demand, announced during the call
        try {
            View record = bar.findViewById(R.id.recBtn);
            await("recording offered", record::isEnabled);
            record.performClick();
            await("recording", () -> recording.isRecording() && record.isSelected());
            // Stopped through the manager instead of the bar's stop button, so the bar has to
            // follow the manager's state.
            recording.stopRecording();
            await("stopped", () -> !recording.isRecording() && record.isEnabled());
            assertFalse(record.isSelected());
            // The record button's background is a GradientDrawable, and its colour must return to
            // the secondary-text grey once recording stops.
            assertEquals(ContextCompat.getColor(bar.getContext(), R.color.CallSecondaryText),
                    ((GradientDrawable) record.getBackground()).getColor().getDefaultColor());
        } finally {
            // The manager is a singleton that later tests share, so the mode is set to 4 in
            // finally whatever the outcome.
            recording.onCallRecordingModeChanged(4);
        }
    }
}
