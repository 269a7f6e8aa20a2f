/*
 * Hosts the in-meeting screen and reacts to the meeting lifecycle reported by MeetingsManager.
 * Creation stops the manager's disconnect thread and destruction starts it again. Each resume
 * checks the current meeting: no meeting sends the user to the landing screen with the manager's
 * disconnect reason; a meeting not ready to start shows an on-hold dialog; a started meeting
 * clears any open dialogs. The activity is registered as the meeting listener from resume to
 * pause. The on-hold and not-started dialogs share one retry dialog field, and a progress dialog
 * is shown and hidden by initialization callbacks posted to the UI thread.
 */
package org.belrito.livemeeting.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.utils.Log;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.fragment.MeetingFragment;
import org.belrito.livemeeting.common.fragment.ParticipantsListFragment;
import org.belrito.livemeeting.common.listener.IFragmentController;
import org.belrito.livemeeting.common.listener.MeetingControlListener;
import org.belrito.livemeeting.common.meeting.MeetingsManager;

/**
 * The main meeting activity will contain meeting info and options while in the meeting
 *
 */
public class MainActivity extends AppCompatActivity implements IFragmentController, MeetingControlListener {

    /** Class tag, used for logging purposes */
    private static final String TAG = MainActivity.class.getSimpleName();

    /** Dialog which is shown while the meeting is initializing */
    private ProgressDialog progressDialog;

    /** Retry dialog shown when the meeting is not started yet */
    private ThemedAlertDialog retryDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the window to 8 bits per colour channel with an unused fourth byte before the
        // layout is inflated.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        setContentView(R.layout.main);

