package com.valmelix.logger;

import android.content.Context;
import android.util.Log;

import com.valmelix.locksmith.LocksmithPreferences;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for text logging. Messages are written to the log file once
 * the file logger has been initialised, and to the Android log unless output
 * is suppressed. {@link #infoIfVerbose(String, String)} only logs when verbose
 * logging is turned on.
 * 
 * The discard methods allow you to silently drop log messages.
 * 
 */
public final class LogHelper {

	/**
	 * Logger used to write logs to file
	 */
	private static volatile Logger logger;
	
	/**
	 * Whether messages sent through infoIfVerbose should be logged.
	 */
	private static boolean verbose;
	
	/**
	 * Set only by init. It is cleared again when opening the file fails.
	 */
	private static volatile RotatingFileHandler fileHandler;

	/**
	 * Whether output to the Android log should be suppressed.
	 */
	private static boolean silent = shouldSuppressLog();
	
	/**
	 * Deletes the file logs and starts a fresh file. This needs a successful init first, because
	 * fileHandler is null until then. If reopening fails, file logging is switched off.
	 */
	public static synchronized void reset () {
		try {
			fileHandler.resetLogs();
		}
		catch(IOException e) {
			Log.d("FPLog", e.getMessage());
			logger = null;
			fileHandler = null;
			silent = shouldSuppressLog();
		}
	}

	/**
	 * Send an error log message.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return The number of bytes that were written.
	 */
	public static int error(String tag, String message) {

		if (logger != null) {
			logger.log(Level.SEVERE, String.format("%s : %s", tag, message));
		}

		if (silent) {
			return 0;
		}

		return Log.e(tag, message);
	}

	/**
	 * Send an error log message with the caught
	 * {@link Throwable} with its stack trace as log message's content.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @param tr
	 *            The {@link Throwable} which stack trace will be used as log
	 *            message's content.
	 * @return number of bytes written.
	 */
	public static int errorWithCause(String tag, String message, Throwable tr) {

		if (logger != null) {
			logger.log(Level.SEVERE, String.format("%s : %s", tag, message), tr);
		}

		if (silent) {
			return 0;
		}

		return Log.e(tag, message, tr);
	}
	
	/**
	 * fileHandler is read once, so a concurrent init or failing reset cannot clear it between the
	 * check and the flush.
	 */
	public static void flush() {
		RotatingFileHandler handler = fileHandler;
		if(handler != null)
			handler.flush();
	}

	/**
	 * This method does not check for <code>silent</code> mode so that even when
	 * silent mode is true, the stack trace is extracted.
	 * 
	 * @param thr
	 * @return stack trace for the log message.
	 */
	public static String stackTraceOf(Throwable thr) {
		return Log.getStackTraceString(thr);
	}

	/**
	 * Send an information log message.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return number of bytes written.
	 */
	public static int info(String tag, String message) {

		if (logger != null) {
			logger.log(Level.INFO, String.format("%s : %s", tag, message));
		}

		if (silent) {
			return 0;
		}

		return Log.i(tag, message);
	}

	/**
	 * Initial setup for the Logger.
	 * 
	 * @param context
	 *            the context used to locate the log files.
	 */
	public static synchronized void init(Context context) {
		// Init runs only once. Later calls return early while file logging is active.
		if (logger != null && fileHandler != null) {
			return;
		}

		try {
			logger = Logger.getLogger("MI-Zone");
			fileHandler = new RotatingFileHandler(context);
			logger.addHandler(fileHandler);
			// Stops records from also going to the parent handlers, so they reach only the
			// rotating file.
			logger.setUseParentHandlers(false);
			silent = shouldSuppressLog();
			verbose = LocksmithPreferences.isAcDebugLogging(context);
		} catch (IOException ex) {
			Log.d("FPLog", ex.getMessage());
			logger = null;
			fileHandler = null;
			silent = shouldSuppressLog();
		}
	}

	public static void logException(Exception ex) {
		LogHelper.warnThrowable("FPLog", ex);
	}

	/**
	 * Send an information log message but only if <code>verbose</code> is true.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return number of bytes written.
	 */
	public static int infoIfVerbose(String tag, String message) {

		if (verbose) {
			if (logger != null) {
				logger.log(Level.INFO, String.format("%s : %s", tag, message));
			}

			if (silent) {
				return 0;
			}

			return Log.i(tag, message);
		}

		return 0;
	}

	/**
	 * Send a debug log message; logged only when verbose logging is turned on.
	 */
	public static int d(String tag, String message) {
		return infoIfVerbose(tag, message);
	}

	public static void setVerbose(boolean verbose) {
		LogHelper.verbose = verbose;
	}

	/**
	 * Send an trace log message.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return number of bytes written.
	 */
	public static int trace(String tag, String message) {
		if (logger != null) {
			logger.log(Level.INFO, String.format("%s : %s", tag, message));
		}

		if (silent) {
			return 0;
		}

		return Log.v(tag, message);
	}

	/**
	 * Send a warning log message.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return number of bytes written.
	 */
	public static int warn(String tag, String message) {
		if (logger != null) {
			logger.log(Level.WARNING, String.format("%s : %s", tag, message));
		}

		if (silent) {
			return 0;
		}

		return Log.w(tag, message);
	}

	/**
	 * Send a warning log message with the caught
	 * {@link Throwable} with its stack trace as log message's content.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @param tr
	 *            The {@link Throwable} which stack trace will be used as log
	 *            message's content.
	 * @return number of bytes written.
	 */
	public static int warnWithCause(String tag, String message, Throwable tr) {
		
		if (logger != null) {
			logger.log(Level.WARNING, String.format("%s : %s", tag, message), tr);
		}

		if (silent) {
			return 0;
		}

		return Log.w(tag, message, tr);
	}
	
	/**
	 * Send a warning log message for the Throwable caught.
	 * 
	 * @param message
	 *            The log message, also used as the tag for the Android log.
	 * @param tr
	 *            The {@link Throwable} which stack trace will be used as log
	 *            message's content.
	 * @return number of bytes written.
	 */
	public static int warnThrowable(String message, Throwable tr) {
		
		if (logger != null) {
			logger.log(Level.WARNING, message, tr);
		}
		
		if (silent) {
			return 0;
		}
		
		return Log.w(message, tr);
	}
	
	/**
	 * Logs a message using Android Log Wtf
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return The number of bytes that were written.
	 */
	public static int assertFailure(String tag, String message) {
		
		if (logger != null) {
			logger.log(Level.SEVERE, String.format("%s-WTF : %s", tag, message));
		}
		
		// Unlike the other methods, this one ignores silent and always writes to the Android log.
		return Log.wtf(tag, message);
	}
	
	/**
	 * Method that allows to drop the entire log statement based on the
	 * condition that log message needs to be sent out. With this, you can avoid
	 * the cost of building the complicated log statement when no logging is
	 * required.
	 * 
	 * @param tag
	 *            The tag string used as prefix for the log messages.
	 * @param message
	 *            The log message.
	 * @return zero.
	 */
	public static int discard(String tag, String message) {
		// Always returns 0. The arguments are still evaluated at the call site.
		return 0;
	}
	
	public static int discardWithCause(String tag, String message, Throwable tr) {
		return 0;
	}

	/**
	 * Whether output to the Android log should be suppressed.
	 * 
	 * @return always false.
	 */
	private static boolean shouldSuppressLog() {
		return false;
	}
	
}
