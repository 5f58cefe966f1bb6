/* Stand-in for the host's codable interface: an object that converts itself to and from an IData. */
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
    IData getIData();

    void setIData(IData data);
}
