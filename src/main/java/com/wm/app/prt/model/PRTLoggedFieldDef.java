/*
 * Describes one field, with its name, alias, type code, owning document, id and two flags, and
 * encodes it as an IData document whose values are all strings or null.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class PRTLoggedFieldDef implements IDataCodable
{
	/**
	 * fieldType holds one of these codes; a new object starts at 0, which is TYPE_STRING.
	 */
	public static final int TYPE_STRING = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_TSTAMP = 2;
	public static final int TYPE_BINARY = 3;

	public String fieldName;
	
	public String fieldAlias;

	public int fieldType;

	public String docName;

	public boolean isTN;

	public boolean isGlobalData;

	public String fieldID;

    
	public IData getIData()
	{
		// fieldType is written as a decimal string, so 2 becomes "2", and setIData parses it back
		// with Integer.parseInt.
		return IDataFactory.create(new Object[][] { 
				{ "docName", docName },
				{ "fieldName", fieldName },
				{ "fieldAlias", fieldAlias },
				{ "fieldType", Integer.toString(fieldType) },
				{ "isTN", isTN?"true":"false" },
				{ "isGlobalData", isGlobalData?"true":"false" },
				{ "fieldID", fieldID }
				});
	}

	public void setIData(IData document)
	{
		IDataCursor idc = document.getCursor();
		if(idc.first("fieldName"))
			fieldName = (String) idc.getValue();  
		
		// fieldName is read first, so a missing alias falls back to the name just loaded, or to
		// the earlier name if fieldName was absent too.
		if(idc.first("fieldAlias"))
			fieldAlias = (String) idc.getValue();  
		else
			fieldAlias = fieldName;
		
		if(idc.first("docName"))
			docName = (String) idc.getValue();  
		// A non-numeric fieldType string throws NumberFormatException; an absent key leaves the
		// code unchanged.
		if(idc.first("fieldType"))
			fieldType = Integer.parseInt((String) idc.getValue());  
		if(idc.first("isTN"))
			isTN = Boolean.parseBoolean((String)idc.getValue());  
		if(idc.first("isGlobalData"))
			isGlobalData = Boolean.parseBoolean((String)idc.getValue());
		if (idc.first("fieldID"))
			fieldID = (String)idc.getValue();
        idc.destroy();
	}
}