        // We are trying to enter the meeting - it's valid to stop the disconnect thread now
        MeetingsManager.getInstance().stopDisconnectThread();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean pressedKey = false;

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // The Delete key closes the left drawer and is always consumed
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment1);
            if (fragment instanceof MeetingFragment) {
                ((MeetingFragment) fragment).closeLeftDrawer();
            }
            pressedKey = true;
        } else {
            // Every key other than Delete gets the default handling, whose return value says
            // whether the key was consumed.
            pressedKey = super.onKeyDown(keyCode, event);
        }

        return pressedKey;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (MeetingsManager.getInstance().getCurrentMeeting() == null) {
            final int reason = MeetingsManager.getInstance().getDisconnectReason();
            // With no current meeting, the manager's stored reason decides where the user goes;
            // for example, the HTTP retry code shows the not-started dialog instead of leaving the
            // screen.
            onMeetingEnded(reason);
        } else {
            if (!MeetingsManager.getInstance().getCurrentMeeting().isReadyToStart()) {
                showMeetingOnHoldDialog();
            } else if (!MeetingsManager.getInstance().getCurrentMeeting().isStarted()) {
                final int reason = MeetingsManager.getInstance().getDisconnectReason();
                if (reason != MeetingsManager.DISCONNECT_CODE_DEFAULT) {
                    onMeetingEnded(reason);
                }
            } else {
                // Once the meeting has started, any retry dialog and the progress dialog are
                // removed.
                if (retryDialog != null) {
                    retryDialog.dismiss();
                    retryDialog = null;
                }

                hideProgressDialog();
            }

            // Registration happens only when a meeting exists, while onPause unregisters in every
            // case.
            MeetingsManager.getInstance().registerMeetingEndedListener(this);

            // Marks the app as in use; onPause reports it as backgrounded to the same idle state
            // manager.
            LiveMeetingApplication.getInstance().getIdleStateManager().notifyUsage();
        }
    }

    @Override
    public void onPause() {
        MeetingsManager.getInstance().unregisterMeetingEndedListener();
        LiveMeetingApplication.getInstance().getIdleStateManager().notifyBackground();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // We are exiting the call - start the disconnect thread
        MeetingsManager.getInstance().startDisconnectThread();
        if (retryDialog != null) {
            retryDialog.dismiss();
            retryDialog = null;
        }
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void showParticipantsList() {
        // The fragment is found by tag, so a participants list that is already added is not added
        // a second time.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ParticipantsListFragment");
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        if (fragment == null) {
            fragment = new ParticipantsListFragment();
        } else if (fragment.isAdded()) {
            // already shown
            return;
        }
        // The fragment goes on the back stack, so Back removes it; onBackPressed asks to leave the
        // meeting only when that stack is empty.
        ft.add(R.id.fragment_container, fragment, "ParticipantsListFragment");
        ft.addToBackStack("ParticipantsListFragment");
        ft.commit();
    }

    @Override
    public void onMeetingEnded(final int reason) {
        // The HTTP retry code keeps the user in this activity behind the not-started dialog, the
        // connect-to-new code is ignored, and every other reason returns to the landing screen
        // with that reason as the error code.
        if (reason == MeetingsManager.ERROR_CODE_HTTP_RETRY) {
            hideProgressDialog();
            showMeetingNotStartedDialog();
        } else if (reason != MeetingsManager.DISCONNECT_CODE_CONNECT_TO_NEW) {
            startActivity(new Intent(this, LandingActivity.class)
                    .putExtra(LandingActivity.EXTRA_ERROR_CODE, reason)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    public void onMeetingInitializing() {
        Log.d(TAG, "onMeetingInitializing()");
        // Dialogs are shown and dismissed on the UI thread, since Android views must be touched
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Any on-hold or not-started dialog is dismissed as soon as initialization begins,
                // including after Retry on the not-started dialog.
                if (retryDialog != null) {
                    retryDialog.dismiss();
                    retryDialog = null;
                }

                showProgressDialog();
            }
        });
    }

    @Override
    public void onMeetingInitialized() {
        Log.d(TAG, "onMeetingInitialized()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    @Override
    public void onActionFailed(final int statusCode) {
        // -1 marks "no message"; only the not-allowed and participant-left codes get a dialog, and
        // every other status code is ignored.
        @StringRes int message = -1;
        switch (statusCode) {
        case MeetingsManager.ERROR_CODE_HTTP_NOT_ALLOWED:
            message = R.string.you_do_not_have_sufficient_privilages;
            break;
        case MeetingsManager.ERROR_CODE_HTTP_PARTICIPANT_LEFT:
            message = R.string.the_participant_is_no_longer_in_the_meeting;
            break;
        default:
            // No-op
        }

        if (message != -1) {
            // show error dialog
            new ThemedAlertDialog.Builder(this)
                    .setMessage(message)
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
        }
    }

    @Override
    public void onBackPressed() {
        // show dialog to confirm if user wants to leave the meeting
        if ((getSupportFragmentManager().getBackStackEntryCount() == 0)) {
            showLeaveMeetingDialog(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The on-hold dialog offers only Leave and cannot be cancelled, so it stays open until the
     * user leaves, or until a later resume of a started meeting, initialization or destruction
     * dismisses it.
     */
    private void showMeetingOnHoldDialog() {
        Log.d(TAG, "showMeetingOnHoldDialog()");

        if (retryDialog != null) {
            // The old dialog is dismissed before the field is overwritten, so only one retry
            // dialog is open at a time.
            retryDialog.dismiss();
        }

        retryDialog = new ThemedAlertDialog.Builder(this)
                .setTitle(R.string.meeting_not_started_title)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setMessage(R.string.meeting_on_hold)
                .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // Clearing the field stops later code from dismissing a dialog that is
                        // already gone.
                        retryDialog = null;

                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                    }
                })
                .build();


        retryDialog.show();
    }

    private void showMeetingNotStartedDialog() {
        Log.d(TAG, "showMeetingNotStartedDialog()");

        if (retryDialog != null) {
            retryDialog.dismiss();
        }

        retryDialog = new ThemedAlertDialog.Builder(this)
                .setTitle(R.string.meeting_not_started_title)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setMessage(R.string.meeting_not_started)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Retry does not dismiss the dialog or clear the field;
                        // onMeetingInitializing dismisses the dialog held in the field when the
                        // reconnect starts initializing.
                        MeetingsManager.getInstance().reconnectServices();
                    }
                })
                .setNegativeButton(R.string.leave, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        retryDialog = null;

                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                    }
                })
                .build();

        retryDialog.show();
    }

    private void showProgressDialog() {
        // Any earlier progress dialog is removed first, so only one is ever held in the field.
        hideProgressDialog();

        // The dialog is created as indeterminate and cancelable, and then made non-cancelable on
        // the next line, so Back cannot close it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.initializing), true, true);
        progressDialog.setCancelable(false);
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Generic dialog for leaving the Meeting
     * @param activity The current {@link Activity}
     */
    public static void showLeaveMeetingDialog(final Activity activity) {
        // Static so that other activities can show the same confirmation; choosing Leave ends the
        // meeting with the user-disconnect code, and the screen change that follows comes through
        // the meeting listener callbacks.
        new ThemedAlertDialog.Builder(activity)
                .setTitle(R.string.leave_meeting_confirmation)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.leave_meeting, R.color.SymbolicRed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }
}
