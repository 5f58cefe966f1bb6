/* Stand-in for the host's data API: a portable object that holds its data as it was given. */
package com.wm.data;

public class BasicIDataPortable implements IDataPortable {
    private IData data;

    public BasicIDataPortable(IData data) {
        this.data = data;
    }

    public Object getAsData() {
        return data;
    }

    public void setFromData(IData data) {
        this.data = data;
    }
}
