/*
 * Records the start and end of one loop iteration within a step. An audit record goes into
 * ProcessAuditCache when the model's logging level allows, and an EventPublish event is sent in
 * every case. The record holds the process ID and iteration derived from pid, the step id, the
 * step iteration, the loop iteration lIter and the status.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessStepLoopAudit;
import com.wm.data.IData;

import java.util.List;

public final class AuditStepLoop
{
    private AuditStepLoop() {} // prevent instantiation

    /**
     * Loop auditing needs a level of at least LOG_ACTIVITIES_AND_EVENTS. Unlike step auditing,
     * there is no start-step case and nothing is sent to OptimizeLogging.
     */
    public static void logStepLoopStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, Integer lIter, List<LoggedDocument> loggedInputFields, IData pipe, boolean systemIS)
    {

        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS)
        {
            logStepLoop(AuditStatus.STARTED_INT, pid, sid, sIter, lIter, pipe, systemIS);
        }

        EventPublish.publishEDAProcessStepLoopInstanceChange(modelIdentifier, pid, sid, sIter, lIter, AuditStatus.STARTED_INT, loggedInputFields, pipe, qos.getEventLoggingLevel());
        
    }

    public static void logStepLoopEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, Integer lIter, List<LoggedDocument> loggedOutputFields, IData pipe, boolean systemIS)
    {

        // perform audit logging, if required
        if (qos.getLoggingLevel() >= ModelConstants.LOG_ACTIVITIES_AND_EVENTS)
        {
            logStepLoop(AuditStatus.COMPLETED_INT, pid, sid, sIter, lIter, pipe, systemIS);
        }

        EventPublish.publishEDAProcessStepLoopInstanceChange(modelIdentifier, pid, sid, sIter, lIter, AuditStatus.COMPLETED_INT, loggedOutputFields, pipe, qos.getEventLoggingLevel());

    }

    /**
     * Only ids, iterations and status go into the record; pipe and systemIS are not part of it.
     */
    private static void logStepLoop(int status, String pid, String sid, Integer sIter, Integer lIter, IData pipe, boolean systemIS)
    {
        // push it into the cache
        ProcessAuditCache.put(new ProcessStepLoopAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter, lIter, status));
    }

}
