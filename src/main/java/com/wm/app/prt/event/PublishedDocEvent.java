/*
 * Event for a published document. The name, type and subprocess position live in a
 * PublishedDocMetaData held as the inherited metadata, and the application content IData is kept
 * here. Each accessor other than the content ones casts metadata to that class, which both
 * constructors supply.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PublishedDocEvent extends Event {

	// data
	private IData content = null; // application data

	public PublishedDocEvent() {
		super(new PublishedDocMetaData());
	}

	public PublishedDocEvent(PublishedDocMetaData metadata) {
		super(metadata);
	}

	public void setDocName(String dname) {
		((PublishedDocMetaData) metadata).setDocName(dname);
	}

	public void setDocType(String dtype) {
		((PublishedDocMetaData) metadata).setDocType(dtype);
	}

	public void setContent(IData content) {
		this.content = content;
	}

	public String getDocName() {
		return ((PublishedDocMetaData) metadata).getDocName();
	}

	/** The doc type that setDocType stored (getTypeId is the composite id built from the doc name). */
	public String getDocType() {
		return ((PublishedDocMetaData) metadata).getDocType();
	}

	public void setSubprocessIndex(int subprocessIndex) {
		((PublishedDocMetaData) metadata).setSubprocessIndex(subprocessIndex);
	}

	public int getSubprocessIndex() {
		return ((PublishedDocMetaData) metadata).getSubprocessIndex();
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		((PublishedDocMetaData) metadata).setSubprocessStepIter(subprocessStepIter);
	}

	public int getSubprocessStepIter() {
		return ((PublishedDocMetaData) metadata).getSubprocessStepIter();
	}

	public void setSubprocessModelId(String subprocessModelId) {
		((PublishedDocMetaData) metadata).setSubprocessModelId(subprocessModelId);
	}

	public String getSubprocessModelId() {
		return ((PublishedDocMetaData) metadata).getSubprocessModelId();
	}

	public IData getContent() {
		return content;
	}

	public PublishedDocEvent asPublishedDocEvent() {
		return this;
	}

	/**
	 * Adds the content under "content" to what super.getIData() built, so the metadata keys and
	 * the content travel in one IData.
	 */
	public IData getIData() {
		IData data = super.getIData();

		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "content", content);
		dataCur.destroy();
		return data;
	}

	/**
	 * The parent restores its part first, and content is replaced only if its key is present.
	 */
	public void setIData(IData data) {

		super.setIData(data);
		IDataCursor dataCur = data.getCursor();

		if (dataCur.first("content")) {
			content = (IData) dataCur.getValue();
		}
		dataCur.destroy();
	}
}
