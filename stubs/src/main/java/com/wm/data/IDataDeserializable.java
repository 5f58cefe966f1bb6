/* Stand-in for the host's data API: an object rebuilt from the values of its serialized form. */
package com.wm.data;

public class IDataDeserializable {
    private Object[] values;

    public void deserialize(Object[] values) {
        this.values = values;
    }
}
