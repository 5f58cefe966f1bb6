/*
 * Boundary event that starts with cancelActivity set to true and forces it back to true on every
 * setIData. It carries one extra flag, startingPipeline, saved in its IData form as a true or
 * false string.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class BoundaryErrorEvent extends BoundaryEvent {

	public boolean startingPipeline = false;
   
    public BoundaryErrorEvent() {
    	super(true); //error events always interrupt the original flow
    }
    
    @Override
    public String getStepType () {
    	return "Boundary Error Event";
    }
    
    public boolean isStartingPipeline() {
		return startingPipeline;
	}

	public void setStartingPipeline(boolean startingPipeline) {
		this.startingPipeline = startingPipeline;
	}

	/**
	 * Overrides the inherited true default, so an error boundary does not need its activity to be
	 * running.
	 */
	@Override
	public boolean isActivityRunningRequired() {
			return false;
	}
    
	@Override
	public IData getIData () {
 		
		IData idata = super.getIData();
		IDataCursor idc = idata.getCursor();

		//serialize fields specific to this class
		IDataUtil.put (idc, "startingPipeline", startingPipeline ? "true" : "false");
		
		idc.destroy();

		return idata;	
	}
	
	@Override
	public void setIData (IData idata) {

		//read field values from superclasses
		super.setIData(idata);
		
		// Must follow super.setIData, which has just set cancelActivity from the stored key. This
		// puts it back to true whatever the data held, matching the constructor.
		this.setCancelActivity(true);
		
		IDataCursor idc = idata.getCursor();
		
		//deserialize fields specific to this class
		if (idc.first("startingPipeline"))
			startingPipeline = Boolean.parseBoolean((String) idc.getValue());
				
		idc.destroy();
	}
}
