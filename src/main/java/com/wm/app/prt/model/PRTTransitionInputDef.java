/*
 * A step input that records which step a transition comes from, encoded as IData with the single
 * key sourceStepId.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class PRTTransitionInputDef extends PRTStepInputDef
{

	private String sourceStepId;

	public IData getIData()
	{
    return IDataFactory.create(new Object[][]{ { "sourceStepId", sourceStepId }});
	}

  public void setIData(IData document)
	{
		IDataCursor idc = document.getCursor();
		// Assigns through the setter; an absent key keeps the current id.
		if(idc.first("sourceStepId"))
			setSourceStepId( (String) idc.getValue() );
		idc.destroy();
	}

	// accessors

	public String getSourceStepId()
	{
		return sourceStepId;
	}

	public void setSourceStepId( String sourceStepId )
	{
		this.sourceStepId = sourceStepId;
	}
}
