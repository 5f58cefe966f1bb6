/* Stand-in for the monitoring collector's data API: what happened to a process instance. */
package com.webmethods.common.mapi;

public enum ProcessControlOperationType {
    START, STOP, CANCEL, SUSPEND, RESUME
}
