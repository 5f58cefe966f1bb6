/*
 * Step definition for a referenced subprocess. It carries the names of the returned documents and
 * a dynamic flag, and passes both through IData on top of the superclass's keys. The subprocess
 * model id comes from the first published-document output, or is "_MULTIPLE_" when the step is
 * dynamic.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class SubprocessStepDef extends PRTStepDef {

	/**
	 * Public, so it can be set directly or by setIData. It is written to IData as the same array,
	 * with no copy.
	 */
	public String[] returnDocs;
	
	private boolean dynamic = false;
	
	public String getStepType() {
        return "Reference Subprocess";
    }

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "returnDocs", returnDocs);
		IDataUtil.put(dataCur, "dynamic", isDynamic()?"true":"false");
		dataCur.destroy();
		return data;
	}
	
	 public void setIData(IData data) {
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();
		if (dataCur.first("returnDocs")) {
			returnDocs = (String[])dataCur.getValue();
		}
		if (dataCur.first("dynamic")) {
			// Any value other than a case-insensitive "true" turns dynamic off.
			setDynamic(Boolean.parseBoolean((String)dataCur.getValue()));
		}
		dataCur.destroy();		
	}
	 
    public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	/**
	 * Outputs are scanned in order and the first published-document output wins. Given outputs
	 * [other, published with id X, published with id Y], the result is X. If there is no such
	 * output, the result is null.
	 */
	public String getSubprocessModelId() {    	
    	String subprocessModelId = null;
    	if (!isDynamic()) {    	
	    	PRTStepOutputDef[] outs = getOutputs();
	    	for (int i=0;i<outs.length;i++) {
	    		if (outs[i] instanceof PRTPublishedDocOutputDef) {
	    			subprocessModelId = ((PRTPublishedDocOutputDef) outs[i]).subprocessModelID;
	    			break;
	    		}
	    	}
    	} else {
    		subprocessModelId = "_MULTIPLE_";
    	}
    	return subprocessModelId;
    }
	 
}
