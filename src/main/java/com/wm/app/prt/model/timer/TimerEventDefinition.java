/*
 * Holds up to three timer forms, a TimeDate, a TimeCycle and a TimeDuration, and passes them to
 * and from IData as nested objects. Each constructor fills one slot and leaves the other two null.
 * The setters can fill several slots at once, and nothing here decides which slot applies.
 */
package com.wm.app.prt.model.timer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class TimerEventDefinition implements IDataCodable
{
	private TimeDate timeDate = null;
	private TimeCycle timeCycle = null;
	private TimeDuration timeDuration = null;
	
	public TimerEventDefinition() {}
	
	public TimerEventDefinition(TimeDate timeDate)
	{
		this.timeDate = timeDate;
	}
	
	public TimerEventDefinition(TimeCycle timeCycle)
	{
		this.timeCycle = timeCycle;
	}
	
	public TimerEventDefinition(TimeDuration timeDuration)
	{
		this.timeDuration = timeDuration;
	}
	
	public TimeDate getTimeDate()
	{
		return timeDate;
	}
	
	public void setTimeDate(TimeDate timeDate)
	{
		this.timeDate = timeDate;
	}
	
	public TimeCycle getTimeCycle()
	{
		return timeCycle;
	}
	
	public void setTimeCycle(TimeCycle timeCycle)
	{
		this.timeCycle = timeCycle;
	}
	
	public TimeDuration getTimeDuration()
	{
		return timeDuration;
	}
	
	public void setTimeDuration(TimeDuration timeDuration)
	{
		this.timeDuration = timeDuration;
	}
	
	public IData getIData()
	{
		// Each slot is stored as the object itself, not as its IData, and empty slots are written
		// as null values.
		return IDataFactory.create( new Object[][] {
			{ "timeDate", getTimeDate() },
			{ "timeCycle", getTimeCycle() },
			{ "timeDuration", getTimeDuration() }
		});
	}
	
	public void setIData(IData data)
	{
		IDataCursor dataCur = data.getCursor();
		
		// setIData casts each value back to the slot's own type, so a value of any other type
		// raises ClassCastException. An absent key leaves that slot unchanged.
		if( dataCur.first("timeDate") )
			setTimeDate( (TimeDate)dataCur.getValue() );
		if( dataCur.first("timeCycle") )
			setTimeCycle( (TimeCycle)dataCur.getValue() );
		if( dataCur.first("timeDuration") )
			setTimeDuration( (TimeDuration)dataCur.getValue() );
		
		dataCur.destroy();
	}
}
