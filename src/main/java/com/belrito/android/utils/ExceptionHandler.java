/*
 * Installs itself as the process-wide default handler for uncaught exceptions the first time
 * getInstance is called, and keeps the handler that was installed before it. When a thread dies
 * and writing is enabled, it writes a crash file: a header line built from Log.fileWriter, the
 * thread's name and id, and the stack trace of the throwable and each of its causes. It then
 * always hands the throwable on to the earlier handler.
 */
package com.belrito.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Class ExceptionHandler.
 * <p/>
 * Helper class for catch and save Uncaught Exceptions.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static ExceptionHandler instance;

    private final static String TAG = ExceptionHandler.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private boolean isEnabled = false;

    /**
     * Instantiates a new exception handler.
     */
    private ExceptionHandler() {
        // The earlier handler is read before this one replaces it, so uncaughtException can still
        // pass every crash on to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static ExceptionHandler getInstance() {
        // The constructor installs the handler, so the first call here is the point where crash
        // capture starts.
        if (instance == null) {
            instance = new ExceptionHandler();
        }
        return instance;
    }

    public void setEnabled(boolean isEnabled) {
        Log.d(TAG, "Save crashes in Local file: " + isEnabled);
        this.isEnabled = isEnabled;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {

        // Catching Throwable means a failure while building the report never stops the hand-off to
        // the earlier handler below.
        try {
            if (isEnabled) {
                Log.e(TAG, "Local file crash reporting caught. Building report.");
                writeExceptionToFile(t, ex);
            }
        } catch (Throwable ignored) {
        }

        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(t, ex);
        }

    }

    /**
     * Method saves issue in log files
     *
     * @param thread    exception thread
     * @param throwable trowable which is caught
     */
    private void writeExceptionToFile(Thread thread, Throwable throwable) {
        try {
            // The time is formatted down to milliseconds, giving a name shaped like
            // crash_HH-mm-ss-SSS_yyyy-MM-dd.log.
            String dateString = new SimpleDateFormat("HH-mm-ss-SSS_yyyy-MM-dd", Locale.US).format(new Date());
            File outputFile = new File(Log.getLogsDirectory(), "crash_" + dateString + ".log");
            // createNewFile returns false when that name already exists, and then no report is
            // written.
            if (outputFile.createNewFile()) {
                final PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile),
                        Charset.defaultCharset()));
                final LogFileWriter fileWriter = Log.fileWriter;
                pw.write(fileWriter.getAppName() + ' ' + fileWriter.getVersionName() + ' ' + LogFileWriter.OS_VERSION
                        + ' ' + LogFileWriter.DEVICE + '\n');
                pw.write(fileWriter.getHashesInfo() + '\n');
                // The thread line is left out when no thread is given.
                if (thread != null) pw.write("Thread: " + thread.getName() + " Id: " + thread.getId() + "\n");
                pw.write("[StackTrace]=");
                writeStackTrace(throwable, pw);
                pw.flush();
                pw.close();
            }
        } catch (final IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * iterates stack trace and stores all causes
     *
     * @param throwable the throwable whose trace and causes are written
     * @param pw        the writer receiving the traces
     */
    private void writeStackTrace(Throwable throwable, PrintWriter pw) {
        Throwable cause = throwable;
        // Walks the getCause chain, printing each throwable's trace in turn, until one has no
        // cause.
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
    }

}
