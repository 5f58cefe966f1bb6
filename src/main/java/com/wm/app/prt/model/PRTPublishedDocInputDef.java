/*
 * A step input naming a published document by name and type, with a filter and a subprocess-exit
 * flag, encoded to and from IData.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class PRTPublishedDocInputDef extends PRTStepInputDef
{

	public String docName;

	public String docType;

	public String filter;

	public boolean subprocessExit = false;

	public String getDocName()
	{
		return docName;
	}

	// IDataCodable

	public IData getIData()
	{
		IData document = IDataFactory.create();
		IDataCursor idc = document.getCursor();
    
		idc.insertAfter("docName", docName);
		idc.insertAfter("docType", docType);
		idc.insertAfter("filter", filter);
		// The flag is stored under the shorter key subprExit as the string "true" or "false".
		idc.insertAfter("subprExit", subprocessExit ? "true" : "false");

		idc.destroy();
		return document;
	}

	public void setIData(IData document)
	{
		IDataCursor idc = document.getCursor();
    
		// Each field is overwritten only when its key is present.
		if(idc.first("docName"))
			docName = (String) idc.getValue();  
		if(idc.first("docType"))
			docType = (String) idc.getValue();  
		if(idc.first("filter"))
			filter = (String) idc.getValue();

		if(idc.first("subprExit"))
			subprocessExit = Boolean.parseBoolean((String) idc.getValue()); 

		idc.destroy();
	}
  
}
