package com.wm.app.prt.log;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.ErrorAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.util.ArrayUtils;
import com.wm.util.FwException;

/**
 * Centralized Message Logger for executing processes. Handles recording of log
 * messages, publishing of events and storing of errors.
 */
public final class MessageLogger {

	/**
	 * Logs a general message during execution against a process instance
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param sev
	 *            Severity of the message
	 * @param code
	 *            Message Code
	 * @param args
	 *            Message Arguments
	 */
	public static void logExecution(String pid, int sev, int code, Object... args) {
		// Always goes to the general log. The instance file gets a copy only when the model
		// enables it.
		JL.logExecution(sev, code, args);
		InstanceLogger.log(pid, code, args);
	}

	/**
	 * Logs a general message during execution against a process instance
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param sev
	 *            Severity of the message
	 * @param code
	 *            Message Code
	 * @param modelIdentifier
	 *            Model id of the process being logged for.
	 * @param args
	 *            Message Arguments
	 */
	public static void logExecution(ModelIdentifier modelIdentifier, String pid, int sev, int code,
			Object... args) {
		JL.logExecution(sev, code, args);
		InstanceLogger.log(modelIdentifier, pid, code, args);
	}

	/**
	 * The exception message becomes argument 0 and the caller's args move up one place. For
	 * example, args {pid} gives {t.getMessage(), pid}, so message texts must expect the message
	 * first.
	 */
	private static Object[] exceptionArgs(Throwable t, Object... args) {
		// append the exception message to our substitution arguments (args)
		int n = args == null ? 0 : args.length;
		Object t_args[] = new Object[n + 1];
		t_args[0] = t.getMessage();
		for (int i = 0; i < n; i++)
			t_args[i + 1] = args[i];
		return t_args;
	}

	/* General Exceptions */

	/**
	 * Logs a general exception. The exception's message is the first argument
	 * passed to the message code. The exception is always logged to the error
	 * log.
	 * 
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionGeneral(int code, Throwable t, Object... args) {
		Object[] t_args = exceptionArgs(t, args);
		exceptionLoggingGeneral(code, t, t_args, true);
	}

	/**
	 * Logs a general exception. The exception message is the first argument
	 * passed to the message code.
	 * 
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param logerrs
	 *            Log to the error log
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionGeneral(int code, Throwable t, boolean logerrs, Object... args) {
		Object[] t_args = exceptionArgs(t, args);
		exceptionLoggingGeneral(code, t, t_args, logerrs);
	}

	/**
	 * Internal logging function for exceptionGeneral()
	 * 
	 * <ol>
	 * <li>Logs a general error message and the exception class name</li>
	 * <li>Stores the exception in the error log</li>
	 * </ol>
	 * 
	 * @param code
	 *            Message Code
	 * @param t
	 *            Thrown <code>Throwable</code>
	 * @param t_args
	 *            Message arguments
	 * @param logErrs
	 *            <code>true</code> if exception should be logged to the Error
	 *            Log
	 * 
	 */
	private static void exceptionLoggingGeneral(int code, Throwable t, Object[] t_args, boolean logErrs) {
		// Code 2 records the exception class name before the code-specific message.
		JL.logGeneral(1, 2, ArrayUtils.ary(t.getClass().getName()));
		JL.logGeneral(1, code, t_args);
		if (logErrs == true) {
			AuditLogging.errorLog(t);
		}
	}

	/* Process Execution Exceptions */

