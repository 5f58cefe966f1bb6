/* Stand-in for the host's pipeline path processor: reads, writes and finds values at MapWmPathInfo paths in nested IData and arrays. */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.lang.reflect.Array;

public class IDataWmPathProcessor {
    private static final Object ABSENT = new Object();

    /** The value at the path (from getPathItems, a MapWmPathInfo or a path string), or null when it or any level is missing. */
    public static Object getNode(IData data, Object pathItems) {
        Object v = walk(data, items(pathItems));
        return v == ABSENT ? null : v;
    }

    /** Whether the path's last key exists (its value may be null) and every index on the way is in range. */
    public static boolean find(IData data, Object dataPathItem) {
        return walk(data, items(dataPathItem)) != ABSENT;
    }

    /** Sets the value at path, creating missing IData levels and growing arrays to reach an index; a malformed path does nothing. */
    public static void putNode(IData data, Object value, String path) {
        MapWmPathInfo.Item[] items = MapWmPathInfo.parse(path);
        if (data == null || items == null) return;
        IData doc = data;
        for (int i = 0; i < items.length; i++) {
            MapWmPathInfo.Item it = items[i];
            boolean last = i == items.length - 1;
            IDataCursor c = doc.getCursor();
            Object cur = c.first(it.key) ? c.getValue() : null;
            Object next;
            IData child = null;
            if (it.indexes.length == 0) {
                if (!last) child = cur instanceof IData ? (IData) cur : IDataFactory.create();
                next = last ? value : child;
            } else {
                Object[] holder = {cur};
                Object reached = putIndexed(holder, it.indexes, 0, value, last);
                next = holder[0];
                if (!last) child = (IData) reached;
            }
            IDataUtil.put(c, it.key, next);
            c.destroy();
            doc = child;
        }
    }

    /**
     * Stores into the array in holder[0] at indexes[k..] (creating or growing arrays; a value that does not fit the
     * array's element type widens it to Object[]); returns value, or the IData reached at the last index when !last.
     */
    private static Object putIndexed(Object[] holder, int[] indexes, int k, Object value, boolean last) {
        int ix = indexes[k];
        Object[] arr = holder[0] instanceof Object[] ? (Object[]) holder[0] : null;
        Object old = arr != null && ix < arr.length ? arr[ix] : null;
        Object elem, result;
        if (k < indexes.length - 1) {
            Object[] inner = {old};
            result = putIndexed(inner, indexes, k + 1, value, last);
            elem = inner[0];
        } else if (last) {
            result = elem = value;
        } else {
            result = elem = old instanceof IData ? old : IDataFactory.create();
        }
        Class<?> comp = arr != null ? arr.getClass().getComponentType()
            : elem instanceof IData ? IData.class : elem instanceof String ? String.class
            : elem instanceof Object[] ? elem.getClass() : Object.class;
        if (elem != null && !comp.isInstance(elem)) comp = Object.class;
        int len = Math.max(ix + 1, arr == null ? 0 : arr.length);
        Object[] out = arr != null && len == arr.length && comp == arr.getClass().getComponentType()
            ? arr : (Object[]) Array.newInstance(comp, len);
        if (arr != null && out != arr) System.arraycopy(arr, 0, out, 0, arr.length);
        out[ix] = elem;
        holder[0] = out;
        return result;
    }

    private static MapWmPathInfo.Item[] items(Object path) {
        if (path instanceof MapWmPathInfo.Item[]) return (MapWmPathInfo.Item[]) path;
        if (path instanceof MapWmPathInfo) return ((MapWmPathInfo) path).items();
        if (path instanceof String) return MapWmPathInfo.parse((String) path);
        return null;
    }

    /** The value at the path, or ABSENT when a key is missing, an index is out of range or a level is not a document/array. */
    private static Object walk(IData data, MapWmPathInfo.Item[] items) {
        if (data == null || items == null) return ABSENT;
        Object v = data;
        for (MapWmPathInfo.Item it : items) {
            if (!(v instanceof IData)) return ABSENT;
            IDataCursor c = ((IData) v).getCursor();
            boolean found = c.first(it.key);
            v = found ? c.getValue() : null;
            c.destroy();
            if (!found) return ABSENT;
            for (int ix : it.indexes) {
                if (!(v instanceof Object[]) || ix >= ((Object[]) v).length) return ABSENT;
                v = ((Object[]) v)[ix];
            }
        }
        return v;
    }
}
