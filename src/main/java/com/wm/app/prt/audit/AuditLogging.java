package com.wm.app.prt.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.AuditUtil;
import com.wm.app.prt.storage.cache.ProcessActionAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessCustomAudit;
import com.wm.app.prt.storage.cache.StepMessageAudit;
import com.wm.app.prt.storage.cache.StepTransitionAudit;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.ArrayUtils;
import com.wm.util.FwException;
import com.wm.util.text.UUID;

/**
 * Performs basic audit logging. Collects information from the ProcessRuntime,
 * converts it into an audit record, then submits it to the central logging
 * system.
 */
public final class AuditLogging {

    /** Prevent instantiation */
    private AuditLogging() {
    }

    // --------------------------------------------------------------------------------
    // AUDIT HELPER METHODS
    // --------------------------------------------------------------------------------

    /**
     * Publishes the given audit IData.
     *
     * @param auditPayload
     *            The audit record data.
     */
    public static void publishAudit(IData auditPayload) {
        // Get the runtime for this thread.
        IAuditRuntime auditRuntime = null;
        // If no runtime can be obtained the record is dropped after logging the failure;
        // publishing never throws to the caller.
        try {
            auditRuntime = getRuntime();
        } catch (ProcessException ex) {
            MessageLogger.exceptionGeneral(38, ex, false, (Object[]) null);
            return;
        }
        // If no context is pushed, push it.
        if (auditRuntime.getContextStack() == null
                || auditRuntime.getContextStack().length == 0) {
            auditRuntime.pushContext();
        }
        // Now publish the data.
        try {
            // A failed publish is logged together with the payload and then swallowed, so callers
            // cannot tell whether the record was written.
            auditRuntime.publishAudit(auditPayload);
        } catch (AuditException e) {
            MessageLogger.exceptionGeneral(31, e, false, new Object[]{auditPayload});
        }
    }

    /**
     * Logs the custom auditing id to the audit database.
     *
     * @param lpid
     *            The process instance id associated with this custom id.
     * @param customID
     *            The custom id for use by the user/app
     */
    public static void logCustomId(String lpid, String customID) {
        // The lpid is split into its process id and iteration, and the model is then looked up by
        // the recombined form; an id without a colon is looked up with iteration 1.
        String pid = AuditLogging.getProcessID(lpid);
        Integer iter = AuditLogging.getIteration(lpid);
        lpid = AuditLogging.combineIds(pid, iter);
        ModelIdentifier modelIdentifier = null;
        QualityOfService qos = null;
        try {
            modelIdentifier = Storage.getModelId(lpid);
            // A missing or null model is turned into a not-found exception so that it takes the
            // same logging and early-return path as a storage failure.
            if (modelIdentifier == null || modelIdentifier.isNull()) {
                throw new ProcessException(PRTExceptionConstants.EXC_PROC_NOT_FOUND, 
                            ArrayUtils.ary(lpid));
            }
            qos = Storage.getModelQoS(modelIdentifier);
        } catch (ProcessException e) {
            // On any lookup failure nothing is cached or published for this custom id.
            MessageLogger.exceptionExecution(lpid, 36,
                    e, lpid);
            return;
        }
        // Add to log cache
        ProcessAuditCache.put(new ProcessCustomAudit(pid, customID));
        // publish to IS EDA
        EventPublish.publishEDAProcessInstanceLogCustomId(modelIdentifier,
                lpid, customID, qos.getEventLoggingLevel());
    }

    // --------------------------------------------------------------------------------
    // AUDIT METHODS
    // --------------------------------------------------------------------------------

