/* Stand-in for the host's server log: appends timestamped lines to <watt.server.home>/logs/server.log. */
package com.wm.util;

import com.wm.app.b2b.server.HostFiles;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public final class JournalLogger {
    private static final String[] SEVERITIES = {"FATAL", "CRITICAL", "ERROR", "WARNING", "INFO"};

    private JournalLogger() {
    }

    /** Logs a host message: facility and message number, severity (0 fatal .. 4 info, higher is debug) and the message arguments. */
    public static void log(int facility, int msgId, int severity, String[] args) {
        StringBuilder sb = new StringBuilder("[").append(facility).append('.').append(msgId).append(']');
        if (args != null) for (int i = 0; i < args.length; i++) sb.append(i == 0 ? " " : " | ").append(args[i]);
        log(severity >= 0 && severity < SEVERITIES.length ? SEVERITIES[severity] : "DEBUG", sb.toString());
    }

    /** Writes one line, e.g. log("ERROR", "text"), to the server log. */
    public static void log(String severity, String text) {
        String line = HostFiles.timestamp(new Date())
            + " [" + (severity == null ? "INFO" : severity.toUpperCase(Locale.ROOT)) + "] " + text + System.lineSeparator();
        try {
            HostFiles.append(HostFiles.logFile("server.log"), line);
        } catch (IOException e) {
            System.err.print(line);
        }
    }
}
