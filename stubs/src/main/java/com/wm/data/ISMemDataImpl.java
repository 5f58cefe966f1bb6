/* Stand-in for the host's in-memory IData: pairs kept in insertion order, duplicate keys allowed. */
package com.wm.data;

import java.util.ArrayList;

public class ISMemDataImpl implements IData {
    final ArrayList<String> keys = new ArrayList<>();
    final ArrayList<Object> values = new ArrayList<>();

    public static IData create() {
        return new ISMemDataImpl();
    }

    public IDataCursor getCursor() {
        return new Cursor();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            Object v = values.get(i);
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=')
              .append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int pos = -1;

        public boolean first() {
            pos = keys.isEmpty() ? -1 : 0;
            return pos == 0;
        }

        public boolean first(String key) {
            int i = keys.indexOf(key);
            if (i >= 0) pos = i;
            return i >= 0;
        }

        public boolean next() {
            if (pos + 1 >= keys.size()) return false;
            pos++;
            return true;
        }

        public boolean last() {
            pos = keys.size() - 1;
            return pos >= 0;
        }

        private boolean valid() {
            return pos >= 0 && pos < keys.size();
        }

        public String getKey() {
            return valid() ? keys.get(pos) : null;
        }

        public Object getValue() {
            return valid() ? values.get(pos) : null;
        }

        public void setValue(Object value) {
            if (valid()) values.set(pos, value);
        }

        public boolean delete() {
            if (!valid()) return false;
            keys.remove(pos);
            values.remove(pos);
            pos--;
            return true;
        }

        public void insertAfter(String key, Object value) {
            pos = Math.min(pos + 1, keys.size());
            keys.add(pos, key);
            values.add(pos, value);
        }

        public void insertBefore(String key, Object value) {
            pos = Math.max(Math.min(pos, keys.size()), 0);
            keys.add(pos, key);
            values.add(pos, value);
        }

        public IData insertDataAfter(String key) {
            IData d = new ISMemDataImpl();
            insertAfter(key, d);
            return d;
        }

        /**
         * Does nothing in this stub, so a cursor stays usable after destroy; the host's
         * IDataCursor.destroy releases the cursor, and it should not be used afterwards.
         */
        public void destroy() {
        }
    }
}
