package com.wm.app.prt.log;

import com.wm.app.b2b.server.Server;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ThreadUtils;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Writes per-instance debug logs to one file per process id under LOG_DIR, and only for models
 * that have instance logging enabled.
 */
public final class InstanceLogger {

	/** packages/WmPRT/log/ under the host's home, where DiagnosticData looks for the files. */
	private static final String LOG_DIR = Server.getResources().getPackageDir("WmPRT").getPath() + "/log/";
	/**
	 * The %X{code} and %X{threadId} fields come from MDC entries, which logMessage sets just
	 * before each debug call.
	 */
	private static final Layout LAYOUT = new EnhancedPatternLayout("[%d{ISO8601} %4X{code} %4X{threadId}] %m%n");
	/** Set while this thread reports a failure to open a log file. */
	private static final ThreadLocal<Boolean> REPORTING_OPEN_FAILURE = new ThreadLocal<Boolean>();

	private InstanceLogger() {
		// utility class
	}

	/**
	 * Looks up the model from the pid itself, so a pid with no known model logs nothing.
	 */
	public static void log(String pid, int code, Object... args) {
		if (pid != null && isModelLogging(pid)) {
			logMessage(pid, code, args);
		}
	}

	/**
	 * Takes the model from the caller instead of looking it up, and the caller must pass the model
	 * that owns pid.
	 */
	public static void log(ModelIdentifier modelIdentifier, String pid, int code, Object... args) {
		if (pid != null && isModelLogging(modelIdentifier)) {
			logMessage(pid, code, args);
		}

	}

	private static void logMessage(String pid, int code, Object... args) {
		Logger logger = getLogger(pid, true);
		
		if (logger != null) {
			// values used by the layout pattern
			MDC.put("code", code);
			// The MDC is per thread, so these values must be set on the thread that makes the
			// logging call.
			MDC.put("threadId", ThreadUtils.getSimpleId());
			logger.debug(MessageUtil.getExecutionMsg(code, args));
		}
	}
	
	/**
	 * Closes the log file of the process instance if instance logging is
	 * enabled for the model.
	 * @param modelIdentifier the model identifier of the process
	 * 
	 * @param pid the process instance id
	 */
	public static void closeLogFile(ModelIdentifier modelIdentifier, String pid) {
		if (pid != null && isModelLogging(modelIdentifier)) {
			Logger logger = getLogger(pid, false);			

			// a child instance writes into its root's file, which stays open until the root ends
			if (logger != null && logger.getName().equals(AuditLogging.getProcessID(pid))) {
				Appender appender = logger.getAppender(logger.getName());
				if (appender != null) {
					appender.close();
				}
				
				// Removing the appenders makes the next getLogger call build a new file appender
				// instead of reusing this logger.
				logger.removeAllAppenders();
			}
		}
	}

	/**
	 * Resolves pid to its root instance, so a child instance writes into its root's file, and
	 * returns null when createLogger is false and no live logger exists.
	 */
	private static Logger getLogger(String pid, boolean createLogger) {
		String logPid = pid;
		ProcessData stack = StorageMemory.getProcessStack(pid);
		// log to the root instance if there is one
		if (stack != null && stack.getRootInstance() != null) {
			logPid = stack.getRootInstance();
		}

		final String pidNoIter = AuditLogging.getProcessID(logPid);
		// LogManager.exists returns the logger only if one has already been created, and never
		// creates one.
		Logger logger = LogManager.exists(pidNoIter);
		// reuse an existing logger only if it still has its appender
		if (logger != null) {
			Appender appender = logger.getAppender(pidNoIter);
			if (appender != null) {
				return logger;
			}
			
			// A logger whose appender was removed by closeLogFile is treated as absent, so the
			// code below either rebuilds it or returns null.
			logger = null;
		}

		if (!createLogger) {
			return null;
		}

		// build a logger
		// note that getLogger is a factory method.  it creates the category
		// if none already exists so we can use that to get a hold of one
		// with our name
		logger = Logger.getLogger(pidNoIter);

		// we don't want to pass any of these to the hierarchy above
		logger.setAdditivity(false);

		// establish the location for the log file
		FileAppender appender = null;
		// One file per process id with the iteration stripped, so all iterations of one process
		// share a file.
		final String fileName = LOG_DIR + pidNoIter + ".log";

		try {
			// Opening in append mode keeps earlier entries when the logger is rebuilt after a
			// close.
			appender = new FileAppender(LAYOUT, fileName, true);
		} catch (IOException e) {
			// we can't write to the file
			if (!Boolean.TRUE.equals(REPORTING_OPEN_FAILURE.get())) {
				REPORTING_OPEN_FAILURE.set(Boolean.TRUE);
				try {
					MessageLogger.exceptionExecution(pid, 1900, e, pid);
				} finally {
					REPORTING_OPEN_FAILURE.remove();
				}
			}
			// Failing to open the file is reported with code 1900 and logging is skipped. It does
			// not throw.
			return null;
		}

		// flush with every log entry
		appender.setImmediateFlush(true);
		// The appender name has to match the pidNoIter lookup in closeLogFile and getLogger.
		appender.setName(pidNoIter); // so we can look it up
								// and close it by name

		// add the file appender to the logger
		logger.addAppender(appender);

		// set the threshold for what is logged to the logs
		// will reject everything lower than this
		logger.setLevel(Level.DEBUG);

		return logger;
	}

	private static boolean isModelLogging(String pid) {
		ModelIdentifier modelIdentifier = StorageMemory.getMidByPid(pid);
		return isModelLogging(modelIdentifier);
	}

	public static boolean isModelLogging(ModelIdentifier modelIdentifier) {
		try {
			// A null or null-valued model identifier counts as logging disabled.
			if (modelIdentifier == null || modelIdentifier.isNull()) {
				return false;
			}

			return Storage.isModelInstanceLoggingEnabled(modelIdentifier.getModelId());
		} catch (ProcessException e) {
			// A storage failure is reported and treated as disabled, so logging never throws to
			// the caller.
			MessageLogger.exceptionGeneral(1901, e);
			return false;
		}
	}
}
