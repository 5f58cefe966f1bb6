/*
 * Adds a compensation flag to a step and carries it in the step's IData form under the key
 * forCompensation, on top of the keys the superclass reads and writes.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public abstract class Activity extends BaseStep {

	private boolean forCompensation = false;

	public boolean isForCompensation() {
		return forCompensation;
	}

	public void setForCompensation(boolean forCompensation) {
		this.forCompensation = forCompensation;
	}

	@Override
	public IData getIData () {
		IData data = super.getIData();
		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "forCompensation", isForCompensation() ? "true" : "false");
		dataCur.destroy();
		return data;
	}
	
	@Override
	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();;

		// A missing key keeps the current value; any string other than true, in any case, parses
		// to false.
		if (dataCur.first("forCompensation"))
			setForCompensation(Boolean.parseBoolean((String) dataCur.getValue()));

		dataCur.destroy();
	}
	
	
}
