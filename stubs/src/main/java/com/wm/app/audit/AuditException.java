/* Stand-in for the host's audit runtime: the checked exception of getting a runtime, registering a logger or publishing a record. */
package com.wm.app.audit;

public class AuditException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuditException(String message) {
        super(message);
    }

    public AuditException(String message, Throwable cause) {
        super(message, cause);
    }
}
