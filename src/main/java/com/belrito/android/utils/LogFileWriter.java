package com.belrito.android.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class LogFileWriter.
 * <p/>
 * Helper class for writing the application logs.
 */
public class LogFileWriter {

	/**
	 * The constant with default name for the file extension.
	 */
	private static final String LOG_EXTENSION = ".log";

	/**
	 * The constant with default name for the zip archive extension.
	 */
	private static final String ZIP_EXTENSION = ".zip";

	/**
	 * Count of recent plain log files kept when pruning. Archives are not counted.
	 */
	private static final int FILES_TO_KEEP = 4;

	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604800000.
	 */
	private static final long SEVEN_DAYS_IN_MILLIS = 604800000L;

	/**
	 * 10 * 1024 * 1024 = 10485760 bytes. It is checked only before a write, so a file can exceed
	 * it by one write.
	 */
	private static final int MAX_LOG_FILE_SIZE = 1024 * 1024 * 10;

	private static final int ARCHIVE_BUFFER_SIZE = 8192;

	/**
	 * The formatter of the timestamps added in the log file.
	 */
	private final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static final String OS_VERSION = Build.VERSION.RELEASE;

	public static final String DEVICE = Build.MODEL;

	private String appName;

	private String hashesInfo;

	private String versionName;

	/**
	 * The stores the last log file path.
	 */
	private File lastLogFile;

	/**
	 * The stores the logs.
	 */
	private StringBuffer logBuffer;

	private File logDir;