    /**
     * Write out information about the transition between the two steps
     *
     * @param qos
     *            QoS settings for the process instance.
     * @param modelIdentifier
     *            The ID of the process model being run.
     * @param pid
     *            The process that is running, identified by proc ID + iter
     * @param sourceStepId
     *            The step that is coming from.
     * @param targetStepId
     *            The step that is going to.
     * @param sourceStepIter
     *            The iteration of the previous step.
     */
    public static void logTransition(QualityOfService qos,
            ModelIdentifier modelIdentifier, String pid, String sourceStepId,
            String targetStepId, Integer sourceStepIter) {

		// The cache record is written only when transition logging is on and the level is at least
		// 3, but the event below is published in every case and is left to the event logging level
		// to filter.
		if (qos.isLogTransitions() && qos.getLoggingLevel() >= ModelConstants.LOG_PROCESS) {
            // Put in storage
            ProcessAuditCache.put(new StepTransitionAudit(
                    AuditLogging.getProcessID(pid),
                    AuditLogging.getIteration(pid), sourceStepId, sourceStepIter, targetStepId));
        }
        // publish to IS EDA
        EventPublish.publishEDAProcessStepInstanceTransition(modelIdentifier,
                pid, sourceStepId, sourceStepIter, targetStepId, qos.getEventLoggingLevel());
    }

    /**
     * Write out a PROCERROR record. This method is used to handle service
     * errors.
     * <p>
     *
     * @param error
     *            The throwable object that contains the error information.
     */
    public static void errorLog(Throwable error) {
        // The stack trace and message are trimmed to the lengths configured in AuditAdmin before
        // they are stored in the record.
        IData audit = IDataFactory.create();
        IDataCursor cursor = audit.getCursor();
        cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.ErrorRecordType");
        cursor.insertAfter("ErrStackTrace",
                AuditUtil.trimField(FwException.stack(error), AuditAdmin.getStackTraceLen()));
        cursor.insertAfter("ErrorMessage", AuditUtil
                .trimField(error.getMessage(), AuditAdmin.getErrorMessageLen()));
        cursor.insertAfter("ServiceName",
                getCurrentServiceName());
        cursor.destroy();
        publishAudit(audit);
    }

    /**
     * Get the name of the service invoked (if any)
     *
     * @return The currently executing service name
     */
    public static String getCurrentServiceName() {
        // An empty string, not null, is returned when there is no invoke state or no current
        // service.
        String serviceName = "";
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState != null) {
            NSService svc = InvokeState.getCurrentService();
            if (svc != null) {
                serviceName = svc.toString();
            }
        }

