/*
 * Mutable holder for the data needed to debug one process step, filled through setters and read
 * back through matching getters; it does no checking of its own.
 */
package com.wm.app.prt.debugger;

/**
 * This class stores the context required to debug
 * a process step.
 */

public class DebugStepContext {
	

	/**
	 * Fields are package-private, so classes in this package can read or set them without the
	 * accessors.
	 */
	String pid;
	String modelId;
	String modelVersion;
	String targetSid;
	/**
	 * Defaults of step iteration "1" and loop iteration "0" match the defaults StepId.make uses
	 * for an id given without iterations.
	 */
	String stepIteration = "1";
	String loopIteration = "0";
	/**
	 * Both flags default to true until set otherwise.
	 */
	boolean useOptVolTracking = true;
	boolean inputExec = true;
	Object event;
	/**
	 * Stays null until setTimeoutType is called.
	 */
	String timeoutType=null;
	
	public String getProcessId() {
		return pid;
	}
	public void setProcessId(String pid) {
		this.pid = pid;
	}
	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public String getModelVersion() {
		return modelVersion;
	}
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}
	public String getTargetStepId() {
		return targetSid;
	}
	public void setTargetStepId(String targetSid) {
		this.targetSid = targetSid;
	}
	public boolean isUseOptVolTracking() {
		return useOptVolTracking;
	}
	public void setUseOptVolTracking(boolean useOptVolTracking) {
		this.useOptVolTracking = useOptVolTracking;
	}
	public boolean isInputExec() 
	{
		return this.inputExec;
	}
	public void setInputExec(boolean inputExec) 
	{
		this.inputExec = inputExec;
	}
	public Object getEvent() {
		return event;
	}
	public void setEvent(Object event) {
		this.event = event;
	}
	public String getStepIteration() {
		return stepIteration;
	}
	public void setStepIteration(String stepIteration) {
		this.stepIteration = stepIteration;
	}
	public String getLoopIteration() {
		return loopIteration;
	}
	public void setLoopIteration(String loopIteration) {
		this.loopIteration = loopIteration;
	}
	public String getTimeoutType() {
		return timeoutType;
	}
	public void setTimeoutType(String timeoutType) {
		this.timeoutType = timeoutType;
	}
	
	
}
