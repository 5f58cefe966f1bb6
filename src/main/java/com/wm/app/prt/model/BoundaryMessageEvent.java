/*
 * Boundary event that catches a document. It holds the document name, type and an optional filter,
 * exposes them through IMessageCatch, and adds them under docName, docType and filter to the IData
 * form built by BoundaryEvent.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class BoundaryMessageEvent extends BoundaryEvent implements IMessageCatch {

	private String docName;
	private String docType;
	private String filter;

	public BoundaryMessageEvent() {
		super();
	}
	
	/**
	 * Delegates with a null filter.
	 */
	public BoundaryMessageEvent(boolean cancelActivity, String docName, String docType) {
		this(cancelActivity, docName, docType, null);
	}
	
	public BoundaryMessageEvent(boolean cancelActivity, String docName, String docType, String filter) {
		super(cancelActivity);
    	this.docName = docName;
    	this.docType = docType;
    	this.filter = filter;
	}

	@Override
	public String getStepType() {
		return "Boundary Message Event";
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
	public IData getIData() {
		IData data = super.getIData();
		IDataCursor dataCur = data.getCursor();
		// super.getIData runs first, so these keys are added after BoundaryEvent has stripped the
		// step settings it drops.
		IDataUtil.put(dataCur, "docName", getDocName());
		IDataUtil.put(dataCur, "docType", getDocType());
		IDataUtil.put(dataCur, "filter", getFilter());
		
		dataCur.destroy();
		return data;
	}
	
	@Override
	public void setIData(IData data) {
		//read field values from superclasses
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();;

		// Each key is optional. When one is missing, its field keeps its current value, for
		// example null after the no-argument constructor.
		if (dataCur.first("docName"))
			setDocName((String) dataCur.getValue());
		
		if (dataCur.first("docType"))
			setDocType((String) dataCur.getValue());
		
		if (dataCur.first("filter"))
			setFilter((String) dataCur.getValue());

		dataCur.destroy();
	}
}
