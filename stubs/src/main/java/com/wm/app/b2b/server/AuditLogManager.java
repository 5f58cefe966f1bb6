/* Stand-in for the host: hands out audit runtimes that write to <watt.server.home>/logs/audit.log. */
package com.wm.app.b2b.server;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.audit.impl.LogFileAuditRuntime;

public final class AuditLogManager {
    private AuditLogManager() {
    }

    /** A new runtime with an empty context stack; fails when the audit log folder cannot be made. */
    public static IAuditRuntime getAuditRuntime() throws AuditException {
        LogFileAuditRuntime.logFile();
        return new LogFileAuditRuntime();
    }
}
