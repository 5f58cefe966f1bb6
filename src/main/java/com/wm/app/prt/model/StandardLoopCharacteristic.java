/*
 * Holds the settings of a standard loop (whether the condition is tested before each pass, a
 * maximum count, the name of a field holding the maximum, and a condition expression) and carries
 * them to and from an IData record. getIData and setIData first let the superclass handle its own
 * keys, then add or read these four keys through one cursor. Every value travels as a string.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class StandardLoopCharacteristic extends LoopCharacteristic {

	private boolean testBefore = false;
	private int loopMaximum = 0;
	private String loopMaximumField = null;
	private String loopCondition = null;
	
	public boolean isTestBefore() {
		return testBefore;
	}
	public void setTestBefore(boolean testBefore) {
		this.testBefore = testBefore;
	}
	public int getLoopMaximum() {
		return loopMaximum;
	}
	public void setLoopMaximum(int loopMaximum) {
		this.loopMaximum = loopMaximum;
	}
	public String getLoopMaximumField() {
		return loopMaximumField;
	}
	public void setLoopMaximumField(String loopMaximumField) {
		this.loopMaximumField = loopMaximumField;
	}
	public String getLoopCondition() {
		return loopCondition;
	}
	public void setLoopCondition(String loopCondition) {
		this.loopCondition = loopCondition;
	}
	
	public IData getIData() {
    	IData data = super.getIData();
    	IDataCursor dataCur = data.getCursor();		
    	// Booleans and the integer are written as text, so true becomes "true" and a maximum of 5
    	// becomes "5"; null field names or conditions are put as they are.
    	IDataUtil.put(dataCur, "testBefore", isTestBefore()?"true":"false");
    	IDataUtil.put(dataCur, "loopMaximum", Integer.toString(getLoopMaximum()));
    	IDataUtil.put(dataCur, "loopMaximumField", getLoopMaximumField());
    	IDataUtil.put(dataCur, "loopCondition", getLoopCondition());
    	dataCur.destroy();
    	return data;
    }
    
    /**
     * Keys missing from the data leave the current values in place. Boolean.parseBoolean gives
     * false for anything but a case-insensitive "true". Integer.parseInt throws
     * NumberFormatException on text such as "five".
     */
    public void setIData(IData data) {
    	super.setIData(data);
    	IDataCursor dataCur = data.getCursor();
    	if (dataCur.first("testBefore")) {
    		setTestBefore(Boolean.parseBoolean((String)dataCur.getValue()));
    	}
    	if (dataCur.first("loopMaximum")) {
    		setLoopMaximum(Integer.parseInt((String)dataCur.getValue()));
    	}
    	if (dataCur.first("loopMaximumField")) {
    		setLoopMaximumField((String)dataCur.getValue());
    	}
    	if (dataCur.first("loopCondition")) {
    		setLoopCondition((String)dataCur.getValue());
    	}
    	// The cursor is released only after all four keys are read.
    	dataCur.destroy();
    }
	
}
