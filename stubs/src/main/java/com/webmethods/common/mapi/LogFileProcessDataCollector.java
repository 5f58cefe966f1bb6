/* Stand-in for the monitoring collector: records each pushed item as one line of <watt.server.home>/logs/optimize.log. */
package com.webmethods.common.mapi;

import com.wm.app.b2b.server.HostFiles;
import com.wm.optimize.webservicedca.InvalidProcessEvent;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * A line is: time, broker URL, item kind (ProcessControlOperation, StepControlOperation, ExecutionError), then
 * the item's set fields as name=value, all separated by tabs; backslash, tab, CR and LF are written as \\ \t \r \n.
 * An incomplete item, or one pushed after stop, is rejected with InvalidProcessEvent and not written.
 */
public class LogFileProcessDataCollector implements IProcessDataCollector {
    private final String brokerURL;
    private volatile boolean stopped;

    public LogFileProcessDataCollector(String brokerURL) {
        this.brokerURL = brokerURL;
    }

    /** The collector's log file under watt.server.home. */
    public static File logFile() {
        return HostFiles.logFile("optimize.log");
    }

    /** Later pushes are rejected. */
    public void stop() {
        stopped = true;
    }

    @Override
    public void pushProcessControlOperation(ProcessControlOperation operation) throws InvalidProcessEvent {
        record(operation);
    }

    @Override
    public void pushStepControlOperation(StepControlOperation operation) throws InvalidProcessEvent {
        record(operation);
    }

    @Override
    public void pushExecutionError(ExecutionError error) throws InvalidProcessEvent {
        record(error);
    }

    private void record(MapiRecord item) throws InvalidProcessEvent {
        if (stopped) throw new InvalidProcessEvent("the collector for " + brokerURL + " is stopped");
        if (item == null) throw new InvalidProcessEvent("nothing to push");
        String problem = item.problem();
        if (problem != null) throw new InvalidProcessEvent(item.getClass().getSimpleName() + " rejected: " + problem);
        StringBuilder line = new StringBuilder(HostFiles.timestamp(new Date()));
        line.append('\t').append(HostFiles.escapeField(brokerURL)).append('\t').append(item.getClass().getSimpleName());
        for (Map.Entry<String, String> e : item.fields().entrySet())
            line.append('\t').append(e.getKey()).append('=').append(HostFiles.escapeField(e.getValue()));
        line.append(System.lineSeparator());
        File file = logFile();
        try {
            HostFiles.append(file, line);
        } catch (IOException e) {
            throw new InvalidProcessEvent("cannot record to " + file + ": " + e.getMessage(), e);
        }
    }
}
