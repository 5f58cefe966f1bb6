/*
 * A step that reports isISStep as false, carries the name of an input mapping service, returns it
 * from getServiceName, and adds it under the key inputMappingService to the superclass IData.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PRTPreTDEStep extends PRTStepDef
{
	private String inputMappingService;

	// accessors

	public String getInputMappingService()
	{
		return inputMappingService;
	}

	public void setInputMappingService(String inputMappingService)
	{
		this.inputMappingService = inputMappingService;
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
		
		IDataUtil.put(idc, "inputMappingService", inputMappingService);

		idc.destroy();
		return document;
	}

   public void setIData(IData document)
  {
		super.setIData(document);

		IDataCursor idc = document.getCursor();

		// When the key is absent, the previously set service name is kept rather than cleared.
		if(idc.first("inputMappingService"))
			inputMappingService = (String) idc.getValue();  

		idc.destroy();
  }
	
	public String getServiceName()
	{
		return inputMappingService;
	}
}
