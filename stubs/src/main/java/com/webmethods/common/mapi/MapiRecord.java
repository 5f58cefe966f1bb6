/* Stand-in for the monitoring collector's data API: the common part of the items pushed to a collector (their named fields). */
package com.webmethods.common.mapi;

import com.wm.app.b2b.server.HostFiles;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class MapiRecord {
    /** The item's set fields in order, as text; unset (null) fields are left out. */
    abstract Map<String, String> fields();

    /** Why the collector must reject the item, or null when it is complete. */
    abstract String problem();

    static void put(Map<String, String> m, String key, Object value) {
        if (value != null) m.put(key, value instanceof Date ? HostFiles.timestamp((Date) value) : value.toString());
    }

    static Map<String, String> map() {
        return new LinkedHashMap<>();
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** The common checks of an item about one process instance. */
    static String instanceProblem(Object operation, ProcessInstanceId id, Date timestamp) {
        if (operation == null) return "no operation or type set";
        if (id == null || id.isEmpty()) return "no process instance id set";
        if (timestamp == null) return "no timestamp set";
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Map.Entry<String, String> e : fields().entrySet()) {
            sb.append(first ? "" : ", ").append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        return sb.append('}').toString();
    }
}
