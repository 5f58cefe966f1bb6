/* Stand-in for the host's data API: helpers over IData cursors. */
package com.wm.data;

import java.util.ArrayList;
import java.util.Objects;

public class IDataUtil {
    public static Object get(IDataCursor c, String key) {
        return c.first(key) ? c.getValue() : null;
    }

    public static void put(IDataCursor c, String key, Object value) {
        if (c.first(key)) {
            c.setValue(value);
        } else {
            c.last();
            c.insertAfter(key, value);
        }
    }

    public static void remove(IDataCursor c, String key) {
        if (c.first(key)) c.delete();
    }

    public static String getString(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof String ? (String) v : null;
    }

    public static IData getIData(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof IData ? (IData) v : null;
    }

    public static IData[] getIDataArray(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof IData[] ? (IData[]) v : null;
    }

    public static boolean getBoolean(IDataCursor c, String key) {
        Object v = get(c, key);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public static int getInt(IDataCursor c, String key, int dflt) {
        Object v = get(c, key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? dflt : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Puts every pair of src into dst, replacing the value of a key dst already has. */
    public static void merge(IData src, IData dst) {
        if (src == null || dst == null) return;
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        while (s.next()) put(d, s.getKey(), s.getValue());
        s.destroy();
        d.destroy();
    }

    public static IData clone(IData src) {
        IData copy = IDataFactory.create();
        if (src == null) return copy;
        IDataCursor s = src.getCursor();
        IDataCursor d = copy.getCursor();
        while (s.next()) d.insertAfter(s.getKey(), s.getValue());
        s.destroy();
        d.destroy();
        return copy;
    }

    /**
     * Copies by walking nested IData and arrays and never throws; the host's deepClone copies by
     * serialization and throws IOException.
     */
    public static IData deepClone(IData src) {
        IData copy = IDataFactory.create();
        if (src == null) return copy;
        IDataCursor s = src.getCursor();
        IDataCursor d = copy.getCursor();
        while (s.next()) d.insertAfter(s.getKey(), deepValue(s.getValue()));
        s.destroy();
        d.destroy();
        return copy;
    }

    private static Object deepValue(Object v) {
        if (v instanceof IData) return deepClone((IData) v);
        if (v instanceof Object[]) {
            Object[] a = ((Object[]) v).clone();
            for (int i = 0; i < a.length; i++) a[i] = deepValue(a[i]);
            return a;
        }
        return v;
    }

    public static boolean equals(IData a, IData b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return pairs(a).equals(pairs(b));
    }

    private static ArrayList<Object> pairs(IData d) {
        ArrayList<Object> list = new ArrayList<>();
        IDataCursor c = d.getCursor();
        while (c.next()) {
            list.add(c.getKey());
            list.add(valueKey(c.getValue()));
        }
        c.destroy();
        return list;
    }

    private static Object valueKey(Object v) {
        if (v instanceof IData) return pairs((IData) v);
        if (v instanceof Object[]) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (Object[]) v) list.add(valueKey(o));
            return list;
        }
        return v == null ? Objects.toString(null) : v;
    }
}
