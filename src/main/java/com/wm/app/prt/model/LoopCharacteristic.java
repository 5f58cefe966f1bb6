package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public abstract class LoopCharacteristic implements IDataCodable {

    /**
     * Returns a fresh empty map that subclasses fill with their own keys.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        return data;
    }

    public void setIData(IData data) {
    }
}
