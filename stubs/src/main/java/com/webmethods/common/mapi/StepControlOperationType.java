/* Stand-in for the monitoring collector's data API: what happened in a process step (start, stop, business data logged). */
package com.webmethods.common.mapi;

public enum StepControlOperationType {
    START, STOP, LOG_BUSINESS_DATA
}
