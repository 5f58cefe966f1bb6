/* Stand-in helper for the host: the settings files (properties) and log files the stand-ins keep under <watt.server.home>, read and written one way. */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/** watt.server.home is read on each call (default the current folder), unlike Server.getHomeDir, which keeps the first. */
public final class HostFiles {
    private HostFiles() {
    }

    /** The settings file <watt.server.home>/config/name. */
    public static File configFile(String name) {
        return new File(new File(System.getProperty("watt.server.home", "."), "config"), name);
    }

    /** The file's properties; empty when there is no such file. IllegalArgumentException: a malformed Unicode escape in it. */
    public static Properties readProperties(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    /** The file's time and size, which change when it is written; null when there is no such file. */
    public static String stamp(File f) {
        return f.isFile() ? f.lastModified() + ":" + f.length() : null;
    }

    /** The log file <watt.server.home>/logs/name. */
    public static File logFile(String name) {
        return new File(new File(System.getProperty("watt.server.home", "."), "logs"), name);
    }

    /** The time as log lines give it, e.g. 2024-05-01 10:00:00.000. */
    public static String timestamp(Date time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(time);
    }

    /** The text as one field of a tab-separated log line: backslash, tab, CR and LF written as \\ \t \r \n; null as "". */
    public static String escapeField(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    /** Appends the text (UTF-8) to the log file, creating it and its folder when missing; one append at a time. */
    public static synchronized void append(File log, CharSequence text) throws IOException {
        Files.createDirectories(log.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(log.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
