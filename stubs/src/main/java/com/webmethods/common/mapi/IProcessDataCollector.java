/* Stand-in for the monitoring collector's data API: the collector that takes a process engine's process and step data. */
package com.webmethods.common.mapi;

import com.wm.optimize.webservicedca.InvalidProcessEvent;

public interface IProcessDataCollector {
    void pushProcessControlOperation(ProcessControlOperation operation) throws InvalidProcessEvent;

    void pushStepControlOperation(StepControlOperation operation) throws InvalidProcessEvent;

    void pushExecutionError(ExecutionError error) throws InvalidProcessEvent;
}
