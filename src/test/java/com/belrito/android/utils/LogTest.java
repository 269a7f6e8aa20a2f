/*
 * Writes log lines to files and reads them back from the troubleshooting zip, then checks that
 * deleting the logs leaves the logs directory empty. Logging and writing to file must both be
 * enabled before a line is written. The second test sends a line too long for the in-memory buffer
 * and expects the archive request to include it anyway.
 */
package com.belrito.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void loggedLineReachesTheArchiveAndDeleteAllLogsRemovesTheFiles() throws Exception {
        Log.enableLogging();
        Log.enableWriteToFile();
        Log.d("LogTest", "line for the troubleshooting archive");

        File archive = Log.getLogsArchiveFile();
        assertTrue(archive.getName().endsWith(".zip"));
        // A line is written in the form "level letter/tag: message", so a debug call appears as
        // "D/LogTest: ...".
        assertTrue(readZip(archive).contains("D/LogTest: line for the troubleshooting archive"));

        Log.deleteAllLogs();
        // listFiles returns null when the directory itself is gone, so both null and an empty
        // array count as cleaned up.
        File[] left = Log.getLogsDirectory().listFiles();
        assertFalse(archive.exists());
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void linesHandedToThePoolJustBeforeTheRequestReachTheArchive() throws Exception {
        Log.enableLogging();
        Log.enableWriteToFile();
        StringBuilder list = new StringBuilder();
        // 20000 numbered lines come to well over 10000 characters. The final text is then found
        // only if the archive waits for the worker's write.
        for (int i = 0; i < 20000; i++) {
            list.append("participant ").append(i).append('\n');
        }
        // Past the buffer's 10000 characters, so the line goes to the pool's worker.
        Log.d("LogTest", list + "end of the participant list");

        assertTrue(readZip(Log.getLogsArchiveFile()).contains("end of the participant list"));
        Log.deleteAllLogs();
    }

    /**
     * Copies every entry of the zip, one after another, into a single UTF-8 string. The tests
     * therefore search the whole archive without knowing file names.
     */
    private static String readZip(File zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                in.transferTo(out);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
