/*
 * Base for events attached to another step. It keeps the attached step id and whether the event
 * cancels that step. getIData adds these two keys to the superclass map and strips step settings
 * that boundary events do not carry. setIData reads the two keys back only after the superclass
 * has read its own.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public abstract class BoundaryEvent extends CatchEvent {

    private String attachedToStepId;
    private boolean cancelActivity;
    /**
     * Nothing in this class assigns it after initialisation, so it stays true unless a subclass
     * overrides isActivityRunningRequired, as the timer and error events do to return false.
     */
    private boolean activityRunningRequired = true;
    
	public BoundaryEvent() {
		super();
		cancelActivity = true; //default
	}

	public String getAttachedToStepId() {
		return attachedToStepId;
	}
	
	public void setAttachedToStepId(String attachedToStepId) {
		this.attachedToStepId = attachedToStepId;
	}
	   
	/**
	 * Unlike the no-argument constructor, this takes the cancel flag from the caller;
	 * BoundaryErrorEvent passes true.
	 */
	public BoundaryEvent(boolean cancelActivity) {
    	this.cancelActivity = cancelActivity;
	}

	public boolean isCancelActivity() {
		return cancelActivity;
	}

	public void setCancelActivity(boolean cancelActivity) {
		this.cancelActivity = cancelActivity;
	}

	@Override
	public boolean isActivityRunningRequired() {
		return activityRunningRequired;
	}
	
	@Override
	public IData getIData () {
		IData data = super.getIData();
		
		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "attachedToStepId", getAttachedToStepId());
		IDataUtil.put(dataCur, "cancelActivity", isCancelActivity() ? "true" : "false");
		
		//drop BaseStep fields from the data of boundary events
		IDataUtil.remove(dataCur, "isStart");
		IDataUtil.remove(dataCur, "isTransactional");
		IDataUtil.remove(dataCur, "servicePackage");
		IDataUtil.remove(dataCur, "serviceName");
		IDataUtil.remove(dataCur, "timeoutMs");
		IDataUtil.remove(dataCur, "stepTimeoutMs");
		IDataUtil.remove(dataCur, "timeoutType");
		IDataUtil.remove(dataCur, "stepTimeoutType");
		IDataUtil.remove(dataCur, "retryMax");
		IDataUtil.remove(dataCur, "stepRetryCount");
		IDataUtil.remove(dataCur, "stepRetryInterval");
		IDataUtil.remove(dataCur, "isSubEnd");
		IDataUtil.remove(dataCur, "isXPathJoinExpression");
		IDataUtil.remove(dataCur, "beginsCompensatingTransaction");
		IDataUtil.remove(dataCur, "skip");
		IDataUtil.remove(dataCur, "parallelExecute");
		IDataUtil.remove(dataCur, "suppressUnsatisfiedJoin");
		
		dataCur.destroy();
		return data;
	}
	
	@Override
	public void setIData(IData data) {
		//read field values from superclasses
		super.setIData(data);
		
		IDataCursor dataCur = data.getCursor();
		
		// The stored id goes through getLogSid before it is kept. A missing key leaves the current
		// value, and cancelActivity likewise keeps its default when its key is absent.
		if (dataCur.first("attachedToStepId"))
			setAttachedToStepId(getLogSid((String) dataCur.getValue()));
		
		if (dataCur.first("cancelActivity"))
			setCancelActivity(Boolean.parseBoolean((String) dataCur.getValue()));
		
		dataCur.destroy();
	}

}
