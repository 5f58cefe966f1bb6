/* Stand-in for the host's data API: a cursor over an IData's key/value pairs, placed before the first pair when new. */
package com.wm.data;

/**
 * This stub lacks previous, home and getCursorClone, which the host's cursor has.
 */
public interface IDataCursor {
    boolean first();
    boolean first(String key);
    boolean next();
    boolean last();
    String getKey();
    Object getValue();
    void setValue(Object value);
    boolean delete();
    void insertAfter(String key, Object value);
    void insertBefore(String key, Object value);
    IData insertDataAfter(String key);
    void destroy();
}
