/* Stand-in for the shared business-calendar service: the manager that finds calendars by ID or alias. */
package com.webmethods.sc.calendar;

public interface ICalendarManager {
    /** The ID of the default calendar (the stand-in's IDs are the aliases). */
    String getDefaultCalendarID();

    /** The calendar with this ID, or null when there is none. */
    Object getCalendarByID(String id);

    /** The calendar with this alias, or null when there is none. */
    Object getCalendarByAlias(String alias);
}
