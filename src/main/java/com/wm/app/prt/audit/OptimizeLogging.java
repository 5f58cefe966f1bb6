/*
 * Sends process and step state changes, step errors and business data to a process data collector
 * obtained from a Mapi connection. init opens the connection from a property and stores the
 * collector; shutdown clears the collector and stops the connection. Each method that pushes data
 * reads the volatile collector into a local once and returns without output when it is null, so
 * nothing is sent before a successful init or after shutdown. Every message names the process by
 * an "InstanceID" key built from pid, with the custom ID as display name when one is set. An
 * InvalidProcessEvent from a push is logged through MessageLogger rather than thrown.
 */
package com.wm.app.prt.audit;

import com.webmethods.common.mapi.Event;
import com.webmethods.common.mapi.ExecutionError;
import com.webmethods.common.mapi.IProcessDataCollector;
import com.webmethods.common.mapi.KeyValuePair;
import com.webmethods.common.mapi.ProcessControlOperation;
import com.webmethods.common.mapi.ProcessControlOperationType;
import com.webmethods.common.mapi.ProcessInstanceId;
import com.webmethods.common.mapi.StepControlOperation;
import com.webmethods.common.mapi.StepControlOperationType;
import com.webmethods.optimize.management.Mapi;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.optimize.webservicedca.InvalidProcessEvent;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class OptimizeLogging
{
    private OptimizeLogging() {} // prevent instantiation

    /**
     * Kept so shutdown can stop the connection. It can be set while the collector stays null if
     * getProcessDC fails in init.
     */
    private static Mapi optimizeMapi = null;
    /**
     * Volatile so logging threads see the value set by init or cleared by shutdown; null means
     * logging is off.
     */
    private static volatile IProcessDataCollector optimizeCollector = null;

    public static void init(Properties props)
    {
        // getProperty returns the default only when the key is absent, so the empty check below
        // catches a key that is present with an empty value.
        String optimizeURL = props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");

        if (!StringUtils.neitherNullNorEmpty(optimizeURL))
        {
            JL.logGeneral(2, 1600);
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_OPTIMIZE, 1600);
            return;
        }

        try
        {
            // If either call throws, the exception is logged and recorded as a startup message,
            // and optimizeCollector is not assigned.
            optimizeMapi = new Mapi(optimizeURL);
            optimizeCollector = optimizeMapi.getProcessDC();
        }
        catch (Exception e)
        {
            JL.logGeneral(2, 1600);
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_OPTIMIZE, 1601, ArrayUtils.ary(e.getMessage()));
            MessageLogger.exceptionGeneral(1601, e);
        }

    }

    public static void shutdown()
    {
        // logging is off from here on, as when init found no collector
        optimizeCollector = null;
        if (optimizeMapi != null)
        {
            try
            {
                // An exception from stop is logged and the field is still cleared, so a later call
                // finds nothing to stop.
                optimizeMapi.stop(false);
            }
            catch (Exception e)
            {
                MessageLogger.exceptionGeneral(1602, e);
            }
            optimizeMapi = null;
        }

    }

    // HealthCheck routine
    public static HealthCheck.HealthCheckStatus checkStatus(Locale locale, Properties props)
    {
        // Gives three outcomes: yellow when the URL property is empty, red when init left either
        // field null or shutdown cleared them, and green with an empty message otherwise.
        String optimizeURL = props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");

        if (!StringUtils.neitherNullNorEmpty(optimizeURL))
        {
            return new HealthCheck.HealthCheckStatus(HealthCheck.STATUS_YELLOW, MessageUtil.getGeneralMsg(locale, 1779));
        }

        if (optimizeMapi == null || optimizeCollector == null)
        {
            return new HealthCheck.HealthCheckStatus(HealthCheck.STATUS_RED, MessageUtil.getGeneralMsg(locale, 1780));
        }
        return new HealthCheck.HealthCheckStatus(HealthCheck.STATUS_GREEN, "");
    }

    /**
     * Maps a process status to a control operation and pushes it; ppid, when not null, is sent as
     * the parent instance. Only InvalidProcessEvent is caught around the push.
     */
    public static void logProcess(String pid, String ppid, ModelIdentifier modelIdentifier, int status)
    {
        // read once: shutdown may turn the collector off meanwhile
        IProcessDataCollector collector = optimizeCollector;
        if (collector == null) // Optimize not enabled
        {
            return;
        }

        ProcessControlOperation operation = new ProcessControlOperation();

        // FAILED and CANCELED both become CANCEL; any status outside the six listed returns
        // without sending anything.
        switch (status)
        {
            case AuditStatus.STARTED_INT:
                operation.setOperation(ProcessControlOperationType.START);
                break;
            case AuditStatus.COMPLETED_INT:
                operation.setOperation(ProcessControlOperationType.STOP);
                break;
            case AuditStatus.FAILED_INT:
            case AuditStatus.CANCELED_INT:
                operation.setOperation(ProcessControlOperationType.CANCEL);
                break;
            case AuditStatus.SUSPENDED_INT:
                operation.setOperation(ProcessControlOperationType.SUSPEND);
                break;
            case AuditStatus.RESUMED_INT:
                operation.setOperation(ProcessControlOperationType.RESUME);
                break;
            default:
                return;
        }

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        operation.setProcessInstanceId(processInstanceId);

        // The custom ID is set as display name only when it is neither null nor empty.
        String customID = Storage.getCustomID(pid);
        if (StringUtils.neitherNullNorEmpty(customID))
        {
            operation.setProcessInstanceDisplayName(customID);
        }

        // The model ID serves as the process external ID, and the iteration comes from pid like
        // the instance ID.
        operation.setProcessExternalId(modelIdentifier.getModelId());

        operation.setProcessIteration(AuditLogging.getIteration(pid));

        operation.setTimestamp(new Date());

        if (ppid != null)
        {
            ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
            parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
            operation.setParentProcessInstanceId(parentProcessInstanceId);
        }

        try
        {
            collector.pushProcessControlOperation(operation);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecution(pid, 34, e, new Object[]{pid, operation.toString()});
        }
    }

    /**
     * Unlike logProcess, the parent instance is not passed in. It is read from the stored process
     * stack, which needs the model, QoS and stack lookups for each step event.
     */
    public static void logStep(String pid, String sid, int stepIter, int status)
    {
        // read once: shutdown may turn the collector off meanwhile
        IProcessDataCollector collector = optimizeCollector;
        if (collector == null) // Optimize not enabled
        {
            return;
        }

        StepControlOperation operation = new StepControlOperation();

        // Only four statuses are handled here. STARTED and COMPLETED become START and STOP
        // operations, while FAILED and EXPIRED are sent as execution errors through logStepError
        // instead. Every other status returns with nothing sent.
        switch (status)
        {
            case AuditStatus.STARTED_INT:
                operation.setOperation(StepControlOperationType.START);
                break;
            case AuditStatus.COMPLETED_INT:
                operation.setOperation(StepControlOperationType.STOP);
                break;
            case AuditStatus.FAILED_INT:
                logStepError(collector, pid, sid, "PRT.STEP.FAILED", "Process step failed during execution");
                return;
            case AuditStatus.EXPIRED_INT:
                logStepError(collector, pid, sid, "PRT.STEP.TIMEOUT", "Process step timed out");
                return;
            default:
                return;
        }

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        operation.setProcessInstanceId(processInstanceId);

        String customID = Storage.getCustomID(pid);
        if (StringUtils.neitherNullNorEmpty(customID))
        {
            operation.setProcessInstanceDisplayName(customID);
        }

        operation.setTimestamp(new Date());

        operation.setProcessIteration(AuditLogging.getIteration(pid));

        operation.setStepExternalId(sid);

        operation.setStepIteration(stepIter);

        String ppid = null;
        ProcessData stack = null;
        // A ProcessException from any of the three lookups is logged, and the step operation is
        // still pushed, only without a parent instance.
        try
        {
            ModelIdentifier modelIdentifier = Storage.getModelId(pid);
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            stack = Storage.getProcessStack(pid, qos.isVolatileTracking());
        }
        catch (ProcessException e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, Integer.valueOf(stepIter), 39, e, new Object[]{pid, sid, operation.toString()});
        }

        // The parent is set only when a stack was found and it names a parent instance.
        if (stack != null)
        {
            ppid = stack.getParentInstance();

            if (ppid != null)
            {
                ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
                parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
                operation.setParentProcessInstanceId(parentProcessInstanceId);
            }
        }

        try
        {
            collector.pushStepControlOperation(operation);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, Integer.valueOf(stepIter), 39, e, new Object[]{pid, sid, operation.toString()});
        }
    }

    /**
     * Builds an error record for a failed or expired step from errorType and errorMessage. It has
     * no step iteration, and the log call on a failed push passes null for it.
     */
    private static void logStepError(IProcessDataCollector collector, String pid, String sid, String errorType, String errorMessage)
    {
        ExecutionError error = new ExecutionError();
        error.setType(errorType);

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        error.setProcessInstanceId(processInstanceId);

        String customID = Storage.getCustomID(pid);
        if (StringUtils.neitherNullNorEmpty(customID))
        {
            error.setProcessInstanceDisplayName(customID);
        }

        error.setStepName(sid);

        error.setTimestamp(new Date());

        error.setMessage(errorMessage);

        try
        {
            collector.pushExecutionError(error);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, null, 39, e, new Object[]{pid, sid, error.toString()});
        }
    }

    /**
     * Sends a step's business data as one LOG_BUSINESS_DATA operation. A null array returns with
     * nothing sent. Each element must be non-null and have a Path, since both are dereferenced.
     */
    public static void logCustomData(String pid, String sid, int stepIter, IData[] customFields)
    {
        IProcessDataCollector collector = optimizeCollector;
        if (collector == null || customFields == null)
        {
            return;
        }

        Map eventMap = new HashMap();

        StepControlOperation operation = new StepControlOperation();

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        operation.setProcessInstanceId(processInstanceId);

        String customID = Storage.getCustomID(pid);
        if (StringUtils.neitherNullNorEmpty(customID))
        {
            operation.setProcessInstanceDisplayName(customID);
        }

        operation.setOperation(StepControlOperationType.LOG_BUSINESS_DATA);

        operation.setStepExternalId(sid);

        operation.setProcessIteration(AuditLogging.getIteration(pid));

        operation.setStepIteration(stepIter);

        operation.setTimestamp(new Date());

        for (int i = 0; i < customFields.length; i++)
        {
            IData field = customFields[i];
            IDataCursor fieldCur = field.getCursor();
            String path = IDataUtil.getString(fieldCur, "Path");
            fieldCur.destroy();

            String eventType = null;
            // Fields are grouped by the parent of their Path: "Order/Customer/Name" goes to
            // "Order/Customer", a path without '/' stays whole, and a path ending in "]", such as
            // "Order/Items[2]", is its own group. Grouping happens before indices are removed, so
            // "Order/Items[1]/Sku" and "Order/Items[2]/Sku" land in separate groups.
            if (path.endsWith("]"))
            {
                eventType = path;
            }
            else if (path.indexOf('/') > -1)
            {
                eventType = path.substring(0, path.lastIndexOf('/'));
            }
            else
            {
                eventType = path;
            }

            List fieldList = (List) eventMap.get(eventType);
            if (fieldList == null)
            {
                fieldList = new ArrayList();
                eventMap.put(eventType, fieldList);
            }
            fieldList.add(field);
        }

        // Each fieldList keeps the input order of its fields, while the groups come out of the
        // HashMap in no set order.
        Iterator iter = eventMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();

            String eventType = (String) entry.getKey();
            // Bracketed indices, empty ones included, are stripped only now. So the groups
            // "Order/Items[1]" and "Order/Items[2]" become two events that share the type
            // "Order/Items".
            eventType = eventType.replaceAll("\\[[0-9]*\\]", "");

            List fieldList = (List) entry.getValue();

            Event businessData = new Event();
            businessData.setEventType(eventType);
            // All events share the operation's timestamp in milliseconds.
            businessData.setTime(operation.getTimestamp().getTime());

            List keyValuePairs = new ArrayList();

            Iterator iter1 = fieldList.iterator();
            while (iter1.hasNext())
            {
                IData field = (IData) iter1.next();

                IDataCursor fieldCur = field.getCursor();
                String docName = IDataUtil.getString(fieldCur, "DocumentName");
                String fieldName = IDataUtil.getString(fieldCur, "FieldName");
                String path = IDataUtil.getString(fieldCur, "Path");
                // The value is taken from StringValue, then NumberValue (a Number), then DateValue (a
                // Timestamp), as text. It stays null if none of these is present.
                Object value = IDataUtil.get(fieldCur, "StringValue");
                if (value == null)
                {
                    value = IDataUtil.get(fieldCur, "NumberValue");
                }
                if (value == null)
                {
                    value = IDataUtil.get(fieldCur, "DateValue");
                }
                fieldCur.destroy();

                // A missing or empty FieldName falls back to DocumentName. A FieldName containing
                // '/' is replaced by the last segment of Path, not of FieldName; for example, Path
                // "Order/Customer/Name" gives "Name".
                if (!StringUtils.neitherNullNorEmpty(fieldName))
                {
                    fieldName = docName;
                }
                else if (fieldName.indexOf('/') > -1)
                {
                    fieldName = path.substring(path.lastIndexOf('/')+1);
                }

                KeyValuePair keyValuePair = new KeyValuePair(fieldName, value == null ? null : value.toString());
                keyValuePairs.add(keyValuePair);
            }

            businessData.setPairs((KeyValuePair[]) keyValuePairs.toArray(new KeyValuePair[keyValuePairs.size()]));

            operation.addBusinessData(businessData);
        }

        // All groups go out in a single push, after every field has been read.
        try
        {
            collector.pushStepControlOperation(operation);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, Integer.valueOf(stepIter), 39, e, new Object[]{pid, sid, operation.toString()});
        }
    }
}
