/* Stand-in for the monitoring collector's data API: an error (failure, timeout) of a step of a process instance. */
package com.webmethods.common.mapi;

import java.util.Date;
import java.util.Map;

public class ExecutionError extends MapiRecord {
    private String type;
    private ProcessInstanceId processInstanceId;
    private String processInstanceDisplayName;
    private String stepName;
    private Date timestamp;
    private String message;

    public void setType(String type) { this.type = type; }
    public void setProcessInstanceId(ProcessInstanceId id) { this.processInstanceId = id; }
    public void setProcessInstanceDisplayName(String name) { this.processInstanceDisplayName = name; }
    public void setStepName(String stepName) { this.stepName = stepName; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public void setMessage(String message) { this.message = message; }

    @Override
    Map<String, String> fields() {
        Map<String, String> m = map();
        put(m, "type", type);
        put(m, "processInstanceId", processInstanceId);
        put(m, "processInstanceDisplayName", processInstanceDisplayName);
        put(m, "stepName", stepName);
        put(m, "timestamp", timestamp);
        put(m, "message", message);
        return m;
    }

    @Override
    String problem() {
        return instanceProblem(blank(type) ? null : type, processInstanceId, timestamp);
    }
}
