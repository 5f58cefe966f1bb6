/* Stand-in for the host's data API: an ordered list of key/value pairs that allows duplicate keys. */
package com.wm.data;

public interface IData {
    /**
     * Only getCursor is declared here; the host's IData also offers sorted, hash and tree cursors.
     */
    IDataCursor getCursor();
}
