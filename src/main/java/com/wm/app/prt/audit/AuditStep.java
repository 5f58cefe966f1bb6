/*
 * Records process step state changes in two ways: an audit record put into ProcessAuditCache, and
 * an event published through EventPublish. Each public method fixes one status and checks the
 * model's QualityOfService logging level before it audits. The event is published whatever that
 * level is, using the event logging level instead. Auditing goes through logStep, which also
 * forwards the status to OptimizeLogging when the model has tracking enabled. For the start and
 * failure statuses, the caller's pipe gets a "__stack" entry holding the process stack; it is
 * added just before the audit call and removed right after it.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

public final class AuditStep
{
    private AuditStep() {} // prevent instantiation

	
    /**
     * Shared audit path for every status. The process ID and iteration in the record are both
     * derived from pid through AuditLogging, while sid and sIter identify the step. sIter is
     * unboxed to int when passed to OptimizeLogging.logStep, so it must not be null while tracking
     * is enabled. Of the statuses this class sends, OptimizeLogging.logStep passes on only
     * started, completed, failed and expired; the rest return there with nothing sent.
     */
    private static void logStep(int status, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS, String subprocess) throws ProcessException
    {

        // push it into the cache
        Integer system = AuditConstants.SYS_IS;
        // The system code defaults to SYS_IS and becomes SYS_WF only when systemIS is false.
        if (!systemIS) {
            system = AuditConstants.SYS_WF;
        }

        ProcessAuditCache.put(new ProcessStepAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter, status, system, subprocess, pipe));

        // send it to Optimize
        if (Storage.isModelTrackingEnabled(modelIdentifier)) {
            OptimizeLogging.logStep(pid, sid, sIter, status);
        }
    }

    /**
     * Short form with no fields, pipe, stack or subprocess, systemIS true and isStartStep false.
     * The start-step clause of the level check therefore never applies, so auditing needs a level
     * of at least LOG_ACTIVITIES_AND_EVENTS.
     */
    public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter) throws ProcessException
    {
        logStepStart(qos, modelIdentifier, pid, sid, sIter, null, null, true, false, null, null);
    }


    /**
     * Audits when the level is at least LOG_ACTIVITIES_AND_EVENTS, or equals
     * LOG_PROCESS_AND_STARTSTEPS for a start step. The same check guards end, wait, expire,
     * interrupt, too-many-tries and unsatisfied-join. Only the started status carries the
     * subprocess name into the record.
     */
    public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, List<LoggedDocument> loggedInputFields, IData pipe, boolean systemIS, boolean isStartStep, String subprocess, ProcessData stack) throws ProcessException
    {
        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            IData pipelog = pipe;
            // The audited pipe is kept only when resubmission is enabled for this step or the
            // level is LOG_PROCESS_AND_STARTSTEPS. Otherwise pipelog is null, so the record holds
            // no pipeline and both stack helpers do nothing.
            if (!qos.getEnableResubmissionValue(sid)
                && qos.getLoggingLevel() != ModelConstants.LOG_PROCESS_AND_STARTSTEPS)
            {
                pipelog = null;
            }
            // The stack goes into the caller's own pipe object and is taken out again right after
            // logStep, so the "__stack" key is present only during the audit call.
            addStackToPipe(pipelog, stack);

            logStep(AuditStatus.STARTED_INT, modelIdentifier, pid, sid, sIter, pipelog, systemIS, subprocess);

            removeStackFromPipe(pipelog);
        }
        
        // Published even when no audit record was written, with the input fields and the original
        // pipe rather than pipelog.
        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.STARTED_INT, loggedInputFields, pipe, qos.getEventLoggingLevel());

    }

    /**
     * Short form like the one for logStepStart: no fields or pipe, systemIS true, isStartStep
     * false.
     */
    public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter) throws ProcessException
    {
        logStepEnd(qos, modelIdentifier, pid, sid, sIter, null, null, true, false);
    }

    /**
     * The completed record never carries a pipe or subprocess; the pipe and output fields go only
     * to the event.
     */
    public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, List<LoggedDocument> loggedOutputFields, IData pipe, boolean systemIS, boolean isStartStep) throws ProcessException
    {
        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            logStep(AuditStatus.COMPLETED_INT, modelIdentifier, pid, sid, sIter, null, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.COMPLETED_INT, loggedOutputFields, pipe, qos.getEventLoggingLevel());

    }

    /**
     * Failure auditing has its own threshold, LOG_ERR, with no start-step clause and no
     * resubmission check. When the level allows, a non-null pipe is audited with the stack
     * attached.
     */
    public static void logStepFail(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS, ProcessData stack) throws ProcessException
    {
        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ERR)
        {
            // add the stack element to the pipe when saving the failure
            addStackToPipe(pipe, stack);

            logStep(AuditStatus.FAILED_INT, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);

            // remove the stack after logging the failure
            removeStackFromPipe(pipe);
        }

        // The failure event is published without fields or pipe.
        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.FAILED_INT, qos.getEventLoggingLevel());
    }

    /**
     * A waiting step keeps its pipe in the audit record, but the event carries neither pipe nor
     * fields.
     */
    public static void logStepWait(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep, IData pipe) throws ProcessException
    {
        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            logStep(AuditStatus.WAITING_INT, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.WAITING_INT, qos.getEventLoggingLevel());

    }

    /**
     * Expired, interrupted and too-many-tries records are all written without a pipe; only the
     * status differs between these three methods.
     */
    public static void logStepExpire(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep) throws ProcessException
    {
        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            logStep(AuditStatus.EXPIRED_INT, modelIdentifier, pid, sid, sIter, null, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.EXPIRED_INT, qos.getEventLoggingLevel());

    }

    /**
     * Same gate and payload as logStepExpire, with the interrupted status.
     */
    public static void logStepInterrupted(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep) throws ProcessException
    {
        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            logStep(AuditStatus.INTERRUPTED_INT, modelIdentifier, pid, sid, sIter, null, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.INTERRUPTED_INT, qos.getEventLoggingLevel());

    }

    public static void logStepTooManyTries(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep) throws ProcessException
    {

        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            logStep(AuditStatus.TOO_MANY_TRIES_INT, modelIdentifier, pid, sid, sIter, null, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.TOO_MANY_TRIES_INT, qos.getEventLoggingLevel());

    }

    /**
     * Like logStepWait, the unsatisfied-join record keeps the pipe while the event gets none.
     */
    public static void logStepUnsatisfiedJoin(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS, boolean isStartStep) throws ProcessException
    {

        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS
            || (qos.getLoggingLevel() == ModelConstants.LOG_PROCESS_AND_STARTSTEPS && isStartStep))
        {
            logStep(AuditStatus.UNSATISFIED_JOIN_INT, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.UNSATISFIED_JOIN_INT, qos.getEventLoggingLevel());

    }

    /**
     * Cancellation is audited only at LOG_ACTIVITIES_AND_EVENTS or above. The start-step clause
     * used elsewhere is absent because there is no isStartStep parameter.
     */
    public static void logStepCanceled(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS) throws ProcessException
    {

        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS)
        {
            logStep(AuditStatus.CANCELED_INT, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, AuditStatus.CANCELED_INT, qos.getEventLoggingLevel());

    }

    /**
     * Removes any existing "__stack" entry before putting the new one, so repeated calls leave a
     * single entry. A null pipe is ignored.
     */
    private static void addStackToPipe(IData pipe, ProcessData stack)
    {
        if (pipe != null)
        {
            IDataCursor pipeCur = pipe.getCursor();
            IDataUtil.remove(pipeCur, "__stack");
            IDataUtil.put(pipeCur, "__stack", stack);
            pipeCur.destroy();
        }
    }

    /**
     * Undoes addStackToPipe by deleting the "__stack" key. It has the same null check, so both can
     * be called with the same possibly null pipe.
     */
    private static void removeStackFromPipe(IData pipe)
    {
        if (pipe != null)
        {
            IDataCursor pipeCur = pipe.getCursor();
            IDataUtil.remove(pipeCur, "__stack");
            pipeCur.destroy();
        }
    }
}
