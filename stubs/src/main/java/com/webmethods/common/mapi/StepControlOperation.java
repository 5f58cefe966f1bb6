/* Stand-in for the monitoring collector's data API: a step's start or stop, or the business data it logged. */
package com.webmethods.common.mapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StepControlOperation extends MapiRecord {
    private StepControlOperationType operation;
    private ProcessInstanceId processInstanceId;
    private ProcessInstanceId parentProcessInstanceId;
    private String processInstanceDisplayName;
    private Integer processIteration;
    private String stepExternalId;
    private int stepIteration;
    private Date timestamp;
    private final List<Event> businessData = new ArrayList<>();

    public void setOperation(StepControlOperationType operation) { this.operation = operation; }
    public void setProcessInstanceId(ProcessInstanceId id) { this.processInstanceId = id; }
    public void setParentProcessInstanceId(ProcessInstanceId id) { this.parentProcessInstanceId = id; }
    public void setProcessInstanceDisplayName(String name) { this.processInstanceDisplayName = name; }
    public void setProcessIteration(Integer iteration) { this.processIteration = iteration; }
    public void setStepExternalId(String id) { this.stepExternalId = id; }
    public void setStepIteration(int iteration) { this.stepIteration = iteration; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public Date getTimestamp() { return timestamp; }

    public void addBusinessData(Event event) {
        businessData.add(event);
    }

    @Override
    Map<String, String> fields() {
        Map<String, String> m = map();
        put(m, "operation", operation);
        put(m, "processInstanceId", processInstanceId);
        put(m, "processIteration", processIteration);
        put(m, "processInstanceDisplayName", processInstanceDisplayName);
        put(m, "parentProcessInstanceId", parentProcessInstanceId);
        put(m, "stepExternalId", stepExternalId);
        put(m, "stepIteration", stepIteration);
        put(m, "timestamp", timestamp);
        if (operation == StepControlOperationType.LOG_BUSINESS_DATA || !businessData.isEmpty())
            put(m, "businessData", businessData);
        return m;
    }

    @Override
    String problem() {
        String p = instanceProblem(operation, processInstanceId, timestamp);
        if (p == null && blank(stepExternalId)) p = "no step external id set";
        for (int i = 0; p == null && i < businessData.size(); i++)
            p = businessData.get(i) == null ? "a business data event is null" : businessData.get(i).problem();
        return p;
    }
}
