/*
 * Holds the settings of an invoke step and converts them to and from an IData document, on top of
 * the fields PRTStepDef already encodes; isDeprecated reports it as deprecated. getIData lets the
 * superclass build the document and then adds this class's keys through a cursor. setIData lets
 * the superclass read first and then pulls the same keys back. Booleans travel as the strings
 * "true" or "false" and are read with Boolean.parseBoolean, so a missing or unrecognised value
 * comes back as false.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PRTInvokeStepDef extends PRTStepDef
{  
  
	// =================================================== [ static constants  ]

  public final static int DYNAMIC = 1;
  public final static int STATIC = 2;
  public final static int DEPLOYMENT = 3;
  /**
   * This group reuses values 1 to 3, already taken by the group above, and the next group reuses 1
   * and 2, so a bare number does not say which group it belongs to.
   */
  public final static int ENDPOINT = 1;
  public final static int WSDLSTRING = 2;
  public final static int WSDLURISTRING = 3;
  public final static int FABRICINTMEDURI = 1;
  public final static int ENDPOINTURI = 2;
	
  // =================================================== [ instance variables  ]
  
	public String operationName;

	public String inputMessage;

	public String outputMessage;

	public String inputMessageRecord;

	public String outputMessageRecord;

	public String partnerLinkName;
	
	public int bindingType;
	
  // For dynamic
	public String varName=null;
	
	public String query=null;

  public int varType;

	public boolean isGlobalVariable;
	
  // For Static
	public String WSDLFile=null;
	
	public String WSDLURI=null;

  // For Deployment
	public String address=null; 
	
	public boolean isUANInvoke = false;

	public int URIType;
	
	public IData getIData()
	{
		// Reuses the superclass document so both sets of keys end up in one IData; the cursor is
		// destroyed before returning.
		IData document = super.getIData();
		IDataCursor idc = document.getCursor();
		IDataUtil.put(idc, "operationName", operationName);
		IDataUtil.put(idc, "inputMessage", inputMessage);
		IDataUtil.put(idc, "outputMessage", outputMessage);
		IDataUtil.put(idc, "inputMessageRecord", inputMessageRecord);
		IDataUtil.put(idc, "outputMessageRecord", outputMessageRecord);
		IDataUtil.put(idc, "partnerLinkName", partnerLinkName);
		IDataUtil.put(idc, "bindingType", bindingType);
		IDataUtil.put(idc, "varName", varName);
		IDataUtil.put(idc, "query", query);
		IDataUtil.put(idc, "varType", varType);
		IDataUtil.put(idc, "isGlobalVariable", isGlobalVariable?"true":"false");
		IDataUtil.put(idc, "query", query);
		IDataUtil.put(idc, "WSDLFile", WSDLFile);
		IDataUtil.put(idc, "WSDLURI", WSDLURI);
		IDataUtil.put(idc, "address", address);
		IDataUtil.put(idc, "isUANInvoke", isUANInvoke?"true":"false");
		IDataUtil.put(idc, "URIType", URIType);	
		idc.destroy();
		return document;
	}
	
	public void setIData(IData document)
	{
		// The superclass reads its own keys first; the keys below are then looked up in the same
		// document.
		super.setIData(document);
		IDataCursor idc = document.getCursor();
		// Fields read through idc.first keep their old value when the key is absent, whereas the
		// IDataUtil.getString calls below set the field to null in that case.
		if(idc.first("operationName"))
			operationName = (String) idc.getValue();  
		if(idc.first("inputMessage"))
			inputMessage = (String) idc.getValue();
		if(idc.first("outputMessage"))
			outputMessage = (String) idc.getValue();
		if(idc.first("inputMessageRecord"))
			inputMessageRecord = (String) idc.getValue();
		if(idc.first("outputMessageRecord"))
			outputMessageRecord = (String) idc.getValue();
		if(idc.first("partnerLinkName"))
			partnerLinkName = (String) idc.getValue();
		
		bindingType = IDataUtil.getInt(idc,"bindingType",-1);  //This value would be -1 when bindingType is not present
		varName = IDataUtil.getString(idc,"varName");
		query = IDataUtil.getString(idc,"query");
		
		// Like bindingType, varType and URIType fall back to -1 when the key is missing, not to
		// the 0 a new object starts with.
		varType = IDataUtil.getInt(idc, "varType", -1);
		isGlobalVariable = Boolean.parseBoolean(IDataUtil.getString(idc,"isGlobalVariable"));
		isUANInvoke = Boolean.parseBoolean(IDataUtil.getString(idc,"isUANInvoke"));

        query=IDataUtil.getString(idc,"query");
        WSDLFile = IDataUtil.getString(idc,"WSDLFile");
        WSDLURI = IDataUtil.getString(idc,"WSDLURI");
        address = IDataUtil.getString(idc,"address");

    	URIType = IDataUtil.getInt(idc,"URIType",-1);
        idc.destroy();
	}

	public boolean isDeprecated()
	{
		return true;
	}
}
