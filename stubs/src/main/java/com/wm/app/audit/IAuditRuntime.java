/* Stand-in for the host's audit runtime: a thread's handle for publishing audit records under a stack of context ids. */
package com.wm.app.audit;

import com.wm.data.IData;

public interface IAuditRuntime {
    /** The context ids pushed so far, outermost first; empty (never null) before the first push. */
    String[] getContextStack();

    /** Replaces the context stack, e.g. to restore one saved earlier; null empties it. */
    void setContextStack(String[] stack);

    /** Pushes a new, unique context id. */
    void pushContext();

    /** Publishes one record; its key AuditRecordType names the record type. */
    void publishAudit(IData record) throws AuditException;
}
