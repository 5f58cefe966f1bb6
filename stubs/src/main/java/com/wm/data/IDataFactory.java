/* Stand-in for the host's data API: creates IData objects. */
package com.wm.data;

public class IDataFactory {
    public static IData create() {
        return new ISMemDataImpl();
    }

    public static IData create(Object[][] pairs) {
        IData d = new ISMemDataImpl();
        IDataCursor c = d.getCursor();
        for (Object[] pair : pairs) c.insertAfter((String) pair[0], pair[1]);
        c.destroy();
        return d;
    }
}
