/*
 * Turns a CALL or VIEW intent carrying a meeting URI into a running meeting. onCreate builds and
 * validates a Meeting, then starts it through MeetingsManager, brings MainActivity forward when
 * the same meeting is already current, or asks before replacing a different one. While the manager
 * initializes, a progress dialog is shown until onMeetingInitialized or
 * onMeetingInitializationFailed is called back. On success the app version is checked against the
 * meeting's version control for a mandatory or optional update, then camera, audio and phone
 * permissions are checked, and startMeeting finally opens LoginActivity for an unnamed guest or
 * MainActivity otherwise.
 */
package org.belrito.livemeeting.common.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.listener.MeetingInitializationListener;
import org.belrito.livemeeting.common.meeting.Meeting;
import org.belrito.livemeeting.common.meeting.MeetingParticipant;
import org.belrito.livemeeting.common.meeting.MeetingsManager;
import org.belrito.livemeeting.common.util.VersionUtils;

public class UrlSchemeActivity extends Activity implements MeetingInitializationListener {
    private static final String TAG = UrlSchemeActivity.class.getSimpleName();
    /**
     * Holds the single progress dialog on screen, or null when none is shown; set by
     * showProgressDialog and cleared by hideProgressDialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Optional extra copied into the new meeting's guest name; when the extra is absent the guest
     * name is set to null.
     */
    public static final String EXTRA_GUEST_NAME = "extra_guest_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate  intent=" + getIntent());
        Intent intent = getIntent();
        // With no intent there is nothing to handle, so every activity of this task affinity is
        // closed.
        if (null == intent) {
            finishAffinity();
            return;
        }
        /*
         * Handle special flags.
         */
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            /*
             * Launched from the recent apps list: go to the LandingActivity
             * instead of handling the stored URL again.
             */
            Intent landingActivityIntent = new Intent(this, LandingActivity.class);
            // CLEAR_TOP removes activities above an existing LandingActivity instead of stacking a
            // second one.
            landingActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startTaskActivity(landingActivityIntent);
            finish();
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (null == uri) {
                finishAffinity();
                return;
            }
            // The meeting is built from the raw URI and only checked afterwards by isValidMeeting.
            Meeting sipMeeting = new Meeting(uri);
            sipMeeting.setGuestName(intent.getStringExtra(EXTRA_GUEST_NAME));
            Log.d(TAG, sipMeeting.getMeetingObfuscatedUri());
            if (!sipMeeting.isValidMeeting()) {
                Toast.makeText(UrlSchemeActivity.this, "Meeting not valid!", Toast.LENGTH_LONG)
                        .show();
                finishAffinity();
                return;
            }
            Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
            // A new meeting starts without asking when nothing is current, or when the current
            // self is a guest with an empty guest name; for example a guest who never entered a
            // name is replaced silently.
            if (currentMeeting == null || (MeetingParticipant.TYPE_GUEST.equals(currentMeeting.getSelf().getType()) && TextUtils.isEmpty(currentMeeting.getGuestName()))) {
                onStartMeeting(sipMeeting);
                return;
            }
            // Same id means the link points at the meeting already running, so its MainActivity is
            // brought forward rather than restarted.
            if (currentMeeting.getId().equals(sipMeeting.getId())) {
                Intent mainActivity = new Intent(this, MainActivity.class);
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startTaskActivity(mainActivity);
                finish();
            } else {
                handlePreviousMeeting(sipMeeting);
            }
        }
    }

    /**
     * NEW_TASK is added only when this activity is the root of its task; otherwise the target
     * joins the current task.
     */
    private void startTaskActivity(Intent intent) {
        if (isTaskRoot()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * Join starts the new meeting through the usual initialization path; Cancel and Back both
     * finish this activity and leave the current meeting untouched.
     */
    private void handlePreviousMeeting(final Meeting newMeeting) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(UrlSchemeActivity.this);
        ThemedAlertDialog dialog = builder
                .setTitle(R.string.existing_meeting_title)
                .setMessage(R.string.existing_meeting_message)
                .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onStartMeeting(newMeeting);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }).build();
        dialog.show();
    }

    /**
     * MeetingsManager reports the outcome to this activity through the
     * MeetingInitializationListener callbacks, and the progress dialog stays up until one of them
     * hides it.
     */
    private void onStartMeeting(Meeting newMeeting) {
        MeetingsManager.getInstance().startMeeting(newMeeting, UrlSchemeActivity.this);
        showProgressDialog();
    }

    @Override
    public void onMeetingInitialized() {
        hideProgressDialog();
        // The version data is read from the manager's current meeting, not from a Meeting held by
        // this activity.
        Meeting currentMeeting = MeetingsManager.getInstance().getCurrentMeeting();
        // Without version-control data no update dialog is considered and the flow goes straight
        // to the permission check.
        if (null != currentMeeting.getVersionControl()) {
            try {
                String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // The must threshold is tested before the recommended one, so when both trigger
                // only the mandatory dialog appears.
                if (VersionUtils.isHigherVersion(appVersion, currentMeeting.getVersionControl().getMust())) {
                    handleMandatoryUpdate(currentMeeting);
                } else if (VersionUtils.isHigherVersion(appVersion, currentMeeting.getVersionControl().getRecommended())) {
                    handleOptionalUpdate(currentMeeting);
                } else {
                    checkAllPermissions();
                }
            } catch (Exception e) {
                // Any exception while reading the package version or comparing versions is treated
                // as no update being needed.
                checkAllPermissions();
            }
        } else {
            checkAllPermissions();
        }
    }

    @Override
    public void onMeetingInitializationFailed(int errorCode) {
        hideProgressDialog();
        // The error code travels to LandingActivity as an extra, and CLEAR_TOP drops activities
        // above an existing LandingActivity.
        startTaskActivity(new Intent(UrlSchemeActivity.this,
                LandingActivity.class)
                .putExtra(LandingActivity.EXTRA_ERROR_CODE, errorCode)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void showProgressDialog() {
        // Hiding first means a repeated call never leaves an earlier dialog on screen with no
        // reference to it.
        hideProgressDialog();
        // The dialog is indeterminate and cancelable; no cancel listener is set, so dismissing it
        // with Back does not stop initialization.
        progressDialog = ProgressDialog.show(UrlSchemeActivity.this, "", getString(R.string.initializing), true, true);
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes further calls to hideProgressDialog do nothing.
            progressDialog = null;
        }
    }

    /**
     * Update leaves the meeting and opens the download URL, Not now goes on to the permission
     * check, and cancelling the dialog leaves the meeting and closes the task.
     */
    private void handleOptionalUpdate(final Meeting currentMeeting) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(UrlSchemeActivity.this);
        ThemedAlertDialog dialog = builder
                .setTitle(R.string.optional_update_title)
                .setMessage(R.string.optional_update_message)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentMeeting.getVersionControl().getDownload()));
                        // The meeting is left before the download URL is opened and before every
                        // activity of the task affinity is finished.
                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                        startTaskActivity(myIntent);
                        finishAffinity();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkAllPermissions();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                        dialog.dismiss();
                        finishAffinity();
                    }
                }).build();
        dialog.show();
    }

    /**
     * Every choice here leaves the meeting and finishes the task affinity; only Update also opens
     * the download URL, so the meeting cannot be joined from this dialog.
     */
    private void handleMandatoryUpdate(final Meeting currentMeeting) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(UrlSchemeActivity.this);
        ThemedAlertDialog dialog = builder
                .setTitle(R.string.mandatory_update_title)
                .setMessage(R.string.mandatory_update_message)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentMeeting.getVersionControl().getDownload()));
                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                        startTaskActivity(myIntent);
                        finishAffinity();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                        dialog.dismiss();
                        finishAffinity();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MeetingsManager.getInstance().leaveMeeting(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
                        dialog.dismiss();
                        finishAffinity();
                    }
                }).build();
        dialog.show();
    }

    /**
     * Last step of the flow, reached after the permission check or the permission result.
     */
    private void startMeeting(Meeting currentMeeting) {
        if (currentMeeting == null) {
            // A missing meeting is routed through the failure path with the user-disconnect code
            // passed as the error code.
            onMeetingInitializationFailed(MeetingsManager.DISCONNECT_CODE_USER_DISCONNECT);
        } else {
            // A guest without a guest name is sent to LoginActivity.
            if (MeetingParticipant.TYPE_GUEST.equals(currentMeeting.getSelf().getType()) && TextUtils.isEmpty(currentMeeting.getGuestName())) {
                Intent loginActivity = new Intent(UrlSchemeActivity.this, LoginActivity.class);
                loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startTaskActivity(loginActivity);
                finishAffinity();
            } else {
                // Marking the client configured and calling getServicesWhenNeeded run on a
                // separate thread, while MainActivity is started right away without waiting for
                // that thread.
                new Thread() {
                    @Override
                    public void run() {
                        Log.d(TAG, "setClientConfigured:true");
                        MeetingsManager.getInstance().getCurrentMeeting().setClientConfigured(true);
                        MeetingsManager.getInstance().getServicesWhenNeeded();
                    }
                }.start();
                Intent mainActIntent = new Intent(this, MainActivity.class);
                startTaskActivity(mainActIntent);
                finishAffinity();
            }
        }
    }

    /**
     * permissionsList collects every permission not yet granted, while permissionsNeeded collects
     * a group label only where addPermission returned false, meaning no rationale is to be shown.
     * For example, with the camera denied once (rationale true) and audio never asked (rationale
     * false), both permissions are listed, but only the audio label is added, which is enough to
     * trigger the explanation dialog.
     */
    private void checkAllPermissions() {
        final ArrayList<String> permissionsNeeded = new ArrayList<>();
        final ArrayList<String> permissionsList = new ArrayList<>();
        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add(getString(R.string.permission_group_camera));
        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add(getString(R.string.permission_group_audio));

        // Both results are computed before they are combined, so each of the two phone permissions
        // is checked and added to permissionsList even when the first one is already missing.
        final boolean callPermissionRequired = !addPermission(permissionsList, Manifest.permission.CALL_PHONE);
        final boolean phoneStatePermissionRequired = !addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
        if (callPermissionRequired || phoneStatePermissionRequired)
            permissionsNeeded.add(getString(R.string.permission_group_calls));
        if (permissionsList.size() > 0) {
            // When any group label was collected the explanation dialog is shown first and
            // requests on OK; otherwise the request goes out directly. Both use request code 0,
            // and the result arrives in onRequestPermissionsResult.
            if (permissionsNeeded.size() > 0) {
                showPermissionsRequestDialog(getString(R.string.permission_dialog_title),
                        getString(R.string.permission_dialog_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(UrlSchemeActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 0);
                                dialog.dismiss();
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(UrlSchemeActivity.this, permissionsList.toArray(new String[permissionsList.size()]), 0);
            }
        } else {
            // With nothing missing, no request is made and the meeting is opened at once.
            startMeeting(MeetingsManager.getInstance().getCurrentMeeting());
        }
    }

    /**
     * Adds the permission to the list when it is not granted, and returns false only when it is
     * missing and no rationale is to be shown; a granted permission, or a missing one with a
     * rationale, returns true.
     */
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    private void showPermissionsRequestDialog(String title, String msg, DialogInterface.OnClickListener clickListener) {
        new ThemedAlertDialog.Builder(UrlSchemeActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setCancelable(false)
                .build()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The meeting is opened whatever the user decided, since neither the request code nor
        // grantResults is read.
        startMeeting(MeetingsManager.getInstance().getCurrentMeeting());
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before destruction so its window does not outlive the
        // activity.
        hideProgressDialog();
        super.onDestroy();
    }
}
