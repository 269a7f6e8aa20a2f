package com.belrito.android.common.activity.fragment;

import static com.belrito.android.common.activity.CallScreenExample.await;
import static org.junit.Assert.assertEquals;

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

/**
 * The call's security bar: the classification level changed from its picker, and the recording
 * started and stopped (mode on-demand-user-start, from the example's SIP configuration).
 */
@RunWith(RobolectricTestRunner.class)
public class IncallSecurityFragmentTest {

    private View bar;

    private void start() throws Exception {
        ExampleCallActivity activity = CallScreenExample.showCall("sip:bob@example.org");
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
        assertEquals(level, ((SpinnerListItem) levels.getAdapter().getItem(position)).getText());
        levels.performItemClick(levels, position, position);
        await(level, () -> text(R.id.callSecurityLevelText).equals(level));
    }

    private int levelColor() {
        return ((TextView) bar.findViewById(R.id.callSecurityLevelText)).getCurrentTextColor();
    }

    @Test
    public void levelPickedFromTheListBecomesTheCallsLevel() throws Exception {
        start();
        assertEquals("OFFICIAL", text(R.id.callSecurityLevelText));
        pick(1, "RESTRICTED");
        assertEquals(ContextCompat.getColor(bar.getContext(), R.color.CallSymbolicRed), levelColor());
        pick(0, "SECRET");
        // the assigned level is shown in grey
        assertEquals(ContextCompat.getColor(bar.getContext(), R.color.CallSecondaryText), levelColor());
    }

    @Test
    public void recordingStartsAndStops() throws Exception {
        start();
        View record = bar.findViewById(R.id.recBtn);
        View stop = bar.findViewById(R.id.stopBtn);
        await("recording offered", record::isEnabled);
        record.performClick();
        await("recording", () -> CallRecordingManager.getInstance().isRecording() && stop.isEnabled()
                && text(R.id.recordingInfoMessage).equals("Recording"));
        stop.performClick();
        await("stopped", () -> !CallRecordingManager.getInstance().isRecording() && record.isEnabled()
                && bar.findViewById(R.id.recordingInfo).getVisibility() == View.GONE);
    }
}