	/**
	 * One worker runs buffer writes in submission order. Beyond 10 queued tasks, new ones are
	 * rejected and their buffers dropped.
	 */
	private ThreadPoolExecutor writeFilePool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10));

	private boolean flushOnEveryWrite;

	/**
	 * Held while a log file is picked and written, by the pool's worker and by add's direct writes.
	 */
	private final Object fileLock = new Object();

	/**
	 * Creates the logger.
	 * 
	 * @param appName
	 *            the name of the current application.
	 */
	LogFileWriter(String appName, String versionName, String hashes) {
		// Spaces are replaced because the name becomes the log directory and the file prefix.
		this.appName = appName.replace(' ', '_');
		hashesInfo = hashes;
		this.versionName = versionName;
		// Init log buffer
		logBuffer = new StringBuffer();
	}

	protected String getAppName() {
		return appName;
	}

	protected String getHashesInfo() {
		return hashesInfo;
	}

	protected String getVersionName() {
		return versionName;
	}

	protected void setFlushOnEveryWrite(boolean flushOnEveryWrite) {
		this.flushOnEveryWrite = flushOnEveryWrite;
	}

	/**
	 * Add message to the log buffer.
	 * 
	 * @param message
	 */
	public synchronized void add(String message) {

		// add timestamp
		Date now = new Date();

		// TIME_FORMAT is not thread-safe. It is used only inside this synchronized method.
		String timestampedString = TIME_FORMAT.format(now) + " " + message + "\n";
		if (flushOnEveryWrite) {
			// Writes synchronously on the caller's thread, bypassing the buffer and the pool.
			writeToFile(timestampedString);
		} else {
			logBuffer.append(timestampedString);
			// If buffer is full write it in file
			if (logBuffer.length() > 10000) {
				// Once the buffer passes 10000 characters, it is handed to the background pool.
				writeBufferToFile();
			}
		}
	}

	public synchronized void flushBuffer() {
		if (logBuffer.length() > 0) {
			writeBufferToFile();
		}
	}

	/**
	 * Method to get the archive with the collected logs.
	 * 
	 * @return the zip archive file.
	 */
	public synchronized File getLogsArchiveFile() throws FileNotFoundException {
		// Throws FileNotFoundException when the directory is empty, holds only archives, or
		// zipping fails.
		// The writes handed to the pool before are waited for, then the buffer is written on this
		// thread, so the archive holds the latest lines.
		waitForPendingWrites();
		if (logBuffer.length() > 0) {
			writeToFile(logBuffer.toString());
			logBuffer.setLength(0);
		}
		File logs = getLogsDirectory();
		File[] fileList = logs.listFiles();
		if (fileList != null && fileList.length > 0) {
			try {
				File logFile = zipLogs(fileList);
				// Deletes every non-archive file, including the current log. The next write then
				// rolls to a new file.
				clearLogs(true);
				return logFile;
			} catch (IOException e) {
				android.util.Log.e("Logger", "Cannot getLogsArchiveFile.", e);
			}
		}
		throw new FileNotFoundException();
	}

	/**
	 * Same steps as getLogsArchiveFile, but returns a file Uri.
	 */
	public synchronized Uri getLogsArchiveUri() throws FileNotFoundException {
		// The writes handed to the pool before are waited for, then the buffer is written on this
		// thread, so the archive holds the latest lines.
		waitForPendingWrites();
		if (logBuffer.length() > 0) {
			writeToFile(logBuffer.toString());
			logBuffer.setLength(0);
		}
		File logs = getLogsDirectory();
		File[] fileList = logs.listFiles();
		if (fileList != null && fileList.length > 0) {
			try {
				File logFile = zipLogs(fileList);
				clearLogs(true);
				return Uri.fromFile(logFile);
			} catch (IOException e) {
				android.util.Log.e("Logger", "Cannot getLogsArchiveUri.", e);
			}
		}
		throw new FileNotFoundException();
	}

	/**
	 * Returns once the writes handed to the pool before have run.
	 */
	private void waitForPendingWrites() {
		try {
			writeFilePool.submit(() -> { }).get();
		} catch (Exception e) {
			// fail silent;
		}
	}

	/**
	 * Removes archives too.
	 */
	public void deleteAllLogs() {
		clearLogs(false);
	}

	/**
	 * Get the directory where are stored the logs of the current application
	 * 
	 * @return logs directory
	 */
	public File getLogsDirectory() {
		// Recreates the directory if it was removed while the app runs.
		if (logDir == null || !logDir.exists()) {
			logDir = new File(Environment.getExternalStorageDirectory(), appName);
			if (!logDir.mkdirs()) {
				android.util.Log.e("Logger", "Cannot creates directory for logs storage.");
			}
		}
		return logDir;
	}

	/**
	 * Write current buffer in the log file on the background pool.
	 */
	private void writeBufferToFile() {
		// switch Last log buffer with empty one
		final StringBuffer tempBuffer = logBuffer;
		// Swapping in a fresh buffer lets add() continue while the old contents are written. The
		// task holds the old buffer.
		logBuffer = new StringBuffer();

		try {
			// If the pool rejects the task, that buffer's contents are lost.
			writeFilePool.execute(new Runnable() {
				@Override
				public void run() {
					writeToFile(tempBuffer.toString());
				}
			});
		} catch (RejectedExecutionException e) {
			// fail silent;
		}
	}

	/**
	 * Writes the given log string to the file.
	 * 
	 * @param log
	 *            the string containing the logs.
	 */
	private void writeToFile(String log) {
		synchronized (fileLock) {
			// detect if last log file is correct
			if (lastLogFile == null || !lastLogFile.exists() || lastLogFile.length() > MAX_LOG_FILE_SIZE) {
				// Rolls over when there is no file yet, the file was deleted, or it exceeds
				// MAX_LOG_FILE_SIZE. Pruning runs only at rollover.
				lastLogFile = createLogFile();
				// check old logs
				clearOldLogs();
			}

			// write into the file
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lastLogFile, true),
					Charset.defaultCharset()))) {
				bw.write(log);
			} catch (IOException e) {
				android.util.Log.e("Logger", e.getMessage(), e);
			}
		}
	}

	/**
	 * Create new log file
	 * 
	 * @return new file
	 */
	private File createLogFile() {
		// generate new file name with current application name and current date
		SimpleDateFormat logFormat = getFileDateFormat();
		String filename = logFormat.format(new Date());
		// The name has the form appName_yyyy-MM-dd__HH-mm-ss.log. clearOldLogs parses the date
		// part back with the same format.
		File newLogFile = new File(getLogsDirectory(), appName + '_' + filename + LOG_EXTENSION);
		try {
			if (!newLogFile.createNewFile()) {
				android.util.Log.e("Logger", "Cannot create a new log file");
			}

		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		}
		// add hashes header to the file
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newLogFile),
				Charset.defaultCharset()))) {
			bw.write(appName + ' ' + versionName + ' ' + OS_VERSION + ' ' + DEVICE + '\n');
			bw.write(hashesInfo + '\n');
		} catch (IOException e) {
			android.util.Log.e("Logger", e.getMessage(), e);
		}
		return newLogFile;
	}

	/**
	 * Deletes the log files, optionally keeping the zip archives.
	 */
	private void clearLogs(boolean zippedOnly) {
		// get directory where are all logs
		File dir = getLogsDirectory();
		File[] listFiles = dir.listFiles();
		// verify that there are logs files
		if (listFiles != null) {
			for (File f : listFiles) {
				// Any name containing ".zip" counts as an archive.
				if (zippedOnly && f.getName().contains(ZIP_EXTENSION)) {
					continue;
				}
				// Delete file
				if (!f.delete()) {
					android.util.Log.e("Logger", "Cannot delete log file.");
				}

			}
		}
	}

	/**
	 * Clear all old logs (older than 7 days) and keep only the newest log files.
	 */
	private void clearOldLogs() {
		// get directory where are all logs
		File dir = getLogsDirectory();
		File[] listFiles = dir.listFiles();
		// verify that there are logs files
		if (listFiles != null) {
			String fileStart = appName + '_';
			long currentMillis = System.currentTimeMillis();
			String fileDateAsString;
			long fileTime;
			TreeMap<Long, File> appFiles = new TreeMap<Long, File>();
			SimpleDateFormat fileDateFormat = getFileDateFormat();
			for (File f : listFiles) {
				String fileName = f.getName();
				// Files whose date part fails to parse are left untouched.
				if (fileName.contains(fileStart) && fileName.endsWith(LOG_EXTENSION)) {
					// Removes the prefix and extension, leaving the yyyy-MM-dd__HH-mm-ss text.
					fileDateAsString = fileName.substring(fileStart.length(), fileName.indexOf(LOG_EXTENSION));
					try {
						fileTime = fileDateFormat.parse(fileDateAsString).getTime();
						if (currentMillis - fileTime > SEVEN_DAYS_IN_MILLIS) {
							// Delete file
							if (!f.delete()) {
								android.util.Log.e("Logger", "Cannot delete old file.");
							}
						} else {
							// The TreeMap orders files oldest first by parsed time. Files from the
							// same second share one key.
							appFiles.put(fileTime, f);
						}
					} catch (ParseException e) {
						// fail silent
						e.printStackTrace();
					}
				} else if (fileName.contains(fileStart) && fileName.endsWith(ZIP_EXTENSION)) {
					// Archives expire only by age, never by count.
					fileDateAsString = fileName.substring(fileStart.length(), fileName.indexOf(ZIP_EXTENSION));
					try {
						fileTime = fileDateFormat.parse(fileDateAsString).getTime();
						if (currentMillis - fileTime > SEVEN_DAYS_IN_MILLIS) {
							// Delete file
							if (!f.delete()) {
								android.util.Log.e("Logger", "Cannot delete old file.");
							}
						}
					} catch (ParseException e) {
						// fail silent
						e.printStackTrace();
					}
				}
			}

			deleteObsoleteFiles(appFiles);
		}
	}

	private void deleteObsoleteFiles(TreeMap<Long, File> appFiles) {
		if (appFiles.size() > FILES_TO_KEEP) {
			// E.g. 6 recent files with FILES_TO_KEEP 4 gives 2 deletions, taken from the oldest
			// end.
			int deleteCount = appFiles.size() - FILES_TO_KEEP;
			Object[] files = appFiles.values().toArray();
			for (int i = 0; i < deleteCount; ++i) {
				if (!((File) files[i]).delete()) {
					android.util.Log.e("Logger", "Cannot delete obsolete file.");
				}
			}
		}
	}

	private File zipLogs(File[] logFiles) throws IOException {
		// Check for at least one log file
		boolean allZipped = true;
		for (File f : logFiles) {
			if (!f.getName().contains(ZIP_EXTENSION)) {
				allZipped = false;
				break;
			}
		}

		// In case of all are zipped - return
		if (allZipped) {
			// Also thrown for an empty array, since the loop never clears the flag.
			throw new FileNotFoundException();
		}

		SimpleDateFormat logFormat = getFileDateFormat();
		String filename = logFormat.format(new Date());
		
		// get directory where are all logs
		File archiveDir = getLogsDirectory();
		File zipFile = new File(archiveDir, appName + '_' + filename + ZIP_EXTENSION);
		// If an archive with this second's name already exists, it is returned unchanged.
		if(zipFile.createNewFile()){
			try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))){
	            byte[] buffer = new byte[ARCHIVE_BUFFER_SIZE];
	            int read;
	            for (File f : logFiles) {
	                // Skip zipped files
	                if (f.getName().contains(ZIP_EXTENSION)) {
	                    continue;
	                }
	                try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(f), ARCHIVE_BUFFER_SIZE)) {
	                    // Put to next position in the log.zip file
	                    ZipEntry entry = new ZipEntry(f.getPath().substring(f.getPath().lastIndexOf("/") + 1));
	                    zos.putNextEntry(entry);
	
	                    // Write the file content in the log.zip file
	                    while ((read = is.read(buffer, 0, buffer.length)) != -1) {
	                        zos.write(buffer, 0, read);
	                    }

	                }
			} 
	       }
		}
		return zipFile;
	}

	/**
	 * A new instance per call, because callers run on both the caller and pool threads.
	 */
	private SimpleDateFormat getFileDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
	}
}
