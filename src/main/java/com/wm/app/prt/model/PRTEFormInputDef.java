package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Extends the published-document input with an e-form template id, friendly name and signal flag.
 */
public class PRTEFormInputDef extends PRTPublishedDocInputDef {
 /** the template id */
 public String template; 
 /** Friendly Name of e-form **/
public String friendlyName;
/** the trigger document is just a signal if this is true */
public boolean isSignal;
/**
 * Add the template and friendly name fields to the IDATA
 */
public IData getIData()
{
	IData document = super.getIData();
    IDataCursor dataCur = document.getCursor();
    // insertAfter places each key after the cursor's position rather than replacing an existing
    // key of the same name.
    dataCur.insertAfter("template", template);
    dataCur.insertAfter("friendlyName",friendlyName);
    dataCur.destroy();
    
    return document;
}

public void setIData(IData document)
{
	super.setIData(document);
	IDataCursor dataCur = document.getCursor();
	if(dataCur.first("template"))
	{
		template = (String)dataCur.getValue();
	}
    if(dataCur.first("friendlyName"))
    {
        friendlyName = (String)dataCur.getValue();
    }
	dataCur.destroy();
}

public void setIsSignal(boolean in_isSignal)
{
	isSignal = in_isSignal;
}

/**
 * Returns the friendly name, which may be null if it was never set.
 */
public String getRepoCFG()
{
	return friendlyName;
}
}
