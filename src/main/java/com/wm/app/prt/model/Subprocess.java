/*
 * Inline subprocess activity. It holds input and output mapping service names and a list of
 * transition definitions for the activities it starts. getIData adds these to the superclass
 * record, turning the list into an array. setIData reads them back and appends the array's items
 * to the current list. The model id is always the fixed marker "_INLINE_".
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class Subprocess extends Activity implements ISplitStep {
	
	private String inputMappingService = null;
	private String outputMappingService = null;
	/**
	 * Starts empty, so getIData can size an array from it before any start activities are set.
	 */
	private List<PRTTransitionOutputDef> startActivities = new ArrayList<PRTTransitionOutputDef>();
	
	public String getStepType() {
		return "Subprocess";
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

	public List<PRTTransitionOutputDef> getStartActivities() {
		return startActivities;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to that list show up here.
	 */
	public void setStartActivities(List<PRTTransitionOutputDef> outs) {
		startActivities = outs;
	}
	
	public String getSubprocessModelId() {
		return "_INLINE_";
	}
	
	public IData getIData() {
    	IData data = super.getIData();
    	IDataCursor dataCur = data.getCursor();
    	IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
    	IDataUtil.put(dataCur, "outputMappingService", outputMappingService);
    	// The array is sized to the list so toArray fills it in place; two start activities give a
    	// two-slot array.
    	PRTTransitionOutputDef[] startActivitiesArray = new PRTTransitionOutputDef[startActivities.size()];
    	IDataUtil.put(dataCur, "startActivities", startActivities.toArray(startActivitiesArray));
    	dataCur.destroy();
    	return data;
    }

    /**
     * Start activities are appended to the existing list, not swapped in. A list of 2 read against
     * data holding 3 ends with 5. A null array is skipped, and an item that is not a
     * PRTTransitionOutputDef throws ClassCastException.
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
        if (dataCur.first("startActivities")) {
            Object[] startActivitiesArray = (Object[])dataCur.getValue();
            if (startActivitiesArray != null) {
            	for (int i=0;i<startActivitiesArray.length;i++) {
	                startActivities.add((PRTTransitionOutputDef)startActivitiesArray[i]);
	            }
            }
        }  
        dataCur.destroy();        
    }

}