	/**
	 * Logs a general exception. The exception message is the first argument
	 * passed to the message code. The error is audited and published.
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionExecution(String pid, int code, Throwable t, Object... args) {
		// append the exception message to our substitution arguments (args)
		// for our message code
		Object t_args[] = exceptionArgs(t, args);
		// Passes true for both flags, so the error is audited and an event is published.
		exceptionLoggingExecution(pid, code, t, t_args, true, true);
	}

	/**
	 * Logs a general exception.
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param logerrs
	 *            Log to Audit Logger
	 * @param emitErrs
	 *            Publish EDA Event
	 * 
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionExecution(String pid, int code, Throwable t, boolean logerrs, boolean emitErrs, Object... args) {
		// append the exception message to our substitution arguments (args)
		// for our message code
		Object t_args[] = exceptionArgs(t, args);
		exceptionLoggingExecution(pid, code, t, t_args, logerrs, emitErrs);
	}

	/**
	 * Internal logging function for exceptionExecution()
	 * <ol>
	 * <li>Logs a general error message and the exception class name</li>
	 * <li>Stores the exception in the audit log</li>
	 * <li>Raises an EDA Event</li>
	 * </ol>
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param code
	 *            Message Code
	 * @param t
	 *            Thrown <code>Throwable</code>
	 * @param t_args
	 *            Message arguments
	 * @param logErrs
	 *            <code>true</code> if exception should be logged to Audit
	 *            Logger
	 * @param emitErrs
	 *            <code>true</code> if EDA event should be raised
	 */

	public static void exceptionLoggingExecution(String pid, int code, Throwable t, Object[] t_args, boolean logErrs, boolean emitErrs) {
		// The two messages are logged before the model lookup, so they appear even when the method
		// returns early further down.
		logExecution(pid, 1, 2, ArrayUtils.ary(t.getClass().getName()));
		logExecution(pid, 1, code, t_args);
		
		ModelIdentifier modelIdentifier = null;
		QualityOfService qos = null;

		// Get the QoS so that we can check the Logging Level
		try {
			modelIdentifier = Storage.getModelId(pid);
			// Without a model there is no QoS, so audit storage and event publishing are both
			// skipped.
			if (modelIdentifier == null || modelIdentifier.isNull()) {
				return;
			}

			qos = Storage.getModelQoS(modelIdentifier);
		} catch (ProcessException e) {
			// logged here only: exceptionExecution would come back to this failing lookup
			logExecution(pid, 1, 36, exceptionArgs(e, pid));
			return;
		}

		if (logErrs == true) {
			// Errors are stored in the audit cache only at logging level 2 or above.
			if (qos.getLoggingLevel() >= ModelConstants.LOG_ERR) {
				// The audit entry uses the process id without its iteration, plus the iteration as
				// a separate value, and has no step id or step iteration.
				ProcessAuditCache.put(
						new ErrorAudit(
							AuditLogging.getProcessID(pid), 
							AuditLogging.getIteration(pid), 
							null, 
							null, 
							t.getMessage(), 
							FwException.stack(t), 
							AuditLogging.getCurrentServiceName()
				));
			}
		}
		
		if (emitErrs){
			EventPublish.publishEDAProcessInstanceError(
					modelIdentifier, 
					pid, 
					t.getMessage(),
					FwException.stack(t),
					AuditLogging.getCurrentServiceName(),
					qos.getEventLoggingLevel()
			);
		}
		
	}

	/* Process Execution Step Exceptions */

