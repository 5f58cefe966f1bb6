package com.wm.app.prt.audit;

import com.webmethods.sc.auditing.api.config.WmAuditConfigException;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.prt.log.MessageLogger;

/**
 * Admin class for the data auditing framework.  This class is responsible for registering and managing loggers.
 *
 */
public final class AuditAdmin {
    private AuditAdmin() {
    }

    public static void init() {
        //register custom stuff
        registerLoggers();
    }

    /**
     * Gets the maximum number of characters allowed to be written to the value_string field in the simple datatables.
     * @return The maximum length of the string field.
     */
    public static int getStringValueLen() {
        // Values longer than this are cut by AuditUtil.trimField before they are logged.
        return 512;
    }

    /**
     * Gets the maximum number of characters allowed to be written to the value_error_message field in the error summary tables.
     * @return The maximum length of the error_message field.
     */
    public static int getErrorMessageLen() {
        return 4000;
    }

    /**
     * Gets the maximum number of characters allowed to be written to the value_err_stack_trace field in the rule/condition error tables.
     * @return The maximum length of the err_stack_trace field.
     */
    public static int getStackTraceLen() {
        return 4000;
    }

    private static void registerLoggers() {
        try {
            // Registers the service activity record type with a database-backed asynchronous
            // queue.
            AuditLoggerRegistrar.registerLogger(
                    "com.wm.app.b2b.server.audit.type.ServiceActivityRecordType",
                    createConfigDefaults(
                    "Service Logger",
                    "ServiceAuditQueue",
                    "CoreAuditDBDest",
                    "java:webmethods/jdbc/ISCoreAudit"));
        } catch (AuditException e) {
            // A registration failure is logged and not rethrown, so init still completes without
            // this logger.
            MessageLogger.exceptionGeneral(35, e, false, (Object[]) null);
        }
         catch (WmAuditConfigException e) {
            MessageLogger.exceptionGeneral(35, e, false, (Object[]) null);
         }
    }

    /**
     *
     * @param loggerName
     * @param queueName
     * @param databaseName
     * @param databaseUri
     *
     * @return
     */
    private static AuditLoggerDefaultConfig createConfigDefaults(
            String loggerName,
            String queueName,
            String databaseName,
            String databaseUri) {
        AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(loggerName);

        //queue configuration
        cfg.setQueueName(queueName);
        // Records are queued asynchronously and not guaranteed, so they may be lost after the
        // three retries, which are spaced 5000 backoff units apart.
        cfg.setDestinationDatabase(true);
        cfg.setAsynchronous(true);
        cfg.setGuaranteed(false);
        cfg.setRetries(3);
        cfg.setBackoff(5000);
        cfg.setEnabled(true);

        //database destination configuration
        cfg.setDBDestinationName(databaseName);
        cfg.setDBDestinationUri(databaseUri);

        //filesystem configuration
        cfg.setFSDestinationName(null);
        cfg.setFSDestinationUri(null);

        return cfg;
    }
}
