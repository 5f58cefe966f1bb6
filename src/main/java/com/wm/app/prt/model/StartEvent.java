/*
 * Abstract base for start events. It adds an interrupting flag and an event-driven flag, and
 * always reports itself as a start. When it serialises, it takes the superclass's IData and then
 * strips a long list of inherited step keys. Reading goes the other way: the superclass reads its
 * keys, then the two flags are read if present. Subclasses differ only in the step type label they
 * return.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public abstract class StartEvent extends CatchEvent {

	private boolean interrupting = false;
	private boolean usesEDA = false;
	
	public boolean isInterrupting() {
		return interrupting;
	}
	public void setInterrupting(boolean interrupting) {
		this.interrupting = interrupting;
	}
	
	public boolean usesEDA() {
		return usesEDA;
	}
	public void setUsesEDA(boolean eda) {
		this.usesEDA = eda;
	}
	
	/**
	 * This is fixed at true for every start event, whatever the superclass would report.
	 */
	public boolean getIsStart() {
		return true;
	}
	
    /**
     * The removals only work because they run after super.getIData() has filled the record. Both
     * flags are stored as the strings "true" or "false".
     */
    public IData getIData() {
    	IData data = super.getIData();
    	IDataCursor dataCur = data.getCursor();
    	IDataUtil.put(dataCur, "interrupting", isInterrupting()?"true":"false");
    	IDataUtil.put(dataCur, "usesEDA", usesEDA()?"true":"false");
       	
    	// drop inherited step fields that a start event does not carry
    	IDataUtil.remove(dataCur, "isStart");
    	IDataUtil.remove(dataCur, "isTransactional");
    	IDataUtil.remove(dataCur, "joinExpression");
    	IDataUtil.remove(dataCur, "timeoutMs");
    	IDataUtil.remove(dataCur, "stepTimeoutMs");
    	IDataUtil.remove(dataCur, "stepTimeoutExpr");
    	IDataUtil.remove(dataCur, "joinTimeoutExpr");
    	IDataUtil.remove(dataCur, "stepTimeoutPipelineVariable");
    	IDataUtil.remove(dataCur, "joinTimeoutPipelineVariable");
    	IDataUtil.remove(dataCur, "stepTimeoutBusiness");
    	IDataUtil.remove(dataCur, "joinTimeoutBusiness");
    	IDataUtil.remove(dataCur, "joinTimeoutBusinessDaysPipelineVariable");
    	IDataUtil.remove(dataCur, "joinTimeoutBusinessHoursPipelineVariable");
    	IDataUtil.remove(dataCur, "joinTimeoutBusinessMinutesPipelineVariable");
    	IDataUtil.remove(dataCur, "timeoutType");
    	IDataUtil.remove(dataCur, "stepTimeoutType");
    	IDataUtil.remove(dataCur, "retryMax");
    	IDataUtil.remove(dataCur, "timeout");
    	IDataUtil.remove(dataCur, "retry");
    	IDataUtil.remove(dataCur, "error");
    	IDataUtil.remove(dataCur, "containerError");
    	IDataUtil.remove(dataCur, "unsatisfiedJoin");
    	IDataUtil.remove(dataCur, "isSubEnd");
    	IDataUtil.remove(dataCur, "isXPathJoinExpression");
    	IDataUtil.remove(dataCur, "globalDataCopy");
    	IDataUtil.remove(dataCur, "containerId");
    	IDataUtil.remove(dataCur, "beginsCompensatingTransaction");
    	IDataUtil.remove(dataCur, "businessCalendarAlias");
    	IDataUtil.remove(dataCur, "businessCalendarAliasPipelineVariable");
    	IDataUtil.remove(dataCur, "suppressUnsatisfiedJoin");
    	    	
    	dataCur.destroy();
    	return data;
    }
    
    /**
     * setIData does not restore any of the keys that getIData strips. A flag whose key is absent
     * keeps its current value, and any string other than "true" (any case) reads as false.
     */
    public void setIData(IData data) {
    	super.setIData(data);
    	IDataCursor dataCur = data.getCursor();
    	if (dataCur.first("interrupting")) {
    		setInterrupting(Boolean.parseBoolean((String)dataCur.getValue()));
    	}
    	if (dataCur.first("usesEDA")) {
    		setUsesEDA(Boolean.parseBoolean((String)dataCur.getValue()));
    	}

    	dataCur.destroy();
    }
	
}
