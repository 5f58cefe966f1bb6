/* Stand-in for the shared business-calendar service: the calendar system (calendar manager and evaluators). */
package com.webmethods.sc.calendar;

import java.util.Date;

public interface ICalendarSystem {
    ICalendarManager getCalendarManager();

    /** An evaluator of working time in the given calendar; null when the calendar is not one of this system's. */
    ICalendarEvaluator getCalendarEvaluator(Date date, IWorkdayCalendar calendar);
}
