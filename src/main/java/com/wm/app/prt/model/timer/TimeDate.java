/*
 * Holds a single dynamicTimeout string and converts it to and from IData under a key of the same
 * name, so that a TimerEventDefinition can carry it in its timeDate slot.
 */
package com.wm.app.prt.model.timer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class TimeDate implements IDataCodable
{
	private String dynamicTimeout;
	
	public TimeDate() {}
	
	public TimeDate(String dynamicTimeout)
	{
		this.dynamicTimeout = dynamicTimeout;
	}
	
	public String getDynamicTimeout()
	{
		return dynamicTimeout;
	}
	
	public void setDynamicTimeout(String dynamicTimeout)
	{
		this.dynamicTimeout = dynamicTimeout;
	}
	
	public IData getIData()
	{
		return IDataFactory.create( new Object[][] {
			{ "dynamicTimeout", getDynamicTimeout() }
		});
	}
	
	public void setIData(IData data)
	{
		IDataCursor dataCur = data.getCursor();
		
		// A missing key leaves the current value as it is rather than clearing it. A present value
		// that is not a String fails the cast with ClassCastException.
		if( dataCur.first("dynamicTimeout") )
			setDynamicTimeout( (String)dataCur.getValue() );
		
		dataCur.destroy();
	}
}
