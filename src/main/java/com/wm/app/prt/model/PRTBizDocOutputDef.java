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
	public String docName;
	public String senderRole;
	public String receiverRole;
	public String attribs[];
	public String senderFields[];
	public String receiverFields[];
	
	public IData getIData(){
		IData retValu = super.getIData();
        IDataCursor dataCur = retValu.getCursor();
		IDataUtil.put(dataCur, "docName", docName);
		dataCur.destroy();
		return retValu;
	}

	public void setIData(IData location){
		super.setIData(location);
		IDataCursor dataCur = location.getCursor();
		// IDataUtil.getString returns null when the key is absent, so docName is cleared in that
		// case.
		docName = IDataUtil.getString( dataCur, "docName" );
		dataCur.destroy();
	}
}
