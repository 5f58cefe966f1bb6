/*
 * A scalar field in a logged document. It adds an int type code to the name, alias and collection
 * flag of LoggedElement and carries it through IData under the key "type".
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Model representation of a scalar field in a logged document.
 */
public final class LoggedField extends LoggedElement {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_TSTAMP = 2;

    /** 0 = string, 1 = number, 2 = timestamp */
    private int type;

    /**
     * Leaves type at 0, which is TYPE_STRING.
     */
    public LoggedField() {
    }

    public LoggedField(String name, String alias, boolean collection, int type) {
        super(name, alias, collection);
        this.type = type;
    }

    /**
     * @return int type
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Override IDataCodable interface.
     */
    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        // The type is autoboxed to an Integer, unlike the parent's collection flag, which is
        // stored as a string; setIData casts the value back to Integer.
        IDataUtil.put(dataCur, "type", type);
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("type")) {
            // A String value under "type" throws ClassCastException here, and a null value throws
            // NullPointerException on unboxing.
            type = (Integer) dataCur.getValue();
        }

        dataCur.destroy();
    }
}
