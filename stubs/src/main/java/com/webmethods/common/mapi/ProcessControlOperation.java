/* Stand-in for the monitoring collector's data API: a process instance's start, stop, cancel, suspend or resume. */
package com.webmethods.common.mapi;

import java.util.Date;
import java.util.Map;

public class ProcessControlOperation extends MapiRecord {
    private ProcessControlOperationType operation;
    private ProcessInstanceId processInstanceId;
    private ProcessInstanceId parentProcessInstanceId;
    private String processInstanceDisplayName;
    private String processExternalId;
    private Integer processIteration;
    private Date timestamp;

    public void setOperation(ProcessControlOperationType operation) { this.operation = operation; }
    public void setProcessInstanceId(ProcessInstanceId id) { this.processInstanceId = id; }
    public void setParentProcessInstanceId(ProcessInstanceId id) { this.parentProcessInstanceId = id; }
    public void setProcessInstanceDisplayName(String name) { this.processInstanceDisplayName = name; }
    public void setProcessExternalId(String id) { this.processExternalId = id; }
    public void setProcessIteration(Integer iteration) { this.processIteration = iteration; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }

    @Override
    Map<String, String> fields() {
        Map<String, String> m = map();
        put(m, "operation", operation);
        put(m, "processInstanceId", processInstanceId);
        put(m, "processIteration", processIteration);
        put(m, "processExternalId", processExternalId);
        put(m, "processInstanceDisplayName", processInstanceDisplayName);
        put(m, "parentProcessInstanceId", parentProcessInstanceId);
        put(m, "timestamp", timestamp);
        return m;
    }

    @Override
    String problem() {
        String p = instanceProblem(operation, processInstanceId, timestamp);
        return p != null ? p : blank(processExternalId) ? "no process external id (model) set" : null;
    }
}
