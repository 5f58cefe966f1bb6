/* Stand-in helper for the partner-document system's settings: reads <watt.server.home>/config/tn.cnf (receive services, document types, profiles). */
package com.wm.app.tn.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class TNSettings {
    private static Properties cached;
    private static long stamp = Long.MIN_VALUE, size = -1;

    private TNSettings() {
    }

    public static File file() {
        return new File(new File(System.getProperty("watt.server.home", "."), "config"), "tn.cnf");
    }

    /** The settings (empty when the file is absent), reread whenever the file changes. */
    public static synchronized Properties load() throws IOException {
        File f = file();
        long m = f.isFile() ? f.lastModified() : -1, n = f.isFile() ? f.length() : -1;
        if (cached == null || m != stamp || n != size) {
            Properties p = new Properties();
            if (m != -1) try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            cached = p;
            stamp = m;
            size = n;
        }
        return cached;
    }

    /** The setting's comma- or blank-separated items, empty when unset. */
    public static List<String> list(Properties p, String key) {
        List<String> out = new ArrayList<>();
        String v = p.getProperty(key);
        if (v != null) for (String s : v.split("[,\\s]+")) if (!s.isEmpty()) out.add(s);
        return out;
    }
}
