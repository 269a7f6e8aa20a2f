/*
 * Builds a settings screen for logging, writing logs to a file, crash reporting, call quality info
 * and analytics, plus actions to email or delete the collected logs. onCreate and onStart load
 * each switch from CallSharedPreferences or LMSharedPreference and apply the stored logging state
 * to Log. When a switch changes, onPreferenceChange saves the value, applies it to Log or
 * ExceptionHandler, and then sends the resulting logging state to the call controller. Writing
 * logs to a file needs storage permission: a change requests it with code 102, and
 * onRequestPermissionsResult then applies the stored setting or rolls it back.
 */
package org.belrito.livemeeting.common.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;

import java.io.FileNotFoundException;

import org.belrito.livemeeting.LiveMeetingApplication;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.util.LMSharedPreference;

public class TroubleshootingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{

    public static final String FRAGMENT_TAG = "TROUBLESHOOTING_FRAGMENT_TAG";

    private static final String TAG = Log.getTagClient(TroubleshootingFragment.class);

    /**
     * Each key must match a key in troubleshooting_settings, because findPreference returns null
     * for an unknown key and the cast result is used without a null check in initView and onStart.
     */
    private static final String LOGS_ENABLED_KEY = "logs_enabled_checkbox";

    private static final String LOGS_WRITING_ENABLED_KEY = "logs_writing_enabled_checkbox";

    private static final String CRASH_REPORTING_ENABLED_KEY = "crash_reporting_enabled_checkbox";

    private static final String CALL_QUALITY_INFO_ENABLED_KEY = "call_quality_info_enabled_checkbox";

    private static final String SEND_ANALYTICS_ENABLED_KEY = "send_analytics_enabled_checkbox";

    /**
     * Keys for rows that act on a click rather than a switch change; onPreferenceTreeClick handles
     * them.
     */
    private static final String LOGS_DELETE_LOGS_KEY = "delete_logs";

