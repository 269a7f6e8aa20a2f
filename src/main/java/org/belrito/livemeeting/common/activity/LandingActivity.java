/*
 * Shows the landing screen when no meeting is running, or forwards straight to the main meeting
 * screen when one is. An int code carried in the launching intent is turned into a message in a
 * text view, or into a dialog for the participant-limit case. A missing code falls back to the
 * default disconnect code, which shows nothing. When the meetings manager still holds a pending
 * meeting, a retry button reopens that meeting's original link through the URL scheme activity,
 * using the stored guest name. The same intent handling runs on creation and on every new intent.
 */
package org.belrito.livemeeting.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.livemeeting.LiveMeetingComm;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.LMSharedPreference;
import org.belrito.livemeeting.common.view.contoller.LeftDrawerController;

public class LandingActivity extends AppCompatActivity {

    /**
     * Intent extra key for the int disconnect or error code that decides which message is shown;
     * LoginActivity and MainActivity put the meeting-end reason here when they return to this
     * screen.
     */
    public static final String EXTRA_ERROR_CODE = "LandingActivity.EXTRA_ERROR_CODE";
    private TextView errorTextView;

    private LeftDrawerController leftDrawerController;
    private Button retryButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a meeting is already running: go straight to the main screen
        if (MeetingsManager.getInstance().getCurrentMeeting() != null) {
            final Intent main = new Intent(this, MainActivity.class);
            startActivity(main);

            // Finishing right after forwarding keeps the landing screen out of the back stack
            // while the meeting is running.
            finish();
        } else {

            setContentView(R.layout.landing_screen);

            errorTextView = (TextView) findViewById(R.id.landing_error_text_view);
            retryButton =  (Button) findViewById(R.id.retry_button);

            leftDrawerController = new LeftDrawerController(this, findViewById(android.R.id.content));
            leftDrawerController.setTitle(getString(R.string.app_name));

            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent calls return the newest intent rather
        // than the one that first created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        leftDrawerController.initAccessibility(this);
    }

    private void handleIntent(final Intent intent) {
        // get error message
        final int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, MeetingsManager.DISCONNECT_CODE_DEFAULT);
        // Red is the default text colour; only a user disconnect switches to the normal content
        // colour, because leaving on purpose is not an error.
        @ColorRes int textColor = R.color.SymbolicRed;
        String errorMessage = null;
        switch (errorCode) {
            case MeetingsManager.DISCONNECT_CODE_NO_NETWORK:
                errorMessage = getString(R.string.no_network);
                break;
            case MeetingsManager.DISCONNECT_CODE_TIMEOUT:
                errorMessage = getString(R.string.meeting_session_ended_due_to_inactivity);
                break;
            case MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT:
                textColor = R.color.PrimaryContentText;
                errorMessage = getString(R.string.you_have_left_the_meeting_thanks_for_using_meet);
                break;
            case MeetingsManager.DISCONNECT_CODE_DEFAULT:
                // no error to show
                break;
            case MeetingsManager.ERROR_CODE_MEETING_NOT_FOUND:
                errorMessage = getString(R.string.meeting_not_found);
                break;
            // The participant limit is reported in a dialog, not in the text view; errorMessage
            // stays null here, so the text view is hidden below.
            case MeetingsManager.ERROR_CODE_HTTP_MAX_PARTICIPANTS:
                new ThemedAlertDialog.Builder(this)
                        .setMessage(R.string.maximum_number_of_participants_reached)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        })
                        .build()
                        .show();
                break;
            case MeetingsManager.ERROR_CODE_HTTP_RETRY:
                errorMessage = getString(R.string.meeting_not_started);
                break;
            // Being dismissed by the owner and having the conference closed both show the same
            // message.
            case LiveMeetingComm.DismissParticipantReceived:
            case LiveMeetingComm.CloseConferenceReceived:
                errorMessage = getString(R.string.the_owner_has_dismissed_you_from_the_meeting);
                break;
            case LiveMeetingComm.MaximumSessionTimeReached:
                errorMessage = getString(R.string.meeting_ended_the_meeting_time_limit_was_reached);
                break;
            // Any code not matched above is formatted into the generic error text as a decimal
            // string; for example, a code of 42 is passed as "42".
            default:
                errorMessage = getString(R.string.generic_error, Integer.toString(errorCode));
        }

        // isEmpty also covers the null message left by the default and participant-limit cases, so
        // both hide the text view.
        if (TextUtils.isEmpty(errorMessage)) {
            errorTextView.setVisibility(View.GONE);
        } else {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setTextColor(ContextCompat.getColor(this, textColor));
            errorTextView.setText(errorMessage);
        }

        final Meeting pendingMeeting = MeetingsManager.getInstance().getPendingMeeting();
        if (pendingMeeting == null) {
            retryButton.setVisibility(View.GONE);
            // The listener is cleared so that a listener set by an earlier intent cannot fire
            // while the button is hidden.
            retryButton.setOnClickListener(null);
        } else {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The manager is told the pending meeting is handled before its link is
                    // reopened.
                    MeetingsManager.getInstance().notifyMeetingHandled();

                    final Intent intent = new Intent(LandingActivity.this, UrlSchemeActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    // reopen the pending meeting's original link
                    intent.setData(pendingMeeting.getOriginalUri());
                    intent.putExtra(UrlSchemeActivity.EXTRA_GUEST_NAME, LMSharedPreference.getGuestName());
                    startActivity(intent);

                    // The landing screen is finished so it does not stay under the reopened
                    // meeting flow.
                    finish();
                }
            });
        }
    }
}
