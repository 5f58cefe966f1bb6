/*
 * Gives TimeInterval a separate type for the timeCycle slot of TimerEventDefinition. It adds no
 * state of its own, and each constructor forwards its arguments unchanged to the matching
 * TimeInterval constructor.
 */
package com.wm.app.prt.model.timer;

public class TimeCycle extends TimeInterval
{
	public TimeCycle() {}
	
	public TimeCycle(long staticTimeout)
	{
		super(staticTimeout);
	}
	
	public TimeCycle(String dynamicTimeout)
	{
		super(dynamicTimeout);
	}
	
	public TimeCycle(
		String staticBusinessCalendarAlias, String dynamicBusinessCalendarAlias,
		String staticBusinessTimeout, String dynamicBusinessTimeoutDays, String dynamicBusinessTimeoutHours, String dynamicBusinessTimeoutMinutes)
	{
		super(
			staticBusinessCalendarAlias, dynamicBusinessCalendarAlias,
			staticBusinessTimeout, dynamicBusinessTimeoutDays, dynamicBusinessTimeoutHours, dynamicBusinessTimeoutMinutes);
	}
}
