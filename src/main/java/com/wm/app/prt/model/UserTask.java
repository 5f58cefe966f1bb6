/*
 * User task activity that holds input and output mapping service names. It can be built with both
 * names or with neither. getIData adds the two names to the superclass record, and setIData reads
 * back whichever of them are present. It reports itself as not an IS step.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class UserTask extends Task implements ISplitStep {    

    private String inputMappingService = null;
    private String outputMappingService = null;    
    
    /**
     * Leaves both mapping services null until they are set or read from IData.
     */
    public UserTask() {    	
    }
    
    public UserTask(String inMapping, String outMapping) {
    	inputMappingService = inMapping;
    	outputMappingService = outMapping;
    }
    
	public String getStepType() {
		return "User Task";
	}

	public String getInputMappingService() {
		return inputMappingService;
	}
	public void setInputMappingService(String svc) {
		inputMappingService = svc;
	}
	
	public String getOutputMappingService() {
		return outputMappingService;
	}
	public void setOutputMappingService(String svc) {
		outputMappingService = svc;
	}
	
	public boolean isISStep() {
		return false;
	}
	
	public IData getIData() {
    	IData data = super.getIData();
    	IDataCursor dataCur = data.getCursor();
    	// Null mapping names are put as they are.
    	IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
    	IDataUtil.put(dataCur, "outputMappingService", outputMappingService);
    	dataCur.destroy();
    	return data;
    }
    
    /**
     * A key missing from the data leaves that mapping service unchanged, and a value that is not a
     * String throws ClassCastException.
     */
    public void setIData(IData data) {
    	super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        if (dataCur.first("inputMappingService")) {
	    	inputMappingService = (String)dataCur.getValue();
	    }		
        if (dataCur.first("outputMappingService")) {
	    	outputMappingService = (String)dataCur.getValue();
	    }
        dataCur.destroy();        
    }

}
