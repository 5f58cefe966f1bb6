/*
 * Gives TimeInterval a separate type for the timeDuration slot of TimerEventDefinition. It adds no
 * state of its own, and each constructor forwards its arguments unchanged to the matching
 * TimeInterval constructor.
 */
package com.wm.app.prt.model.timer;

public class TimeDuration extends TimeInterval
{
	public TimeDuration() {}
	
	public TimeDuration(long staticTimeout)
	{
		super(staticTimeout);
	}
	
	public TimeDuration(String dynamicTimeout)
	{
		super(dynamicTimeout);
	}
	
	public TimeDuration(
		String staticBusinessCalendarAlias, String dynamicBusinessCalendarAlias,
		String staticBusinessTimeout, String dynamicBusinessTimeoutDays, String dynamicBusinessTimeoutHours, String dynamicBusinessTimeoutMinutes)
	{
		super(
			staticBusinessCalendarAlias, dynamicBusinessCalendarAlias,
			staticBusinessTimeout, dynamicBusinessTimeoutDays, dynamicBusinessTimeoutHours, dynamicBusinessTimeoutMinutes);
	}
}
