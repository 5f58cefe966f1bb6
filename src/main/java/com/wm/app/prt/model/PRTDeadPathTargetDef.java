package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Describes a dead path target: the target server and step, and the source step.
 */
public class PRTDeadPathTargetDef implements IDataCodable {
    /** target server id */
    private String targetServerId;

    /** target step id */
    private String targetStepId;
    
    /** source step id */
    private String sourceStepId;
    
    /**
     * No-argument constructor for building an empty instance that setIData fills in afterwards.
     */
    public PRTDeadPathTargetDef() {
    }

    public PRTDeadPathTargetDef(String targetServerId, String targetStepId, String sourceStepId) {
        this.targetServerId = targetServerId;
        this.targetStepId = targetStepId;
        this.sourceStepId = sourceStepId;
    }
    
    /**
     * Get targetServerId.
     * 
     * @return targetServerId.
     */
    public String getTargetServerId() {
        return targetServerId;
    }
    
    /**
     * Set targetServerId.
     * 
     * @param targetServerId The targetServerId to set.
     */
    public void setTargetServerId(String targetServerId) {
        this.targetServerId = targetServerId;
    }
    
    /**
     * Get targetStepId.
     * 
     * @return targetStepId.
     */
    public String getTargetStepId() {
        return targetStepId;
    }
    
    /**
     * Set targetStepId.
     * 
     * @param targetStepId The targetStepId to set.
     */
    public void setTargetStepId(String targetStepId) {
        this.targetStepId = targetStepId;
    }

    /**
     * Get sourceStepId.
     * 
     * @return sourceStepId.
     */
    public String getSourceStepId() {
        return sourceStepId;
    }

    /**
     * Set sourceStepId.
     * 
     * @param sourceStepId The sourceStepId to set.
     */
    public void setSourceStepId(String sourceStepId) {
        this.sourceStepId = sourceStepId;
    }
    
    /**
     * Builds a fresh IData on every call, so the text shows the three ids under their key names.
     */
    public String toString() {
        return getIData().toString();
    }


    public IData getIData() {
        // Each call returns a new IData holding the current values; later changes to the fields do
        // not alter one already returned.
        return IDataFactory.create(new Object[][] {
            { "targetServerId", targetServerId },
            { "targetStepId", targetStepId },
            { "sourceStepId", sourceStepId },
        });
    }


    /**
     * Only keys that are present are applied, so a partial IData updates just those ids and keeps
     * the rest.
     */
    public void setIData(IData document) {
        IDataCursor dataCur = document.getCursor();
        if (dataCur.first("targetServerId")) {
            // A non-String value under this key throws ClassCastException.
            setTargetServerId((String)dataCur.getValue());
        }
        if (dataCur.first("targetStepId")) {
            setTargetStepId((String)dataCur.getValue());
        }
        if (dataCur.first("sourceStepId")) {
            setSourceStepId((String)dataCur.getValue());
        }        
        dataCur.destroy();        
    }
}
