/* Stand-in for the host's values object: named values in insertion order, codable as an IData. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

public class Values implements IDataCodable {
    private IData data = IDataFactory.create();

    /** Sets key to value, replacing a value the key already has. */
    public void put(String key, Object value) {
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }

    public Object get(String key) {
        IDataCursor c = data.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v;
    }

    public IData getIData() {
        return data;
    }

    public void setIData(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    public String toString() {
        return data.toString();
    }
}
