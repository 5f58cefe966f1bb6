/* Stand-in helper for the partner-document system's settings: reads <watt.server.home>/config/tn.cnf (receive services, document types, profiles). */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.HostFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public final class TNSettings {
    private static Properties cached;
    private static String stamp;

    private TNSettings() {
    }

    public static File file() {
        return HostFiles.configFile("tn.cnf");
    }

    /** The settings (empty when the file is absent), reread whenever the file changes. */
    public static synchronized Properties load() throws IOException {
        File f = file();
        String now = HostFiles.stamp(f);
        if (cached == null || !Objects.equals(now, stamp)) {
            cached = HostFiles.readProperties(f);
            stamp = now;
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
