/* Stand-in for the host's data API: an object that converts itself to and from an IData. */
package com.wm.data;

public interface IDataPortable {
    Object getAsData();
    void setFromData(IData data);
}
