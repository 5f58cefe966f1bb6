/*
 * Holds multi-instance loop settings: whether instances run one after another, a cardinality,
 * input and output data references, and a completion condition. Every setting except the flag is a
 * string. getIData starts from the empty IData of LoopCharacteristic and adds five keys. setIData
 * reads them back, with each key optional and absent ones left at their current values. The
 * sequential flag is stored as the string "true" or "false", the same form LoggedElement uses for
 * its collection flag.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class MultiInstanceLoopCharacteristic extends LoopCharacteristic {
    /**
     * By default instances are not sequential and all string settings are null.
     */
    private boolean sequential = false;
    private String loopCardinality = null;
    private String loopDataInput = null;
    private String loopDataOutput = null;
    private String completionCondition = null;

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public String getLoopCardinality() {
        return loopCardinality;
    }

    public void setLoopCardinality(String loopCardinality) {
        this.loopCardinality = loopCardinality;
    }

    public String getLoopDataInput() {
        return loopDataInput;
    }

    public void setLoopDataInput(String loopDataInput) {
        this.loopDataInput = loopDataInput;
    }

    public String getLoopDataOutput() {
        return loopDataOutput;
    }

    public void setLoopDataOutput(String loopDataOutput) {
        this.loopDataOutput = loopDataOutput;
    }

    public String getCompletionCondition() {
        return completionCondition;
    }

    public void setCompletionCondition(String completionCondition) {
        this.completionCondition = completionCondition;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        // Stored as a string so that setIData's String cast and parseBoolean succeed; a Boolean
        // stored here would fail that cast.
        IDataUtil.put(dataCur, "sequential", isSequential() ? "true" : "false");
        IDataUtil.put(dataCur, "loopCardinality", getLoopCardinality());
        IDataUtil.put(dataCur, "loopDataInput", getLoopDataInput());
        IDataUtil.put(dataCur, "loopDataOutput", getLoopDataOutput());
        IDataUtil.put(dataCur, "completionCondition", getCompletionCondition());

        dataCur.destroy();
        return data;
    }

    public void setIData(IData data) {
        // The parent reads no keys; the call keeps the superclass step in the chain.
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("sequential")) {
            // parseBoolean returns true only for "true" in any letter case; a value such as "yes"
            // gives false, meaning not sequential.
            setSequential(Boolean.parseBoolean((String) dataCur.getValue()));
        }
        if (dataCur.first("loopCardinality")) {
            setLoopCardinality((String) dataCur.getValue());
        }
        if (dataCur.first("loopDataInput")) {
            setLoopDataInput((String) dataCur.getValue());
        }
        if (dataCur.first("loopDataOutput")) {
            setLoopDataOutput((String) dataCur.getValue());
        }
        if (dataCur.first("completionCondition")) {
            setCompletionCondition((String) dataCur.getValue());
        }

        dataCur.destroy();
    }
}
