/*
 * Holds the output of a business-document step: a document name, sender and receiver roles, and
 * arrays of attributes, sender fields and receiver fields, written to and read from IData on top
 * of the step output this class extends.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * 
 * BizDocOutput Definition.
 *
 *
 */
public class PRTBizDocOutputDef extends PRTStepOutputDef {
	/**
	 * Stored under the key docName, not the DocumentName key that the input definition reads.
	 */
	public String docName;
	public String senderRole;
	public String receiverRole;
	public String attribs[];
	public String senderFields[];
	public String receiverFields[];
	
	public IData getIData(){
		IData document = super.getIData();
        IDataCursor dataCur = document.getCursor();
		IDataUtil.put(dataCur, "docName", docName);
		// the keys PRTBizDocInputDef uses for the same fields
		IDataUtil.put(dataCur, "SenderRole", senderRole);
		IDataUtil.put(dataCur, "ReceiverRole", receiverRole);
		IDataUtil.put(dataCur, "Attributes", attribs);
		IDataUtil.put(dataCur, "SenderFields", senderFields);
		IDataUtil.put(dataCur, "ReceiverFields", receiverFields);
		dataCur.destroy();
		return document;
	}

	public void setIData(IData document){
		super.setIData(document);
		IDataCursor dataCur = document.getCursor();
		// IDataUtil.getString returns null when the key is absent, so a field is cleared in that
		// case.
		docName = IDataUtil.getString( dataCur, "docName" );
		senderRole = IDataUtil.getString( dataCur, "SenderRole" );
		receiverRole = IDataUtil.getString( dataCur, "ReceiverRole" );
		// IDataUtil.get also gives null for a missing key, and a value that is not a String[]
		// throws ClassCastException here.
		attribs = (String[]) IDataUtil.get( dataCur, "Attributes" );
		senderFields = (String[]) IDataUtil.get( dataCur, "SenderFields" );
		receiverFields = (String[]) IDataUtil.get( dataCur, "ReceiverFields" );
		dataCur.destroy();
	}
}
