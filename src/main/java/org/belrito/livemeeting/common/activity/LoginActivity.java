/*
 * Guest login screen with a left drawer, which listens for meeting-end events from the meetings
 * manager only while it is in the foreground. Back and the toolbar home button both return to the
 * landing screen and leave the meeting with the user-disconnect code. A meeting ending for any
 * reason other than connecting to a new meeting opens the landing screen with that reason as its
 * error code.
 */
package org.belrito.livemeeting.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.listener.MeetingControlListener;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.view.contoller.LeftDrawerController;

/**
 *  Guest login screen.
 *
 */

public class LoginActivity extends AppCompatActivity implements MeetingControlListener {

    private LeftDrawerController leftDrawerController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guest_login);

        leftDrawerController = new LeftDrawerController(this, findViewById(android.R.id.content));
        leftDrawerController.setTitle(getString(R.string.app_name));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with unregistering in onPause, so meeting-end callbacks
        // reach this screen only while it is resumed.
        MeetingsManager.getInstance().registerMeetingEndedListener(this);

        leftDrawerController.initAccessibility(this);
    }

    @Override
    public void onPause() {
        MeetingsManager.getInstance().unregisterMeetingEndedListener();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            // The home button runs the same path as Back, and the item is still passed on to the
            // superclass afterwards.
            onBackPressed();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes this screen first; the landing screen is then brought up with
        // any activities above it cleared, and the meeting is left with the user-disconnect code.
        super.onBackPressed();

        // clear the stack back to the landing screen
        startActivity(new Intent(this, LandingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);

    }

    @Override
    public void onMeetingEnded(final int reason) {
        // -3: leaving was already initiated
        if (reason != MeetingsManager.DISCONNECT_CODE_CONNECT_TO_NEW) {
            // The end reason travels as the landing screen's error code, which picks the message
            // shown there; CLEAR_TOP removes any activities above an existing landing screen.
            startActivity(new Intent(this, LandingActivity.class)
                    .putExtra(LandingActivity.EXTRA_ERROR_CODE, reason)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    public void onMeetingInitializing() {
        // No-op
    }

    @Override
    public void onMeetingInitialized() {
        // No-op
    }

    @Override
    public void onActionFailed(final int statusCode) {
        // No-op
    }
}
