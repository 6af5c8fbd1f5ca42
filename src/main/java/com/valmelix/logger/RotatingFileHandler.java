/*
 * A java.util.logging handler that writes formatted records to aclogs-0.txt in a private log
 * directory, keeping one older file, aclogs-1.txt. On opening it appends to the current file,
 * unless that file already holds 256 KB, in which case the files shift first. publish flushes
 * after every record; once the counted size reaches the limit, reopen shifts the files and starts
 * an empty current file. CountingOutputStream sits under the handler's writer to track the size,
 * and LogFormatter renders each record as a timestamped line plus any stack trace.
 */
package com.valmelix.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.valmelix.locksmith.util.PackageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class RotatingFileHandler extends StreamHandler {

	private final Context context;
	/**
	 * Index 0 is the file being written; higher indexes hold older output.
	 */
	private final File[] logFiles;
	private final LogFormatter formatter;

	/**
	 * Starts at -1 so the first rotateAndOpen makes it 0; it only appears in the open-failure
	 * message.
	 */
	private int rotationCount = -1;

	static final int LOG_FILE_LIMIT = 256 * 1024;

	static final int LOG_FILE_ROTATION_COUNT = 2;

	private CountingOutputStream countingStream;

	private String currentPath;

	public RotatingFileHandler(Context context) throws FileNotFoundException {
		super();
		this.context = context;
		logFiles = new File[LOG_FILE_ROTATION_COUNT];
		formatter = new LogFormatter();
		rotateAndOpen();
	}

	private void rotateAndOpen() throws FileNotFoundException {
		rotationCount++;

		for (int i = 0; i < LOG_FILE_ROTATION_COUNT; i++) {
			logFiles[i] = new File(logFilePath(i));
		}

		currentPath = logFiles[0].getAbsolutePath();

		// Example: with aclogs-0.txt at 300000 bytes, aclogs-1.txt is deleted and aclogs-0.txt is
		// renamed to it, so the append below creates a new file and counting starts at 0. A
		// 1000-byte file is kept, and counting starts at 1000.
		if (logFiles[0].exists()) {
			if (logFiles[0].length() >= LOG_FILE_LIMIT) {
				for (int i = LOG_FILE_ROTATION_COUNT - 1; i > 0; i--) {
					if (logFiles[i].exists()) {
						if (!logFiles[i].delete()) {
							LogHelper.discard("LogHandler", "Unable to delete log file : " + logFiles[i]);
						}
					}
					if (!logFiles[i - 1].renameTo(logFiles[i])) {
						LogHelper.discard("LogHandler",	"Unable to rename file from : " + logFiles[i - 1] + " to " + logFiles[i]);
					}
				}
			}
		}

		// Seeding the counter with the existing length makes the size check in publish include
		// bytes already on disk.
		countingStream = new CountingOutputStream(
				new BufferedOutputStream(
						new FileOutputStream(currentPath, true), 8 * 1024),
				logFiles[0].length());

		// StreamHandler.setOutputStream flushes and closes any previous stream, which is how
		// resetLogs releases the old file.
		setOutputStream(countingStream);

		setFormatter(formatter);
		
		writeVersionInfo();
	}
	
	private void writeVersionInfo() {
		try {
			PackageInfo pinfo = PackageUtils.getPackageInfo(context, context.getPackageName());
			
			if(pinfo != null) {
				String versionInfoStr = "Package name : " + pinfo.packageName + "\n" + 
										"Version name : " + pinfo.versionName + "\n" + 
										"Version code : " + pinfo.versionCode + "\n";
				
				// Written straight to the counting stream, bypassing the formatter, so these bytes
				// count toward the limit too.
				countingStream.write(versionInfoStr.getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.getMessage();
		} catch (IOException e) {
			Log.d("LogHandler", "IOException when writing version info to logs : " + e.getMessage());
		}
	}

	private String logFilePath(int index) {
		File contextDir = context.getDir("aclogs._ac", Context.MODE_PRIVATE);

		if (!contextDir.exists() && !contextDir.mkdirs()) {
			LogHelper.discard("LockSmith", "Unable to create logs directory");
		}

		return new File(contextDir, "aclogs-" + index + ".txt").getAbsolutePath();
	}

	/**
	 * Both files are deleted before reopening, so rotateAndOpen finds no current file and starts
	 * empty.
	 */
	public void resetLogs() throws FileNotFoundException {
		for (int i = 0; i < LOG_FILE_ROTATION_COUNT; i++) {
			if (logFiles[i].exists()) {
				if (!logFiles[i].delete()) {
					LogHelper.discard("LogHandler",	"Unable to delete log file : " + logFiles[i]);
				}
			}
		}
		rotateAndOpen();
	}

	void reopen() {
		// Flushes and closes the current stream before the files are renamed underneath it.
		super.close();

		for (int i = LOG_FILE_ROTATION_COUNT - 1; i > 0; i--) {
			if (logFiles[i].exists()) {
				if (!logFiles[i].delete()) {
					LogHelper.discard("LogHandler",	"Unable to delete log file : " + logFiles[i]);
				}
			}
			if (!logFiles[i - 1].renameTo(logFiles[i])) {
				LogHelper.discard("LogHandler",	"Unable to rename file from : " + logFiles[i - 1] + " to " + logFiles[i]);
			}
		}

		try {
			// No append flag, so the file is truncated and the counter starts at 0.
			countingStream = new CountingOutputStream(new BufferedOutputStream(
					new FileOutputStream(logFiles[0]), 8 * 1024));
		} catch (FileNotFoundException ex) {
			getErrorManager().error("Error when opening log file " + rotationCount, ex, ErrorManager.OPEN_FAILURE);
		}
		setOutputStream(countingStream);
		setFormatter(formatter);
	}

	@Override
	public synchronized void publish(final LogRecord record) {
		// The handler's writer buffers text, so bytes only reach countingStream on flush; flushing
		// here keeps getLength current for the check below.
		super.publish(record);
		flush();

		// Rotation happens after the record that crosses 262144 bytes, so a file can slightly
		// exceed the limit.
		if (countingStream.getLength() >= LOG_FILE_LIMIT) {
			flush();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					reopen();
					return null;
				}
			});
		}

	}

	/**
	 * {@link Formatter} used by {@link RotatingFileHandler} to format log messages onto the file.
	 */
	static class LogFormatter extends Formatter {

		/**
		 * Never set, so it stays false and source class and method are left out
		 * of each line.
		 */
		static boolean includeSource;

		/**
		 * Returns String containing log message.
		 * 
		 * @param record
		 *            LogRecord to be formatted.
		 * @return String String of log record to be printed to file.
		 */
		@Override
		public String format(java.util.logging.LogRecord record) {
			StringBuilder builder = new StringBuilder();
			// Uses the default locale's date-time style and the time of formatting, not the
			// record's own timestamp.
			builder.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
			builder.append(": ");
			if (includeSource) {
				builder.append(record.getSourceClassName());
				builder.append(" ");
				builder.append(record.getSourceMethodName());
				builder.append(" ");
			}
			builder.append(record.getLevel().getName());
			builder.append(": ");
			builder.append(formatMessage(record));
			builder.append("\n");
			// The full stack trace follows the message line.
			if (record.getThrown() != null) {
				builder.append("Throwable occurred: ");
				Throwable t = record.getThrown();
				StringWriter sink = null;
				PrintWriter printer = null;
				try {
					sink = new StringWriter();
					printer = new PrintWriter(sink);
					t.printStackTrace(printer);
					builder.append(sink.toString());
				} finally {
					if (printer != null) {
						try {
							printer.close();
						} catch (Exception closeException) {
							LogHelper.error("LogHandler", closeException.getMessage());
						}
					}
				}

			}

			return builder.toString();
		}
	}

	/**
	 * Counts bytes handed to the delegate, not bytes flushed to disk; the two-argument constructor
	 * lets counting begin at a file's existing size.
	 */
	static class CountingOutputStream extends OutputStream {
		final OutputStream delegate;

		long count;

		public CountingOutputStream(OutputStream os, long count) {
			this.delegate = os;
			this.count = count;
		}

		public CountingOutputStream(OutputStream os) {
			this(os, 0);
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}

		@Override
		public void flush() throws IOException {
			delegate.flush();
		}

		public long getLength() {
			return count;
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			delegate.write(buffer);
			count += buffer.length;
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			delegate.write(buffer, offset, length);
			count += length;
		}

		@Override
		public void write(int oneByte) throws IOException {
			delegate.write(oneByte);
			count++;
		}
	}

}
