package org.belrito.livemeeting.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.utils.Log;

/**
 * Progress activity is a helper activity for displaying a progress dialog over any task being
 * executed. <br>
 * It is started with the message to display and shut down when the work is complete.
 *
 */
public class ProgressActivity extends Activity {
    private static final String TAG = Log.getTagClient(ProgressActivity.class);

    /**
     * Start activity action for displaying the progress dialog with custom message.
     */
    public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";

    /** Extra attribute of message to display in the progress dialog (string) */
    public static final String EXTRA_PROGRESS_DIALOG_MESSAGE = "extra_progress_dialog_message";

    /**
     * Start activity action for stopping/hiding the progress activity/dialog.
     */
    public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";

    protected ProgressDialog progressDialog;

    /**
     * Starts the progress activity and displays a progress dialog with a message.
     * @param ctx {@link Context} to start the activity
     * @param message to display in the progress dialog
     */
    public static void showProgressDialog(final Context ctx, final String message) {
        final Intent progressIntent = new Intent(ctx, ProgressActivity.class);
        // NEW_TASK lets any Context, not only an Activity, start this screen. Hiding works the
        // same way, by starting it again with the hide action.
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        progressIntent.setAction(ACTION_SHOW_PROGRESS_DIALOG);
        progressIntent.putExtra(EXTRA_PROGRESS_DIALOG_MESSAGE, message);
        ctx.startActivity(progressIntent);
    }

    /**
     * Hide the progress activity and the corresponding dialog.
     * @param ctx {@link Context} of the process calling this method
     */
    public static void hideProgressDialog(final Context ctx) {
        final Intent progressIntent = new Intent(ctx, ProgressActivity.class);
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        progressIntent.setAction(ACTION_HIDE_PROGRESS_DIALOG);
        ctx.startActivity(progressIntent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "ProgressActivity:onCreate");

        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "ProgressActivity:onNewIntent");

        setIntent(intent);

        processIntent(intent);
    }

    private void processIntent(final Intent intent) {
        final String action = intent.getAction();
        // A null or unknown action reaches the final else and finishes the activity.
        if (ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action)) {
            final String message = intent.getStringExtra(EXTRA_PROGRESS_DIALOG_MESSAGE);
            // A repeated show on a live instance only updates the message and reshows the dialog
            // if it was hidden.
            if (progressDialog != null) {
                progressDialog.setMessage(message);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                progressDialog = ProgressDialog.show(this, "", message, true, true);
                // Cancel covers both the back key, since the dialog is shown cancelable, and
                // ACTION_HIDE_PROGRESS_DIALOG. Either way the field is cleared and the activity
                // finishes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        progressDialog = null;
                        finish();
                    }
                });
            }
        } else if (ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action)) {
            // Hiding goes through cancel() so the cancel listener clears the field and finishes.
            // With no dialog, for example when a hide request creates a fresh instance, the
            // activity finishes at once.
            if (progressDialog != null) {
                progressDialog.cancel();
            } else {
                finish();
            }
        } else {
            // stop the activity
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ProgressActivity:onDestroy");

        // Dismissing before destruction keeps the dialog window from outliving its activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }
}
