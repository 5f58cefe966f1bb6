/* Stand-in for the host's audit runtime: the settings of an audit logger (queue, delivery, destinations), kept in memory. */
package com.wm.app.audit.impl;

public class AuditLoggerDefaultConfig {
    private final String name;
    private String queueName;
    private boolean destinationDatabase;
    private boolean asynchronous;
    private boolean guaranteed;
    private int retries;
    private int backoff;
    private boolean enabled;
    private String dbDestinationName;
    private String dbDestinationUri;
    private Object fsDestinationName;
    private Object fsDestinationUri;

    public AuditLoggerDefaultConfig(String loggerName) {
        this.name = loggerName;
    }

    public void setQueueName(String queueName) { this.queueName = queueName; }
    public void setDestinationDatabase(boolean destinationDatabase) { this.destinationDatabase = destinationDatabase; }
    public void setAsynchronous(boolean asynchronous) { this.asynchronous = asynchronous; }
    public void setGuaranteed(boolean guaranteed) { this.guaranteed = guaranteed; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setBackoff(int backoff) { this.backoff = backoff; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setDBDestinationName(String name) { this.dbDestinationName = name; }
    public void setDBDestinationUri(String uri) { this.dbDestinationUri = uri; }
    public void setFSDestinationName(Object name) { this.fsDestinationName = name; }
    public void setFSDestinationUri(Object uri) { this.fsDestinationUri = uri; }

    String getName() { return name; }
    boolean isEnabled() { return enabled; }

    /** The reason this configuration cannot be used, or null when it can. */
    String problem() {
        if (name == null || name.isBlank()) return "the logger has no name";
        if (retries < 0 || backoff < 0) return "retries and backoff must not be negative";
        if (asynchronous && (queueName == null || queueName.isBlank())) return "an asynchronous logger needs a queue name";
        if (destinationDatabase && (blank(dbDestinationName) || blank(dbDestinationUri)))
            return "a database destination needs a name and a URI";
        if (!destinationDatabase && (fsDestinationName == null || fsDestinationUri == null))
            return "a file destination needs a name and a URI";
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    @Override
    public String toString() {
        return "'" + name + "' (enabled=" + enabled + ", queue=" + queueName + ", asynchronous=" + asynchronous
            + ", guaranteed=" + guaranteed + ", retries=" + retries + ", backoff=" + backoff
            + (destinationDatabase ? ", database=" + dbDestinationName + " " + dbDestinationUri
                                   : ", file=" + fsDestinationName + " " + fsDestinationUri) + ")";
    }
}
