/*
 * Extends the published-document input with sender and receiver roles and arrays of attributes,
 * sender fields and receiver fields. getIData adds these five values to the superclass's IData
 * under fixed keys, and setIData reads the same keys back after the superclass has read the
 * document.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * 
 * BizDocInput Definition.
 *
 *
 */
public class PRTBizDocInputDef extends PRTPublishedDocInputDef {
	
	public String senderRole;
	public String receiverRole;
	public String[] attribs;
	public String[] senderFields;
	public String[] receiverFields;
	
	public void setSenderRole(String senderRole ){
		this.senderRole = senderRole;
	}
	
	public void setReceiverRole(String receiverRole){
		this.receiverRole = receiverRole;		
	}
	
	/**
	 * Stores the caller's array itself, so later changes to that array show through getAttribs and
	 * getIData.
	 */
	public void setAttribs(String[] attribs){
		this.attribs = attribs;		
	}
	
	public void setSenderFields(String[] senderFields){
		this.senderFields = senderFields;		
	}
	
	public void setReceiverFields(String[] receiverFields){
		this.receiverFields = receiverFields;		
	}
	
	public String getSenderRole(){
		return this.senderRole;
	}
	
	public String getReceiverRole(){
		return this.receiverRole;
	}
	
	public String[] getAttribs(){
		return this.attribs;
	}
	
	public String[] getSenderFields(){
		return this.senderFields;
	}
	
	public String[] getReceiverFields(){
		return this.receiverFields;
	}
	
	public IData getIData(){
		IData document = super.getIData();
        IDataCursor dataCur = document.getCursor();
		IDataUtil.put(dataCur, "SenderRole", senderRole);
		IDataUtil.put(dataCur, "ReceiverRole", receiverRole);
		IDataUtil.put(dataCur, "Attributes", attribs);
		IDataUtil.put(dataCur, "SenderFields", senderFields);
		IDataUtil.put(dataCur, "ReceiverFields", receiverFields);
		dataCur.destroy();
		return document;
	}

	/**
	 * Each key is read only if present, so an absent key keeps the field's earlier value instead
	 * of clearing it. The values must be a String or String[] as cast, or a ClassCastException is
	 * thrown.
	 */
	public void setIData(IData document){
		super.setIData(document);
		IDataCursor dataCur = document.getCursor();

		// Sets the inherited docName, docType and filter straight from these keys.
		if(dataCur.first("DocumentName")){
			super.docName = (String) dataCur.getValue();
		}
		if(dataCur.first("DocumentType")){
			super.docType = (String) dataCur.getValue();
		}
		if(dataCur.first("Filter")){
			super.filter = (String) dataCur.getValue();
		}
		if(dataCur.first("SenderRole")){
			senderRole = (String) dataCur.getValue();
		}
		if(dataCur.first("ReceiverRole")){
			receiverRole = (String) dataCur.getValue();
		}
		if(dataCur.first("Attributes")){
			attribs = (String[]) dataCur.getValue();
		}
		if(dataCur.first("SenderFields")){
			senderFields = (String[]) dataCur.getValue();
		}
		if(dataCur.first("ReceiverFields")){
			receiverFields = (String[]) dataCur.getValue();
		}
		dataCur.destroy();
	}
}
