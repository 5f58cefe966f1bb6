/* Stand-in for the shared business-calendar service: a workday calendar (working days, working hours, holidays). */
package com.webmethods.sc.calendar;

public interface IWorkdayCalendar {
}
