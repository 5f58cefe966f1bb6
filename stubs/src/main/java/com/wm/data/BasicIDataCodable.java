/* Stand-in for the host's data API: a codable object that holds the IData it was given. */
package com.wm.data;

import com.wm.util.coder.IDataCodable;

public class BasicIDataCodable implements IDataCodable {
    private IData data;

    public BasicIDataCodable() {
        this(IDataFactory.create());
    }

    public BasicIDataCodable(IData data) {
        this.data = data;
    }

    public IData getIData() {
        return data;
    }

    public void setIData(IData data) {
        this.data = data;
    }
}
