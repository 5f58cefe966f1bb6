/* Stand-in for the host's table: a named table with column names, column sizes and rows (an array of row arrays), kept as Values. */
package com.wm.util;

public class Table extends Values {
    public Table() {
        this(null, new String[0], new String[0]);
    }

    public Table(String name, String[] cols, String[] sizes) {
        put("name", name);
        put("cols", cols);
        put("sizes", sizes);
        put("rows", new Object[0][]);
    }

    /** The value of "name", "cols", "sizes" or "rows". */
    public Object getValue(String key) {
        return get(key);
    }

    public void setValue(String key, Object value) {
        put(key, value);
    }

    public int getRowCount() {
        Object rows = get("rows");
        return rows instanceof Object[] ? ((Object[]) rows).length : 0;
    }
}