	/**
	 * Logs a general exception. The exception message is the first argument
	 * passed to the message code. The error is audited and published.
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param sid
	 *            Step id of the relevant process
	 * @param stepIter
	 *            Step iteration of the relevant process
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionExecutionStep(String pid, String sid, Integer stepIter, int code,
			Throwable t, Object... args) {
		// append the exception message to our substitution arguments (args)
		// for our message code
		Object t_args[] = exceptionArgs(t, args);
		// Passes true for both flags, so the step error is audited and an event is published.
		exceptionLoggingExecutionStep(pid, sid, stepIter, code, t, t_args, true, true);
	}

	/**
	 * Logs a general exception.
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param sid
	 *            Step id of the relevant process
	 * @param stepIter
	 *            Step iteration of the relevant process
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param logerrs
	 *            Log to Audit Logger
	 * @param emitErrs
	 *            Publish EDA Event
	 * 
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionExecutionStep(String pid, String sid, Integer stepIter, int code,
			Throwable t, boolean logerrs, boolean emitErrs, Object... args) {
		// append the exception message to our substitution arguments (args)
		// for our message code
		Object t_args[] = exceptionArgs(t, args);
		exceptionLoggingExecutionStep(pid, sid, stepIter, code, t, t_args, logerrs, emitErrs);
	}

	/**
	 * Internal logging function for exceptionExecutionStep()
	 * <ol>
	 * <li>Logs a general error message and the exception class name</li>
	 * <li>Stores the exception in the audit log</li>
	 * <li>Raises an EDA Event</li>
	 * </ol>
	 * 
	 * @param pid
	 *            PID of the relevant process
	 * @param sid
	 *            Step id of the relevant process
	 * @param stepIter
	 *            Step iteration of the relevant process
	 * @param code
	 *            Message Code
	 * @param t
	 *            Thrown <code>Throwable</code>
	 * @param t_args
	 *            Message arguments
	 * @param logErrs
	 *            <code>true</code> if exception should be logged to Audit
	 *            Logger
	 * @param emitErrs
	 *            <code>true</code> if EDA event should be raised
	 */
	public static void exceptionLoggingExecutionStep(String pid, String sid, Integer stepIter, int code,
			Throwable t, Object[] t_args, boolean logErrs, boolean emitErrs) {
		// The two messages are logged before the model lookup, so they appear even when the method
		// returns early further down.
		logExecution(pid, 1, 2, ArrayUtils.ary(t.getClass().getName()));
		logExecution(pid, 1, code, t_args);

		ModelIdentifier modelIdentifier = null;
		QualityOfService qos = null;

		// Get the QoS so that we can check the Logging Level
		try {
			// Follows the same model and QoS lookup as exceptionLoggingExecution. With no model it
			// returns after logging only.
			modelIdentifier = Storage.getModelId(pid);
			if (modelIdentifier == null || modelIdentifier.isNull()) {
				return;
			}

			qos = Storage.getModelQoS(modelIdentifier);
		} catch (ProcessException e) {
			logExecution(pid, 1, 36, exceptionArgs(e, pid));
			return;
		}

		if (logErrs == true) {
			if (qos.getLoggingLevel() >= ModelConstants.LOG_ERR) {
				// Unlike the process-level entry, this one records the step id and step iteration.
				ProcessAuditCache.put(
						new ErrorAudit(
							AuditLogging.getProcessID(pid),
							AuditLogging.getIteration(pid),
							sid,
							stepIter,
							t.getMessage(),
							FwException.stack(t),
							AuditLogging.getCurrentServiceName()
				));
			}
		}
		
		if (emitErrs){
			EventPublish.publishEDAProcessStepInstanceError(
					modelIdentifier, 
					pid, 
					sid,
					stepIter,
					t.getMessage(),
					FwException.stack(t),
					AuditLogging.getCurrentServiceName(),
					qos.getEventLoggingLevel()
			);
		}
	}

	/* Exception Handling from the Debugger */

	/**
	 * Logs an exception raised by the Process Debugger.
	 * 
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 */
	public static void exceptionDebugger(int code, Throwable t) {
		// With no extra arguments, the exception message is the only substitution argument, which
		// matches what exceptionArgs would produce.
		exceptionLoggingDebugger(code, t, ArrayUtils.ary(t.getMessage()), true);
	}

	/**
	 * Logs an exception raised by the Process Debugger.
	 * 
	 * @param code
	 *            Message code
	 * @param t
	 *            Exception
	 * @param args
	 *            Message arguments
	 */
	public static void exceptionDebugger(int code, Throwable t, Object... args) {
		// append the exception message to our substitution arguments (args)
		Object t_args[] = exceptionArgs(t, args);
		exceptionLoggingDebugger(code, t, t_args, true);
	}

	/**
	 * <ol>
	 * <li>Logs a general error message and the exception class name</li>
	 * <li>Stores the exception in the error log, if indicated</li>
	 * </ol>
	 * 
	 * @param code
	 *            Message Code
	 * @param t
	 *            Thrown <code>Throwable</code>
	 * @param t_args
	 *            Message arguments
	 * @param logErrs
	 *            <code>true</code> if exception should be logged to Error Log
	 */
	private static void exceptionLoggingDebugger(int code, Throwable t, Object[] t_args, boolean logErrs) {
		// Debugger errors are written only to the debugger log. They never reach instance files,
		// audit storage or events.
		JL.logDebugger(1, 2, ArrayUtils.ary(t.getClass().getName()));
		JL.logDebugger(1, code, t_args);
		if (logErrs == true) {
			AuditLogging.errorLog(t);
		}
	}

}
