/* Stand-in for the shared business-calendar service: adds working time to a date by a workday calendar. */
package com.webmethods.sc.calendar;

import java.util.Date;

public interface ICalendarEvaluator {
    /** Adds n working days, a working day being the calendar's working hours of one day; negative n goes back. */
    Date addWorkdays(Date date, int n);

    /** Adds n working hours; negative n goes back. */
    Date addWorkhours(Date date, int n);

    /** Adds n working minutes; negative n goes back. */
    Date addWorkminutes(Date date, int n);
}
