/*
 * A Task with an instantiate flag that is passed on to setIsStart whenever it is set through the
 * one-argument constructor, setInstantiate or setIData, and that adds the flag to the Task IData
 * form.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class ReceiveTask extends Task
{

	private boolean instantiate = false;
	
	public ReceiveTask()
	{
	}

	public ReceiveTask( boolean instantiate )
	{
		this.instantiate = instantiate;
		setIsStart( instantiate );
	}
	
	public String getStepType()
	{
		return "Receive Task";
	}
	
	// accessors

  public boolean isInstantiate()
  {
    return instantiate;
  }
  
  public void setInstantiate(boolean newValue)
  {
    instantiate = newValue;
    setIsStart(newValue);
  }
	
	// IDataCodable

  public IData getIData()
	{
		IData document = super.getIData();
		IDataCursor idc = document.getCursor();
		IDataUtil.put(idc, "instantiate", isInstantiate() ? "true" : "false" );
		idc.destroy();
		return document;
	}

	public void setIData(IData document)
	{
		super.setIData(document);
		IDataCursor idc = document.getCursor();
		if(idc.first("instantiate")) {
			// Decoding goes through setInstantiate so the start flag follows the stored value; a
			// missing key leaves both unchanged.
			setInstantiate( Boolean.parseBoolean((String) idc.getValue()) );
		}
		idc.destroy();
	}
}
