/*
 * Metadata for a published document that adds the doc type, the doc name and the subprocess index,
 * step iteration and model id to the base fields. Its type id is built in the same form as
 * EventIdentifier.toString. The identifier that createEventIdentifier makes from such an event
 * therefore prints the same string as this getTypeId. All five added fields travel through IData,
 * with the ints as decimal strings.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class PublishedDocMetaData extends EventMetaData {

	private String docType;
	private String docName;
	/**
	 * Both subprocess ints start at the EventIdentifier defaults, which getTypeId treats as
	 * absent.
	 */
	private int subprocessIndex = EventIdentifier.DFLT_SUBPROCESS_INDEX;
	private int subprocessStepIter = EventIdentifier.DFLT_SUBPROCESS_STEP_ITER;
	private String subprocessModelId = null;

	public PublishedDocMetaData() {
	}

	/**
	 * Example: model id "Sub", doc name "Invoice", step iter 3 and index -1 give "Sub/Invoice:3".
	 * The doc type plays no part in the result.
	 */
	public String getTypeId() {
		StringBuffer sBuf = new StringBuffer();

		if (subprocessModelId != null) {
			sBuf.append(subprocessModelId);
			sBuf.append('/');
		}
		sBuf.append(docName);

		if (subprocessStepIter != EventIdentifier.DFLT_SUBPROCESS_STEP_ITER) {
			sBuf.append(':');
			sBuf.append(subprocessStepIter);
		}
		if (subprocessIndex != EventIdentifier.DFLT_SUBPROCESS_INDEX) {
			sBuf.append(':');
			sBuf.append(subprocessIndex);
		}
		return sBuf.toString();
	}

	public String getDocName() {
		return docName;
	}

	public String getDocType() {
		return docType;
	}

	public int getSubprocessIndex() {
		return subprocessIndex;
	}

	public int getSubprocessStepIter() {
		return subprocessStepIter;
	}

	public String getSubprocessModelId() {
		return subprocessModelId;
	}

	public void setDocType(String dtype) {
		docType = dtype;
	}

	public void setDocName(String dname) {
		docName = dname;
	}

	public void setSubprocessIndex(int subprocessIndex) {
		this.subprocessIndex = subprocessIndex;
	}

	public void setSubprocessStepIter(int subprocessStepIter) {
		this.subprocessStepIter = subprocessStepIter;
	}

	public void setSubprocessModelId(String subprocessModelId) {
		this.subprocessModelId = subprocessModelId;
	}

	/**
	 * Ints are written as decimal strings so that setIData can parse them back.
	 */
	public IData getIData() {
		IData emdData = super.getIData();
		IDataCursor emdDataCur = emdData.getCursor();
		emdDataCur.insertAfter("docType", docType);
		emdDataCur.insertAfter("docName", docName);
		emdDataCur.insertAfter("subprocessIndex",
				Integer.toString(subprocessIndex));
		emdDataCur.insertAfter("subprocessStepIter",
				Integer.toString(subprocessStepIter));
		emdDataCur.insertAfter("subprocessModelId", subprocessModelId);
		emdDataCur.destroy();
		return emdData;
	}

	/**
	 * After the base fields are read, each key present overwrites its field. A malformed integer
	 * string throws NumberFormatException.
	 */
	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();

		if (dataCur.first("docType")) {
			docType = (String) dataCur.getValue();
		}

		if (dataCur.first("docName")) {
			docName = (String) dataCur.getValue();
		}

		if (dataCur.first("subprocessIndex")) {
			subprocessIndex =
					Integer.parseInt((String) dataCur.getValue());
		}

		if (dataCur.first("subprocessStepIter")) {
			subprocessStepIter =
					Integer.parseInt((String) dataCur.getValue());
		}

		if (dataCur.first("subprocessModelId")) {
			subprocessModelId = (String) dataCur.getValue();
		}

		dataCur.destroy();
	}
}
