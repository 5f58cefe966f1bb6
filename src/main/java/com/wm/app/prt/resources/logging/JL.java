package com.wm.app.prt.resources.logging;

import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Server log of the process runtime, and the keys of its message bundles.
 * <p>
 * A message is a number in one of three groups: general and execution messages live in
 * PRTMessageBundle, debugger messages in DebuggerMessageBundle. The key of a number is the group
 * prefix followed by the number, for example "prt.general.80". The group prefix keeps general
 * and execution numbers apart, since both groups share one bundle.
 * <p>
 * Every log method takes the severity first and the message number second. Severities follow
 * the host's server log: 0 fatal, 1 critical (the exception lines of MessageLogger), 2 error,
 * 3 warning, 4 info, and 5 to 10 debug levels with more detail as the number grows (5 for the
 * per-operation traces, 8 for event dumps and database traces, 10 for the chattiest debugger
 * traces). A message is written when its severity is at or below the log level, which is info.
 */
public final class JL {
	/**
	 * getBundle takes these as class base names, so they must match the fully qualified bundle
	 * classes. A wrong name is caught in format, and then only the key and arguments are logged.
	 */
	private static final String PRT_BUNDLE = "com.wm.app.prt.resources.PRTMessageBundle";
	private static final String DEBUGGER_BUNDLE = "com.wm.app.prt.resources.DebuggerMessageBundle";

	/**
	 * The trailing dot is part of each prefix: general(80) gives "prt.general.80", the key used in
	 * PRTMessageBundle's rows.
	 */
	private static final String GENERAL = "prt.general.";
	private static final String EXECUTION = "prt.execution.";
	private static final String DEBUGGER = "prt.debugger.";

	/** Names of severities 0 to 4; anything above is a debug level. */
	private static final String[] SEVERITIES = { "FATAL", "CRITICAL", "ERROR", "WARNING", "INFO" };

	/** Highest severity number written to the server log: info and above. */
	private static final int LOG_LEVEL = 4;

	// static members only
	private JL() { }

	/* Keys */

	public static String general(int code) {
		return GENERAL + code;
	}

	public static String execution(int code) {
		return EXECUTION + code;
	}

	public static String debugger(int code) {
		return DEBUGGER + code;
	}

	/* General messages */

	public static void logGeneral(int severity, int code) {
		logGeneral(severity, code, null);
	}

	public static void logGeneral(int severity, int code, Object[] args) {
		log(severity, PRT_BUNDLE, general(code), args);
	}

	/* Execution messages */

	public static void logExecution(int severity, int code, Object[] args) {
		log(severity, PRT_BUNDLE, execution(code), args);
	}

	/**
	 * Whether execution messages of this severity reach the server log, so callers can skip
	 * building costly arguments.
	 */
	public static boolean isLogExecutionEnabled(int severity) {
		// Uses the same threshold as log: severity 4 gives true and 5 gives false.
		return severity <= LOG_LEVEL;
	}

	/* Debugger messages */

	public static void logDebugger(int severity, int code) {
		logDebugger(severity, code, null);
	}

	public static void logDebugger(int severity, int code, Object[] args) {
		log(severity, DEBUGGER_BUNDLE, debugger(code), args);
	}

	/* Writing */

	/**
	 * Formats the message and writes it with its key. Logging never throws: a missing bundle or
	 * row, or a pattern that does not fit its arguments, still writes the key and the arguments.
	 */
	private static void log(int severity, String bundle, String key, Object[] args) {
		// Tested before formatting, so a dropped debug message never loads a bundle or runs
		// MessageFormat.
		if (severity > LOG_LEVEL)
			return;
		JournalLogger.log(severityName(severity), "[" + key + "] " + format(bundle, key, args));
	}

	private static String format(String bundle, String key, Object[] args) {
		// A null array formats like an empty one, so placeholders stay as written.
		Object[] a = (args == null) ? new Object[0] : args;
		try {
			// getString throws MissingResourceException for a missing bundle or row and
			// ClassCastException for a non-String value. MessageFormat throws
			// IllegalArgumentException for a bad pattern or for an argument its format type cannot
			// take.
			String pattern = ResourceBundle.getBundle(bundle).getString(key);
			return new MessageFormat(pattern).format(a);
		} catch (MissingResourceException | IllegalArgumentException | ClassCastException e) {
			// Example: key "prt.general.80" with arguments {"pkg"} and no row logs
			// "[prt.general.80] [pkg]".
			return a.length == 0 ? "" : Arrays.deepToString(a);
		}
	}

	private static String severityName(int severity) {
		// Negative severities are written as FATAL, and anything above 4 as DEBUG.
		if (severity < 0)
			return SEVERITIES[0];
		return severity < SEVERITIES.length ? SEVERITIES[severity] : "DEBUG";
	}
}
