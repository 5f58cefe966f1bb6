/* Stand-in for the monitoring collector: the checked exception for process data the collector rejects or cannot record. */
package com.wm.optimize.webservicedca;

public class InvalidProcessEvent extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidProcessEvent(String message) {
        super(message);
    }

    public InvalidProcessEvent(String message, Throwable cause) {
        super(message, cause);
    }
}
