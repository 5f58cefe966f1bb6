/*
 * Signal variant of the boundary event that waits on a document. It keeps the same three fields as
 * the message variant, document name, type and optional filter, and stores them under the same
 * keys. It differs only in the step type label it reports.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class BoundarySignalEvent extends BoundaryEvent implements IMessageCatch {

	private String docName;
	private String docType;
	private String filter;

	public BoundarySignalEvent() {
		super();
	}
	
	/**
	 * Delegates to the four-argument constructor with a null filter, so no filter is held unless
	 * one is set later.
	 */
	public BoundarySignalEvent(boolean cancelActivity, String docName, String docType) {
		this(cancelActivity, docName, docType, null);
	}
	
	public BoundarySignalEvent(boolean cancelActivity, String docName, String docType, String filter) {
		super(cancelActivity);
    	this.docName = docName;
    	this.docType = docType;
    	this.filter = filter;
	}

	@Override
    public String getStepType () {
    	return "Boundary Signal Event";
    }
	
	@Override
	public String getDocName() {
		return docName;
	}

	@Override
	public void setDocName(String docName) {
		this.docName = docName;
	}

	@Override
	public String getDocType() {
		return docType;
	}

	@Override
	public void setDocType(String docType) {
		this.docType = docType;
	}

	@Override
	public String getFilter() {
		return filter;
	}

	@Override
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
 	@Override
	public IData getIData () {

		//read values from attributes of superclasses
		IData idata = super.getIData();
		// The cursor writes into the same map the superclass returned, so the result holds both
		// the boundary keys and these three.
		IDataCursor idc = idata.getCursor();

		//save fields specific to this class
		IDataUtil.put(idc, "docName", getDocName());
		IDataUtil.put(idc, "docType", getDocType());
		IDataUtil.put(idc, "filter", getFilter());

		idc.destroy();
		return idata;
	}
	
	@Override
	public void setIData(IData idata) {		
		//write field values to superclass attributes
		super.setIData(idata);
		IDataCursor idc = idata.getCursor();;

		//set specific fields of this class
		if (idc.first("docName"))
			setDocName((String) idc.getValue());
		
		// A missing key leaves its field as it was. Present values are cast to String.
		if (idc.first("docType"))
			setDocType((String) idc.getValue());
		
		if (idc.first("filter"))
			setFilter((String) idc.getValue());

		idc.destroy();
	}
	
}