        return serviceName;
    }

    /**
     * Write out the information for a PROCACTIVITY record.
     * <p>
     *
     * @param entryType
     *            What type of activity log entry this is.
     * @param briefMessage
     *            The summary message.
     * @param fullMessage
     *            The detailed message.
     * @param user
     *            The current user.
     * @param processData
     *            Process data contained in an IData object.
     */
    public static void logActivityMessage(
            int entryType, String briefMessage, String fullMessage, String user,
            IData processData) {

        // When processData is null these stay null, and no instance is found below.
        String pid = null;
        String sid = null;
        String contextId = null;
        Integer stepIter = null;

        if (processData != null) {
            IDataCursor processDataCursor = processData.getCursor();
            contextId = IDataUtil.getString(processDataCursor,
                    "AuditContext");
            String lpid = IDataUtil.getString(processDataCursor,
                    "ProcessInstanceID");
            String iter = IDataUtil.getString(processDataCursor,
                    "ProcessIteration");
            sid = IDataUtil.getString(processDataCursor, "ProcessStepID");
            // without TryCount no step iteration; without ProcessIteration the id is taken as given
            String tries = IDataUtil.getString(processDataCursor, "TryCount");
            stepIter = tries == null ? null : Integer.valueOf(tries);
            pid = iter == null ? lpid : AuditLogging.combineIds(lpid, Integer.valueOf(iter));

            // The step id is appended to the audit context; when AuditContext is missing this
            // yields the text "null" followed by the step id.
            contextId += ":" + sid;
            processDataCursor.destroy();
        }
        ModelIdentifier modelIdentifier = null;
        QualityOfService qos = null;
        // As in logCustomId, nothing is cached or published for an instance that is not found.
        try {
            modelIdentifier = Storage.getModelId(pid);
            if (modelIdentifier == null || modelIdentifier.isNull()) {
                throw new ProcessException(PRTExceptionConstants.EXC_PROC_NOT_FOUND, ArrayUtils.ary(pid));
            }
            qos = Storage.getModelQoS(modelIdentifier);
        } catch (ProcessException e) {
            MessageLogger.exceptionExecution(pid, 36,
                    e, pid);
            return;
        }
        // Add to log cache
        ProcessAuditCache.put(new StepMessageAudit(
                AuditLogging.getProcessID(pid),
                AuditLogging.getIteration(pid), sid, stepIter, entryType,
                briefMessage, fullMessage));
        // publish to IS EDA
        EventPublish.publishEDAProcessInstanceLogMessage(modelIdentifier, pid,
                sid, stepIter, briefMessage, fullMessage,
                PRTConstants.getEntryTypeString(entryType),
                qos.getEventLoggingLevel());
    }

    /**
     * Write out the information for a PROCACTIVITY record for Non-Process
     * services.
     * <p>
     *
     * @param entryType
     *            What type of activity log entry this is.
     * @param briefMessage
     *            The summary message.
     * @param fullMessage
     *            The detailed message.
     */
    public static void logActivityMessageForNonProcess(
            int entryType, String briefMessage, String fullMessage, String service, String user) {
        // Two records are published in turn: the activity message with no step context, then a
        // parent service record carrying the activity status.
        serviceActivityLog(briefMessage, fullMessage, entryType, user, null);
        parentServiceLog(service, user, AuditStatus.ACTIVITY_INT);
    }

    /**
     * Write out the information for a PROCACTIVITY record.
     * <p>
     *
     * @param briefMessage
     *            The summary message.
     * @param fullMessage
     *            The detailed message.
     * @param entryType
     *            What type of logging (CRITICAL, ERROR, etc)
     * @param user
     *            The current user.
     * @param contextId
     *            The context ID.
     */
    private static void serviceActivityLog(String briefMessage,
            String fullMessage, int entryType, String user, String contextId) {
        // The brief message is capped at 240 characters and the full message at 1024 before
        // publishing.
        briefMessage = AuditUtil.trimField(briefMessage,
                240);
        fullMessage = AuditUtil.trimField(fullMessage,
                1024);

        IData audit = IDataFactory.create();
        IDataCursor cursor = audit.getCursor();
        cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.ServiceActivityRecordType");
        cursor.insertAfter("BriefMessage",
                briefMessage);
        cursor.insertAfter("FullMessage",
                fullMessage);
        cursor.insertAfter("EntryType", entryType);
        cursor.insertAfter("UserID", user);
        cursor.insertAfter("ProcessStepContext",
                contextId);
        cursor.destroy();
        publishAudit(audit);
    }

    /**
     * Write out the information for a ServiceRecordType record.
     * <p>
     *
     * @param service
     *            The service that generated the activity.
     * @param user
     *            The current user.
     */
    private static void parentServiceLog(String service, String user, Integer status) {
        IData audit = IDataFactory.create();
        IDataCursor cursor = audit.getCursor();
        cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.ServiceRecordType");
        cursor.insertAfter("ServiceName", service);
        cursor.insertAfter("UserID", user);
        // Records written for non-process services are marked as not resubmittable and are given a
        // zero duration.
        cursor.insertAfter("Resubmittable", 0);
        cursor.insertAfter("Duration", 0);

        cursor.insertAfter("Status", status);

        cursor.destroy();
        publishAudit(audit);
    }

    /**
     * Write out the information for a PROCACTION record.
     * <p>
     *
     * @param qos
     *            QoS settings for the process instance.
     * @param pid
     *            The process that is running.
     * @param sid
     *            The step id.
     * @param stepIter
     *            The step iteration.
     * @param action
     *            The action to log.
     * @param userName
     *            The user who is doing the action.
     */
    public static void logProcessAction(QualityOfService qos,
            String pid, String sid, Integer stepIter, Integer action, String userName) {

        // Actions are cached only when the logging level is above 1; no event is published for
        // them.
        if (qos.getLoggingLevel() > ModelConstants.LOG_NONE) {
            ProcessAuditCache.put(new ProcessActionAudit(AuditLogging
                    .getProcessID(pid), AuditLogging.getIteration(pid), sid,
                    stepIter, action, userName));
        }
    }

    /**
     * Generate a unique id for audit records.
     *
     * @return A unique id.
     */
    public static String newUniqueId() {
        return UUID.generate2();
    }

    /**
     * Create a compound pid.
     *
     * @param pid
     *            Process id.
     * @param iteration
     *            The iteration of a process.
     */
    public static String combineIds(String pid, Integer iteration) {
        // This builds "pid:iteration", for example "abc" and 2 give "abc:2"; a null iteration
        // throws NullPointerException.
        return pid + ":" + iteration.toString();

    }

    /**
     * Get the proc id portion of a compound pid.
     *
     * @param combinedId
     *            A compound pid.
     */
    public static String getProcessID(String combinedId) {
        if (combinedId == null) {
            return null;
        }
        // The split is made at the last colon, so a process id that itself holds colons stays
        // whole: "a:b:3" gives "a:b".
        int lastIndex = combinedId.lastIndexOf(':');
        if (lastIndex != -1) {
            return combinedId.substring(0, lastIndex);
        }
        return combinedId;
    }

    /**
     * Get the iter part of a compound pid.
     *
     * @param combinedId
     *            A compound pid.
     */
    public static Integer getIteration(String combinedId) {
        if (combinedId == null) {
            return null;
        }
        // "abc:2" gives 2; surrounding whitespace is ignored
        String combinedIdTrimmed = combinedId.trim();
        int lastIndex = combinedIdTrimmed
                .lastIndexOf(':');
        if (lastIndex != -1) {
            return Integer.valueOf(combinedIdTrimmed.substring(lastIndex + 1));
        }
        // An id with no colon is treated as iteration 1.
        return 1;

    }

    /**
     * Does the compound pid has an iter part.
     *
     * @param combinedId
     *            A compound pid.
     */
    public static boolean hasIteration(String combinedId) {
        // This throws NullPointerException on null, unlike getProcessID and getIteration.
        return combinedId.lastIndexOf(':') != -1;
    }

    /**
     * Finds an audit runtime instance for the current thread to write audit
     * records. Checks if one already exists for the thread, if so, uses that
     * one, if not gets one from the audit log manager. If new, it pushes it.
     *
     * @return A valid audit runtime for publishing audit records
     * @exception ProcessException
     *                Throws if unable to get audit runtime.
     */
    public static IAuditRuntime getRuntime() throws ProcessException {

        // A runtime already stored on the invoke state is reused as it is; only a newly fetched
        // one is given a context here.
        InvokeState invokeState = InvokeState.getCurrentState();
        IAuditRuntime auditRuntime = invokeState == null ? 
                null : invokeState.getAuditRuntime();
        if (auditRuntime == null) {
            try {
                auditRuntime = AuditLogManager.getAuditRuntime();
            } catch (AuditException e) {
                throw new ProcessException(e,
                        PRTExceptionConstants.EXC_AUDIT_LOG_GET_RUNTIME);
            }
            // A context is pushed on the new runtime before it is stored, so later calls on this
            // thread find it ready for use.
            auditRuntime.pushContext();
            // Without an invoke state the runtime is not stored, so each call on such a thread
            // fetches a new runtime and pushes a new context.
            if (invokeState != null) {
                // only set if invokeState present
                invokeState.setAuditRuntime(auditRuntime);
            }
        }
        return auditRuntime;
    }

}
