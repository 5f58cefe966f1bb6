/* Stand-in for the monitoring collector's management API: opens a process data collector for a broker URL, which is only recorded (nothing is connected). */
package com.webmethods.optimize.management;

import com.webmethods.common.mapi.IProcessDataCollector;
import com.webmethods.common.mapi.LogFileProcessDataCollector;
import com.wm.util.JournalLogger;

import java.net.URI;
import java.net.URISyntaxException;

public class Mapi {
    private final String brokerURL;
    private LogFileProcessDataCollector processDC;

    /** Checks that brokerURL is a URL with a scheme and a host (e.g. nsp://localhost:9000); throws IllegalArgumentException if not. */
    public Mapi(String brokerURL) {
        try {
            URI uri = new URI(brokerURL);
            if (uri.getScheme() == null || uri.getHost() == null) throw new URISyntaxException(brokerURL, "needs a scheme and a host");
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("not a broker URL: " + brokerURL, e);
        }
        this.brokerURL = brokerURL;
    }

    /** The process data collector, made on the first call; after stop a new one is made. */
    public synchronized IProcessDataCollector getProcessDC() {
        if (processDC == null) {
            processDC = new LogFileProcessDataCollector(brokerURL);
            JournalLogger.log("INFO", "Monitoring collector for " + brokerURL + " records to " + LogFileProcessDataCollector.logFile());
        }
        return processDC;
    }

    /** Stops the collector, which then rejects pushes; the flag has no effect, as records are written at once. */
    public synchronized void stop(boolean flag) {
        if (processDC != null) {
            processDC.stop();
            processDC = null;
            JournalLogger.log("INFO", "Monitoring collector for " + brokerURL + " stopped");
        }
    }
}
