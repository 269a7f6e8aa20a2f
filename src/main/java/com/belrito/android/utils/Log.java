/*
 * Sends every message to Android's log and, when file writing is on, also hands it as one
 * formatted line to a lazily built file writer. Two volatile flags gate this: loggingEnabled
 * silences verbose and debug output but never errors, and writeToFileEnabled decides whether write
 * adds the line. started and finished are debug messages with a fixed prefix.
 */
package com.belrito.android.utils;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The Class Log.
 * <p/>
 * Logging facade of the libraries and the application: writes to android.util.Log while logging
 * is enabled and, while writing to file is enabled too, to the log files of {@link LogFileWriter}.
 */
public final class Log {

    private static final String TAG_PREFIX_CLIENT = "Client:";

    private static final String TAG_PREFIX_UI = "UI:";

    private static volatile boolean loggingEnabled = true;

    private static volatile boolean writeToFileEnabled = false;

    /**
     * The single writer of the log files, created on first use. ExceptionHandler reads it.
     */
    static LogFileWriter fileWriter;

    private Log() {
    }

    /**
     * Tags are prefixed by side, so getTagUI(Foo.class) gives "UI:Foo".
     */
    public static String getTagClient(Class<?> clazz) {
        return TAG_PREFIX_CLIENT + clazz.getSimpleName();
    }

    public static String getTagUI(Class<?> clazz) {
        return TAG_PREFIX_UI + clazz.getSimpleName();
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    public static void enableWriteToFile() {
        // The writer is built before the flag is set, so the first line written to file finds it
        // in place.
        getFileWriter();
        writeToFileEnabled = true;
    }

    public static void disableWriteToFile() {
        writeToFileEnabled = false;
        // Only an existing writer is flushed, and disabling never creates one.
        if (fileWriter != null) {
            fileWriter.flushBuffer();
        }
    }

    public static void v(String tag, String message) {
        if (loggingEnabled) {
            android.util.Log.v(tag, message);
            write("V", tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (loggingEnabled) {
            android.util.Log.d(tag, message);
            write("D", tag, message);
        }
    }

    /**
     * Errors ignore loggingEnabled and are always logged to Android's log. They are also written
     * to file when file writing is on.
     */
    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
        write("E", tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
        write("E", tag, message + '\n' + android.util.Log.getStackTraceString(throwable));
    }

    public static void started(String tag, String message) {
        d(tag, "started: " + message);
    }

    public static void finished(String tag, String message) {
        d(tag, "finished: " + message);
    }

    public static File getLogsDirectory() {
        return getFileWriter().getLogsDirectory();
    }

    public static File getLogsArchiveFile() throws FileNotFoundException {
        return getFileWriter().getLogsArchiveFile();
    }

    public static void deleteAllLogs() {
        getFileWriter().deleteAllLogs();
    }

    private static void write(String level, String tag, String message) {
        if (writeToFileEnabled) {
            // Each file line is level, slash, tag and message: d("UI:Foo", "hi") adds "D/UI:Foo:
            // hi".
            getFileWriter().add(level + '/' + tag + ": " + message);
        }
    }

    /**
     * The writer takes the application's label and version, which name the log directory and
     * head the crash reports.
     */
    private static synchronized LogFileWriter getFileWriter() {
        // Synchronized so that concurrent first calls build a single writer.
        if (fileWriter == null) {
            String appName = "Log";
            String versionName = "";
            try {
                // The current application is found by reflection, since no context is passed in.
                // Any failure is logged and leaves the defaults "Log" and an empty version.
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) {
                    appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
                    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                    // Joins the version name and code, for example "2.1 (21)".
                    versionName = info.versionName + " (" + info.versionCode + ')';
                }
            } catch (Exception e) {
                android.util.Log.e("Log", "Cannot read the application's name", e);
            }
            fileWriter = new LogFileWriter(appName, versionName, "");
        }
        return fileWriter;
    }
}
