/* Stand-in for the host's audit runtime: publishes each audit record as one line of <watt.server.home>/logs/audit.log. */
package com.wm.app.audit.impl;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.HostFiles;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.text.UUID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A line is: time, logger=NAME, context=ID/ID..., then each key=value of the record in its order, all
 * separated by tabs. Backslash, tab, CR and LF in keys and values are written as \\ \t \r \n; a null value
 * is written as the key alone; an IData value as {k=v, ...}, an array as [a, b].
 */
public class LogFileAuditRuntime implements IAuditRuntime {
    /** The logger name written for record types that no logger was registered for. */
    public static final String DEFAULT_LOGGER = "default";

    private final List<String> contexts = new ArrayList<>();

    /** The audit log file; its folder is created if needed. */
    public static File logFile() throws AuditException {
        File file = HostFiles.logFile("audit.log"), dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new AuditException("cannot create the audit log folder " + dir);
        return file;
    }

    @Override
    public synchronized String[] getContextStack() {
        return contexts.toArray(new String[0]);
    }

    @Override
    public synchronized void setContextStack(String[] stack) {
        contexts.clear();
        if (stack != null) contexts.addAll(List.of(stack));
    }

    @Override
    public synchronized void pushContext() {
        contexts.add(UUID.generate2());
    }

    @Override
    public void publishAudit(IData record) throws AuditException {
        if (record == null) throw new AuditException("no audit record given");
        IDataCursor c = record.getCursor();
        Object type = c.first("AuditRecordType") ? c.getValue() : null;
        c.destroy();
        if (!(type instanceof String) || ((String) type).isBlank())
            throw new AuditException("the audit record has no AuditRecordType");
        AuditLoggerDefaultConfig logger = AuditLoggerRegistrar.loggerFor((String) type);
        if (logger != null && !logger.isEnabled()) return;
        StringBuilder line = new StringBuilder(HostFiles.timestamp(new Date()));
        line.append("\tlogger=").append(HostFiles.escapeField(logger == null ? DEFAULT_LOGGER : logger.getName()));
        line.append("\tcontext=").append(HostFiles.escapeField(String.join("/", getContextStack())));
        c = record.getCursor();
        while (c.next()) {
            line.append('\t').append(HostFiles.escapeField(c.getKey()));
            if (c.getValue() != null) line.append('=').append(HostFiles.escapeField(render(c.getValue())));
        }
        c.destroy();
        line.append(System.lineSeparator());
        File file = logFile();
        try {
            HostFiles.append(file, line);
        } catch (IOException e) {
            throw new AuditException("cannot write the audit log " + file + ": " + e.getMessage(), e);
        }
    }

    private static String render(Object v) {
        if (v instanceof IData) {
            StringBuilder sb = new StringBuilder("{");
            IDataCursor c = ((IData) v).getCursor();
            for (boolean first = true; c.next(); first = false)
                sb.append(first ? "" : ", ").append(c.getKey()).append('=').append(render(c.getValue()));
            c.destroy();
            return sb.append('}').toString();
        }
        if (v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            Object[] a = (Object[]) v;
            for (int i = 0; i < a.length; i++) sb.append(i == 0 ? "" : ", ").append(render(a[i]));
            return sb.append(']').toString();
        }
        return String.valueOf(v);
    }
}
