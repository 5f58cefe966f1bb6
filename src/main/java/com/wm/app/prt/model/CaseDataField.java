package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * One field mapped between the pipeline and a case record of a CaseUserTask: the name is the
 * pipeline path, the value the case field (XML element) name. Coded through IData as part of the
 * step's caseInputFields and caseOutputFields arrays.
 */
public class CaseDataField implements IDataCodable {

	private String fieldName;
	private String fieldValue;

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	/**
	 * Uses the same keys setIData reads, so a coded field decodes back to the same name and value.
	 */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "fieldName", fieldName);
		IDataUtil.put(dataCur, "fieldValue", fieldValue);
		dataCur.destroy();
		return data;
	}

	/**
	 * Absent keys keep the current values.
	 */
	public void setIData(IData data) {
		// Both values are cast to String, so a value of any other type under either key throws
		// ClassCastException.
		IDataCursor dataCur = data.getCursor();
		if (dataCur.first("fieldName"))
			fieldName = (String) dataCur.getValue();
		if (dataCur.first("fieldValue"))
			fieldValue = (String) dataCur.getValue();
		dataCur.destroy();
	}
}