    private static final String LOGS_EMAIL_LOGS_KEY = "email_logs";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, since addPreferencesFromResource inflates the hierarchy that every
        // later findPreference call searches.
        initView();




    }

    /**
     * Inflates the screen, sets each switch from its stored value and registers this fragment as
     * the change listener for all five switches.
     */
    private void initView()
    {
        addPreferencesFromResource(R.xml.troubleshooting_settings);

        // Stored logging state is pushed to Log here, so the global logger matches the preference
        // before the user touches anything.
        SwitchPreference enableLogging = (SwitchPreference)findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = CallSharedPreferences.isLoggingEnabled();
        if(isEnabled)
        {
            Log.enableLogging();
        }
        else
        {
            Log.disableLogging();
        }
        enableLogging.setChecked(isEnabled);
        enableLogging.setOnPreferenceChangeListener(this);

        SwitchPreference enableLogWriting = (SwitchPreference)findPreference(LOGS_WRITING_ENABLED_KEY);
        boolean isWritingEnabled = CallSharedPreferences.isLogWritingEnabled();
        enableLogWriting.setChecked(isWritingEnabled);
        if(isWritingEnabled)
        {
            Log.enableWriteToFile();
        }
        else
        {
            Log.disableWriteToFile();
        }
        enableLogWriting.setOnPreferenceChangeListener(this);
        // Only the switch is set from the stored value; ExceptionHandler is changed only in
        // onPreferenceChange.
        SwitchPreference enableCrashReporting = (SwitchPreference)findPreference(CRASH_REPORTING_ENABLED_KEY);
        enableCrashReporting.setChecked(CallSharedPreferences.isCrashReportingEnabled());
        enableCrashReporting.setOnPreferenceChangeListener(this);

        SwitchPreference callQualityCheckbox = (SwitchPreference) findPreference(CALL_QUALITY_INFO_ENABLED_KEY);
        callQualityCheckbox.setChecked(CallSharedPreferences.isCallQualityInfoEnabled());
        callQualityCheckbox.setOnPreferenceChangeListener(this);

        // The analytics flag lives in LMSharedPreference, not CallSharedPreferences, and its
        // setter is called from onPreferenceTreeClick.
        SwitchPreference sendAnalyticsCheckbox = (SwitchPreference) findPreference(SEND_ANALYTICS_ENABLED_KEY);
        sendAnalyticsCheckbox.setChecked(LMSharedPreference.isSendAnalyticsEnabled());
        sendAnalyticsCheckbox.setOnPreferenceChangeListener(this);
    }

    /**
     * Re-syncs the switches and Log each time the screen becomes visible, for example after
     * returning from the email chooser.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        SwitchPreference enableLogging = (SwitchPreference)findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = CallSharedPreferences.isLoggingEnabled();
        enableLogging.setChecked(isEnabled);
        // The file-writing switch is refreshed only while logging is on; with logging off and
        // writing stored as true, file writing is still turned off in Log.
        if(isEnabled)
        {
            Log.enableLogging();
            SwitchPreference enableLogWriting = (SwitchPreference)findPreference(LOGS_WRITING_ENABLED_KEY);
            boolean isWritingEnabled = CallSharedPreferences.isLogWritingEnabled();
            enableLogWriting.setChecked(isWritingEnabled);
            if(isWritingEnabled)
            {
                Log.enableWriteToFile();
            }
            else
            {
                Log.disableWriteToFile();
            }
        }
        else
        {
            Log.disableLogging();
            Log.disableWriteToFile();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Always returns true, so the switch keeps the new value whichever branch runs, including
        // the call quality and analytics keys, which no branch handles.
        String key = preference.getKey();

        if(LOGS_ENABLED_KEY.equals(key))
        {
            // Switch values arrive as Boolean. Packet logging is reset to false on every toggle,
            // whether logging is switched on or off.
            boolean isEnabled = (Boolean)newValue;
            CallSharedPreferences.setLoggingEnabled(isEnabled);
            CallSharedPreferences.setPacketLoggingEnabled(false);
            //when switching Enabling/Disabling Logging, need to turn off log writing.
            //once user clicks on "Write logs to file" checkbox, it'll ask for permissions
            //Then it's enabling writing to log file
            CallSharedPreferences.setLogWritingEnabled(false);
            if(isEnabled)
            {
                Log.enableLogging();
            }else
            {
                Log.disableLogging();
            }
            // Null-checked because this switch is not guaranteed to exist in the inflated screen.
            SwitchPreference writeLogs = (SwitchPreference)findPreference(LOGS_WRITING_ENABLED_KEY);
            if (writeLogs != null)
            {
                writeLogs.setChecked(false);
            }
            Log.disableWriteToFile();
        }else if(LOGS_WRITING_ENABLED_KEY.equals(key))
        {
            // The stored value is saved before the permission check, so onRequestPermissionsResult
            // can read it after a grant or reset it to false after a denial.
            boolean isEnabled = (Boolean)newValue;
            CallSharedPreferences.setLogWritingEnabled(isEnabled);
            // Log is changed right away only if storage permission is already granted; otherwise
            // Log stays as it was until the permission result arrives.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                if(isEnabled)
                {
                    Log.enableWriteToFile();
                }else
                {
                    Log.disableWriteToFile();
                }
            }
            else
            {
                requestPermission();
            }


        } else if (CRASH_REPORTING_ENABLED_KEY.equals(key))
        {
            // The choice is both saved and applied at once to the ExceptionHandler singleton.
            boolean isEnabled = (Boolean)newValue;
            CallSharedPreferences.setCrashReportingEnabled(isEnabled);
            ExceptionHandler.getInstance().setEnabled(isEnabled);
            // The notice appears only when turning crash reporting off while save_crashes_locally
            // is false; turning it on, or having local saving, shows nothing.
            if (!getResources().getBoolean(R.bool.save_crashes_locally)
                    && isEnabled == false)
            {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.pref_crash_reporting));
                builder.setMessage(getString(R.string.crash_reporting_is_turned_off));
                builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                ThemedAlertDialog myDialog = builder.build();
                myDialog.show();
            }
        }

        // Reads the saved state rather than newValue, so it runs after every key. After a
        // write-to-file change that is waiting for permission, the saved flag may already be true.
        if (CallSharedPreferences.isLoggingEnabled())
        {
            try
            {
                // Passes the logs directory and the app versionName; if the package lookup throws
                // NameNotFoundException, the trace is printed and the controller is not updated.
                LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setLoggingInfo
                        (true, CallSharedPreferences.isLogWritingEnabled(), Log.getLogsDirectory().getAbsolutePath(),
                                getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        } else
        {
            // When logging is off, writing is reported as off and empty strings are sent for the
            // directory and version.
            LiveMeetingApplication.getInstance().getCallControllerBusinessLogic().setLoggingInfo(false, false, "", "");
        }

        return true;
    }


    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission.
     * If the permission has been denied previously, a dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestPermission() {
        // The rationale dialog is not cancelable, so the request is sent only after the user
        // confirms.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new ThemedAlertDialog
                    .Builder(getActivity())
                    .setTitle(getString(R.string.permission_message_title))
                    .setMessage(String.format(
                            getString(R.string.permission_message_body),
                            getString(R.string.permission_group_storage))
                    )
                    .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 102 must match the code checked in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    102);
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .build()
                    .show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // Check if the only required permission has been granted
        if (requestCode == 102) {
            // The result arrays are empty when the request is interrupted, and that case is
            // treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // WRITE_EXTERNAL_STORAGE permission has been granted, apply the log writing setting
                boolean isEnabled = CallSharedPreferences.isLogWritingEnabled();
                // Applies the value the user chose before the request, which onPreferenceChange
                // already saved.
                if(isEnabled)
                {
                    Log.enableWriteToFile();
                }else
                {
                    Log.disableWriteToFile();
                }
            } else {
                //uncheck Write Logs to File Checkbox
                CallSharedPreferences.setLogWritingEnabled(false);
                // Unchecks the switch so it matches the stored value reset on the line above.
                SwitchPreference enableLogWriting = (SwitchPreference)findPreference(LOGS_WRITING_ENABLED_KEY);
                enableLogWriting.setChecked(false);
            }
        }
        // Passed to the superclass after handling, for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true only for the email and delete rows, marking the click as consumed; switch rows
     * return false.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        boolean res = false;
        if (LOGS_EMAIL_LOGS_KEY.equals(key)) {
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The MIME type matches the zipped archive that Log.getLogsArchiveFile provides.
                emailIntent.setType("application/zip");

                // A recipient is added only when the troubleshooting_email resource is not empty;
                // otherwise the mail app leaves it blank.
                if (!TextUtils.isEmpty(getString(R.string.troubleshooting_email))) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.troubleshooting_email)});
                }

                String emailSubject = "";
                // The subject is formatted from the full app name, model plus OS release (MODEL
                // "X1" and RELEASE "9" give "X1 9") and app version; any exception falls back to
                // the unformatted subject string.
                try {
                    String app_name_full = getString(R.string.app_name_full);
                    String phone_model = android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE;
                    String app_version = ApplicationVersion.getApplicationVersion(getActivity());
                    emailSubject = getString(R.string.log_report_email_subject, app_name_full, phone_model, app_version);
                } catch (Exception ex) {
                    emailSubject = getString(R.string.log_report_email_subject);
                }

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.log_report_email_body));

                // Read permission lets the receiving mail app open the content URI created below.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider declared for the app. A
                // FileNotFoundException from getLogsArchiveFile skips the chooser and shows the
                // no_log_file toast.
                Uri logsUri = FileProvider.getUriForFile(
                        getActivity(),
                        "belrito.authorities.android.provider.meet",
                        Log.getLogsArchiveFile());
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, logsUri);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_chooser_text)));
            } catch (FileNotFoundException e) {
                Toast.makeText(getActivity(), R.string.no_log_file, Toast.LENGTH_SHORT).show();
            }
            // The click counts as handled even when no log file existed.
            res = true;
        } else if (LOGS_DELETE_LOGS_KEY.equals(key)) {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
            builder.setMessage(R.string.clear_all_logs_question_mark);
            // Logs are deleted only after the user confirms; cancelling or touching outside the
            // dialog leaves them in place.
            builder.setPositiveButton(R.string.clear_logs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // First delete the logs
                    Log.deleteAllLogs();
                    Toast.makeText(getActivity(), R.string.logs_deleted, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(true);
            builder.setCanceledOnTouchOutside(true);

            ThemedAlertDialog dialog = builder.build();
            dialog.show();
            res = true;

        } else if (CALL_QUALITY_INFO_ENABLED_KEY.equals(key)) {
            // Saves the switch's current checked state into the stored call quality flag.
            SwitchPreference callQualityCheckbox = (SwitchPreference) preference;
            CallSharedPreferences.setCallQualityInfoEnabled(callQualityCheckbox.isChecked());
        } else if (SEND_ANALYTICS_ENABLED_KEY.equals(key)) {
            SwitchPreference sendAnalyticsCheckbox = (SwitchPreference) preference;
            // Saves the switch's current checked state into the stored analytics flag.
            LMSharedPreference.setSendAnalyticsEnabled(sendAnalyticsCheckbox.isChecked());
        }
        // Still false for the two switch rows, so the default click handling also runs.
        return res;
    }


}
