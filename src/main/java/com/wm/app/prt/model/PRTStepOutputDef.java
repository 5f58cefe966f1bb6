/*
 * Base for step outputs, holding a condition, destination, connection alias, transport and an
 * XPath-condition flag, encoded as IData; subclasses call these methods first and then add their
 * own keys.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public abstract class PRTStepOutputDef implements IDataCodable
{
	public String transport;

	public String condition;

	public String destination;
	
	public String connectionAlias;

	public boolean isXpathCondition;

	// IDataCodable

	public IData getIData()
	{
		// isXpathCondition travels under the key isXpathCond as "true" or "false".
		return IDataFactory.create(new Object[][] { 
          { "condition", condition }, 
          { "destination", destination },
          { "connectionAlias", connectionAlias },
          { "transport", transport }, 
          { "isXpathCond", isXpathCondition?"true":"false" }
    });
	}
  
	public void setIData(IData document)
	{
		IDataCursor idc = document.getCursor();
    
		// Only keys present in the document overwrite fields, so decoding into a used object keeps
		// the earlier values for missing keys.
		if(idc.first("condition"))
			condition = (String) idc.getValue();  
		if(idc.first("destination"))
			destination = (String) idc.getValue();  
		if(idc.first("connectionAlias"))
			connectionAlias = (String) idc.getValue();
		if(idc.first("transport"))
			transport = (String) idc.getValue();
		if(idc.first("isXpathCond"))
			isXpathCondition = Boolean.parseBoolean((String) idc.getValue());
        
		idc.destroy();
	}
}
