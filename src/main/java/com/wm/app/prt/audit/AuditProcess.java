package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.ProcessAtRestAudit;
import com.wm.app.prt.storage.cache.ProcessAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.util.ProcessData;

/**
 * Audit process operations.
 */
public final class AuditProcess {

    /** Prevent instantiation */
    private AuditProcess() {
	}

	// --------------------------------------------------------------------------------
	// PROCESS LOGGING METHODS
	// --------------------------------------------------------------------------------

	/**
	 * Log a process information. Includes the process name, and the process
	 * parent information.
	 * 
	 * @param pid
	 *            The process that is running
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @param status
	 *            The process status.
	 */
	private static void logProcess(String pid, ProcessData stack,
			ModelIdentifier modelIdentifier, int status)
			throws ProcessException {

		// These stay null for a top-level process, in which case the parent id and iteration
		// written to the record are null too.
		String ppid = null;
		String parentStepId = null;
		Integer parentStepIteration = null; // step iter (attempt #)
		Integer parentLoopIteration = null; // loop iter (branched step)
		Integer parentStepType = null;
		if (stack != null) {
			ppid = stack.getParentInstance();
			parentStepId = stack.getParentStep();
			parentStepIteration = stack.getParentSubprocessStepIter();
			parentLoopIteration = stack.getParentSubprocessLoopIter();
			parentStepType = stack.getParentStepType();
		}

		// Put in storage
		ProcessAuditCache.put(new ProcessAudit(
				AuditLogging.getProcessID(pid), AuditLogging
						.getIteration(pid),
				modelIdentifier.getModelId(),
				modelIdentifier.getModelVersion(),
				status, AuditLogging.getProcessID(ppid),
				AuditLogging.getIteration(ppid), parentStepId,
				parentStepIteration, parentLoopIteration, parentStepType));

		// Optimize tracking
		if (Storage.isModelTrackingEnabled(modelIdentifier)) {
			// The parent instance is read again from the stack so that the raw compound id, not
			// its split parts, goes to optimize tracking.
			ppid = null;
			if (stack != null) {
				ppid = stack.getParentInstance();
			}

			// Optimize tracking happens only after the audit cache write and only for models with
			// tracking enabled.
			OptimizeLogging.logProcess(pid, ppid, modelIdentifier, status);
		}
	}

	/**
	 * Write out a process audit record indicating the process passivated
	 */
	private static void logProcessAtRest(String pid) {
		// The at-rest record is controlled by a global storage flag rather than by the QoS of the
		// model.
		if (Storage.isAuditLogProcessAtRest) {
            ProcessAuditCache.put(new ProcessAtRestAudit(AuditLogging
                    .getProcessID(pid), AuditLogging.getIteration(pid)));
		}
	}

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @param logFriendlyId
	 *            Not used.
	 * @param logProcImmediately
	 *            If true, always force a process immediate publish regardless of log level.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessStarted(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier,
			boolean logFriendlyId, boolean logProcImmediately) throws ProcessException {

		// logProcImmediately overrides the level check; the start event is published regardless of
		// either condition.
		if (logProcImmediately || qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.STARTED_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.STARTED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the subprocess. This method is used to write
	 * to the audit database if the logging level is 5 or higher.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logSubProcessStarted(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Subprocess starts need level 5 to be cached, against 3 for top-level starts.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.STARTED_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.STARTED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessEnded(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// A normal end also marks the process as at rest, whereas suspend, resume and the other
		// status changes do not.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.COMPLETED_INT);
			logProcessAtRest(pid);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.COMPLETED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessFailed(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Failures are cached from level 2 upward, one level lower than ordinary ends.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_ERR) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.FAILED_INT);
			logProcessAtRest(pid);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.FAILED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessFailedEscalated(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		if (qos.getLoggingLevel() >= ModelConstants.LOG_ERR) {
            logProcess(pid, stack, modelIdentifier,
                    AuditStatus.FAILED_ESCALATED_INT);
			logProcessAtRest(pid);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.FAILED_ESCALATED_INT, stack, qos
                        .getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessCanceled(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Cancellation is a terminal state, so it is also followed by an at-rest record.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.CANCELED_INT);
			logProcessAtRest(pid);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.CANCELED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessSuspended(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Suspension is cached with status 8 but is not treated as at rest.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.SUSPENDED_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.SUSPENDED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessResumed(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Resume is cached with status 2048, and the event below carries the same code.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.RESUMED_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.RESUMED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessResubmitted(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Resubmission is cached with status 32768, and the event below carries the same code.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier,
                    AuditStatus.RESUBMITTED_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.RESUBMITTED_INT, stack, qos.getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessChangeVersion(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// A version change is cached with status 12288, and the event below carries the same code.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            logProcess(pid, stack, modelIdentifier,
                    AuditStatus.CHANGED_VERSION_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.CHANGED_VERSION_INT, stack, qos
                        .getEventLoggingLevel());
    }

	/**
	 * Write out information about the process. This method is used to write to
	 * the audit database if the logging level is 5 or higher.
	 * <p>
	 * 
	 * @param qos
	 *            QoS settings for the process instance.
	 * @param pid
	 *            The process that is running.
	 * @param stack
	 *            The process data.
	 * @param modelIdentifier
	 *            The ID of the process model being run.
	 * @throws ProcessException
	 *             If unable to log.
	 */
	public static void logProcessInterrupted(QualityOfService qos,
			String pid, ProcessData stack, ModelIdentifier modelIdentifier)
			throws ProcessException {

		// Interruptions are cached only from level 5 upward, with status 776.
		if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS) {
            logProcess(pid, stack, modelIdentifier,
                    AuditStatus.INTERRUPTED_INT);
		}
		// publish to IS EDA
		EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid,
                AuditStatus.INTERRUPTED_INT, stack, qos
                        .getEventLoggingLevel());
    }

}
