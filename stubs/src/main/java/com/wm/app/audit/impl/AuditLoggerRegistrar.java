/* Stand-in for the host's audit runtime: the registry of audit loggers by record type, kept in memory. */
package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.config.WmAuditConfigException;
import com.wm.app.audit.AuditException;
import com.wm.util.JournalLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AuditLoggerRegistrar {
    private static final Map<String, AuditLoggerDefaultConfig> LOGGERS = new ConcurrentHashMap<>();

    private AuditLoggerRegistrar() {
    }

    /** Registers (or replaces) the logger for records whose AuditRecordType is recordType. */
    public static void registerLogger(String recordType, AuditLoggerDefaultConfig config)
            throws AuditException, WmAuditConfigException {
        if (recordType == null || recordType.isBlank()) throw new AuditException("no audit record type given");
        if (config == null) throw new AuditException("no logger configuration given for " + recordType);
        String problem = config.problem();
        if (problem != null) throw new WmAuditConfigException("audit logger for " + recordType + ": " + problem);
        LOGGERS.put(recordType, config);
        JournalLogger.log("INFO", "Audit logger " + config + " registered for " + recordType);
    }

    /** The logger registered for a record type, or null. */
    static AuditLoggerDefaultConfig loggerFor(String recordType) {
        return recordType == null ? null : LOGGERS.get(recordType);
    }
}
