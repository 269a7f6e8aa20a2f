/*
 * Robolectric tests of the troubleshooting preference screen, reached by tapping the
 * troubleshooting entry on AppUser's first screen. Before each test, Log's static fileWriter is
 * cleared by reflection and a new AppUser is started. After each test, Log's static switches are
 * reset through disableWriteToFile and enableLogging. Tests tap switches by their label text and
 * check the stored values through CallSharedPreferences and LMSharedPreference. They also produce
 * a log line and an uncaught thread crash, then follow the mailed zip through the content provider
 * back to a file in Log's logs directory and read it. Finally the logs are deleted, and the empty
 * case is checked.
 */
package org.belrito.livemeeting.common.fragment;

import static org.belrito.livemeeting.AppUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.belrito.livemeeting.AppUser;
import org.belrito.livemeeting.R;
import org.belrito.livemeeting.common.activity.TroubleshootingActivity;
import org.belrito.livemeeting.common.util.LMSharedPreference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The troubleshooting screen, opened from the landing screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingTest {
    private AppUser user;

    @Before
    public void open() throws Exception {
        // a run of the app makes its log writer in its own storage, not in an earlier test's
        Field writer = Log.class.getDeclaredField("fileWriter");
        writer.setAccessible(true);
        // The null target works because fileWriter is static; the field is cleared for the whole
        // class, not for one object.
        writer.set(null, null);
        user = new AppUser();
        user.tap(text(R.string.troubleshooting));
        // The wait ensures the taps that follow hit the troubleshooting screen, not the landing
        // screen.
        assertTrue(user.runUntil(() -> user.top() instanceof TroubleshootingActivity, 5000));
    }

    @After
    public void stop() throws Exception {
        Log.disableWriteToFile();
        Log.enableLogging();
        user.stop();
    }

    @Test
    public void switchesKeepTheirSettings() throws Exception {
        // One tap each: the asserts below expect the first four switches to end on and analytics
        // to end off, so analytics must start on.
        user.tap(text(R.string.pref_logs_enabled));
        user.tap(text(R.string.pref_logs_writing_enabled));
        user.tap(text(R.string.pref_crash_reporting));
        user.tap(text(R.string.pref_call_quality_info_enabled));
        user.tap(text(R.string.pref_send_analytics_enabled));
        assertTrue(CallSharedPreferences.isLoggingEnabled());
        assertTrue(CallSharedPreferences.isLogWritingEnabled());
        assertTrue(CallSharedPreferences.isCrashReportingEnabled());
        assertTrue(CallSharedPreferences.isCallQualityInfoEnabled());
        assertFalse(LMSharedPreference.isSendAnalyticsEnabled());

        // logging off takes writing to files with it
        user.tap(text(R.string.pref_logs_enabled));
        assertFalse(CallSharedPreferences.isLoggingEnabled());
        assertFalse(CallSharedPreferences.isLogWritingEnabled());
        // The preference screen is found as the fragment in content_frame, and the writing switch
        // is looked up by its preference key.
        PreferenceFragment screen = (PreferenceFragment) user.top().getFragmentManager()
                .findFragmentById(R.id.content_frame);
        assertFalse(((SwitchPreference) screen.findPreference("logs_writing_enabled_checkbox")).isChecked());
    }

    @Test
    public void logsAndACrashReportGoByMailThroughTheFileProviderAndAreDeleted() throws Exception {
        // Logging, file writing and crash reporting are switched on first, so the line and the
        // crash below both reach files.
        user.tap(text(R.string.pref_logs_enabled));
        user.tap(text(R.string.pref_logs_writing_enabled));
        user.tap(text(R.string.pref_crash_reporting));
        Log.d("TroubleshootingTest", "a line for the logs");
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("a crash to report");
        });
        crashing.start();
        // join returns only after the thread has ended, and an uncaught exception's handler runs
        // on that thread before it ends, so any crash file is written before the logs are mailed.
        crashing.join();

        user.tap(text(R.string.pref_email_logs));
        // The started activity is a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("belrito.authorities.android.provider.meet", logs.getAuthority());
        String zipped = "";
        // The provider's DISPLAY_NAME gives the zip's file name, which is then opened directly
        // from the logs directory. An empty cursor gives an empty name, so the stream is opened on
        // the directory itself and the test fails with an exception.
        try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(logs, null, null, null, null);
                ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Log.getLogsDirectory(),
                        file.moveToFirst() ? file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)) : "")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each entry name is joined to its text, so one string can show both the "crash_"
                // file name prefix and the exception message.
                zipped += entry.getName() + ":" + new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The whole zipped text is the failure message, so a failing run shows what the zip held.
        assertTrue(zipped, zipped.contains("a line for the logs"));
        assertTrue(zipped, zipped.contains("crash_") && zipped.contains("IllegalStateException: a crash to report"));

        ListView settings = user.top().findViewById(android.R.id.list);
        // Scrolls to the last row so the delete entry gets a view to tap; a ListView creates views
        // only for rows it shows.
        settings.setSelection(settings.getCount() - 1);
        // Two taps: the delete preference, then clear_logs, after which the logs_deleted toast
        // must be the latest one.
        user.tap(text(R.string.pref_delete_logs));
        user.tap(text(R.string.clear_logs));
        assertEquals(text(R.string.logs_deleted), ShadowToast.getTextOfLatestToast());
        // Deletion must leave the logs directory with no files at all.
        assertEquals(0, Log.getLogsDirectory().list().length);
        // With nothing left to send, mailing shows the no_log_file toast instead of sending.
        user.tap(text(R.string.pref_email_logs));
        assertEquals(text(R.string.no_log_file), ShadowToast.getTextOfLatestToast());
    }
}
