/* Stand-in for the host: an unchecked service failure that callers may retry (transient). */
package com.wm.app.b2b.server;

public class ISRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ISRuntimeException(Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ISRuntimeException(String message) {
        super(message);
    }

    /** A message with the detail that caused it. */
    public ISRuntimeException(String message, String detail) {
        super(detail == null ? message : message + ": " + detail);
    }
}
