/*
 * A step output that points at a target step on a target server, with a transition type code, a
 * compensating flag, pipeline key names and dead path targets, all added to the keys the base
 * output writes.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PRTTransitionOutputDef extends PRTStepOutputDef
{

	public static final int COMPENSATING = 1;
	public static final int STEP_ERROR = 2;
	public static final int PROCESS_ERROR = 3;
	public static final int CONTAINER_ERROR = 4;
	
	/**
	 * 0 matches none of the four codes above.
	 */
	public int type = 0;
	public String targetServerId;

	public String targetStepId;

	// This is only for compensating transitions.
	public boolean compensating = false;
	
	public String[] pipeKeys;
	
	public PRTDeadPathTargetDef[] deadPathTargets;

	public String toString()
	{
		// Renders the full IData encoding, so the text includes the base output keys as well.
		return getIData().toString();
	}

	// IDataCodable

	public IData getIData()
	{
		IData document = super.getIData();
		IDataCursor idc = document.getCursor();
		IDataUtil.put(idc, "targetServerId", targetServerId);
		IDataUtil.put(idc, "targetStepId", targetStepId);
		IDataUtil.put(idc, "pipeKeys", pipeKeys);
		IDataUtil.put(idc, "deadPathTargets", deadPathTargets);
		IDataUtil.put(idc, "compensating", compensating?"true":"false");
		idc.destroy();
		return document;
	}

	public void setIData(IData document)
	{
		super.setIData(document);

		IDataCursor idc = document.getCursor();
		if(idc.first("targetServerId"))
			targetServerId = (String) idc.getValue();
		if(idc.first("targetStepId"))
			targetStepId = (String) idc.getValue();
		if(idc.first("pipeKeys"))
			pipeKeys = (String[])idc.getValue();
		if(idc.first("compensating"))
			compensating = Boolean.parseBoolean( (String)(idc.getValue()) );
		// dead path elimination targets
		if (idc.first("deadPathTargets")) {
			// The stored array is copied into a new PRTDeadPathTargetDef array; an element of any
			// other type makes System.arraycopy throw ArrayStoreException, and a null value leaves
			// the field unchanged.
			Object[] inp = ((Object[]) idc.getValue());
			if (inp != null) {
				deadPathTargets = new PRTDeadPathTargetDef[inp.length];
				System.arraycopy(inp, 0, deadPathTargets, 0, inp.length);
			}
		}
		idc.destroy();
	}
}
