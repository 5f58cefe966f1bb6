/*
 * A step that reports isISStep as false, names an output mapping service, and keeps one transition
 * input whose source step id is derived from its own step id. Its IData form adds the service name
 * to the keys the superclass writes.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PRTPostTDEStep extends PRTStepDef
{
	private String outputMappingService;

	// constructor

	public PRTPostTDEStep()
	{
    // Index 0 is the slot that setStepId fills; the cast there assumes this element stays first.
    transitionInputs.add( new PRTTransitionInputDef() );
	}
	
	// overrides

	public void setStepId(String stepId)
	{
		// The source id is the step id minus the length of POSTTDE_STR, so "POSTTDE_S1" gives
		// "S1"; an id shorter than the prefix throws StringIndexOutOfBoundsException.
		super.setStepId(stepId);
		((PRTTransitionInputDef) transitionInputs.get(0)).setSourceStepId( stepId.substring(POSTTDE_STR.length()) );
	}

	// accessors

	public String getOutputMappingService()
	{
		return outputMappingService;
	}

	public void setOutputMappingService(String outputMappingService)
	{
		this.outputMappingService = outputMappingService;
	}
	
	public boolean isISStep()
	{
		return false;
	}
	
	// IDataCodable

	public IData getIData()
	{
		IData document = super.getIData();
		IDataCursor idc = document.getCursor();
		
		IDataUtil.put(idc, "outputMappingService", outputMappingService);

		idc.destroy();
		return document;
	}

	public void setIData(IData document)
	{
		super.setIData(document);

		IDataCursor idc = document.getCursor();

		if(idc.first("outputMappingService"))
			outputMappingService = (String) idc.getValue();  

		idc.destroy();
	}
	
	public String getServiceName()
	{
		return outputMappingService;
	}

}
