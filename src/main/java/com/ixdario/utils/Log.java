/*
 * Routes tagged printf-style messages to a native logger from the bylog library once init
 * succeeds, and to android.util.Log before that. The static level filters a message before it is
 * formatted. Level 0 passes everything, 1 drops verbose and debug, 2 also drops info, and 3 also
 * drops warn. error and logException always pass.
 */
package com.ixdario.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

	// Loads the native 'bylog' library.
	static {
		System.loadLibrary("bylog");
	}

	private static native int initLog(boolean showSource, int level, String tag, String path);
	private static native void writeLog(int level, String tag, String source, String msg);

	// Returns the calling site as "[File-line]".
	private static String getCallSource() {
		// Index 2 skips getCallSource itself and the Log method that called it, so the result
		// names the right site only when this is called directly from a public Log method.
		StackTraceElement traceElement = new Throwable().getStackTrace()[2];
		return "[" + traceElement.getFileName() + "-" + traceElement.getLineNumber() + "]";
	}

	private static boolean enabled = false;
	private static int level = 0;

	/**
	 * The level is stored even when native init fails. enabled only ever becomes true, so a failed
	 * later call keeps the native output set up by an earlier success.
	 */
	public static boolean init(boolean showSource, int level, String tag, String path) {
		Log.level = level;
		if (initLog(showSource, level, tag, path) == 0) {
			enabled = true;
		}
		return enabled;
	}

	/**
	 * Send a verbose log message.
	 */
	public static void verbose(String tag, String msg, Object... args) {
		// Dropped from level 1 up, like debug.
		if (level > 0) {
			return;
		}
        // Verbose output always goes to android.util.Log, even after native init.
        android.util.Log.v(tag, String.format(msg, args));
	}

	/**
	 * Send a debug log message.
	 */
	public static void debug(String tag, String msg, Object... args) {
		if (level > 0) {
			return;
		}
		msg = String.format(msg, args);
        if (enabled) {
			writeLog(0, tag, getCallSource(), msg);
		} else {
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * Send an info log message.
	 */
	public static void info(String tag, String msg, Object... args) {
		if (level > 1) {
			return;
		}
		msg = String.format(msg, args);
		if (enabled) {
			writeLog(1, tag, getCallSource(), msg);
		} else {
			android.util.Log.i(tag, msg);
		}
	}

	/**
	 * Send a warn log message.
	 */
	public static void warn(String tag, String msg, Object... args) {
		if (level > 2) {
			return;
		}
		msg = String.format(msg, args);
		if (enabled) {
			writeLog(2, tag, getCallSource(), msg);
		} else {
			android.util.Log.w(tag, msg);
		}
	}

	/**
	 * Send an error log message.
	 */
	public static void error(String tag, String msg, Object... args) {
		msg = String.format(msg, args);
		if (enabled) {
			writeLog(3, tag, getCallSource(), msg);
		} else {
			android.util.Log.e(tag, msg);
		}
	}

	/**
	 * Builds the message, the stack trace and each nested cause into one native error entry tagged
	 * "Exception"; without native logging it prints the trace instead.
	 */
	public static void logException(Exception e) {
		if (enabled) {
			StringBuilder text = new StringBuilder();
			text.append("\n\nException: ").append(e.getMessage()).append("\n");
			StringWriter info = new StringWriter();
			PrintWriter printWriter = new PrintWriter(info);
			e.printStackTrace(printWriter);

			Throwable cause = e.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}

			printWriter.close();
			text.append(info.toString());
			writeLog(3, "Exception", getCallSource(), text.toString());
		} else {
			e.printStackTrace();
		}
	}

}
