/*
 * Base for a step's loop settings; it writes an empty IData and reads nothing, leaving all keys to
 * subclasses.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public abstract class LoopCharacteristic implements IDataCodable {

    public IData getIData() {
        return IDataFactory.create();
    }

    public void setIData(IData data) {
    }
}
