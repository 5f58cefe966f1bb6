/* Stand-in for the shared business-calendar service: the factory of the calendar system, backed by <watt.server.home>/config/calendars.cnf. */
package com.webmethods.sc.calendar;

public final class CalendarSystemFactory {
    private static final CalendarStore STORE = new CalendarStore();

    private CalendarSystemFactory() {
    }

    public static ICalendarSystem getCalendarSystem() {
        return STORE;
    }

    /** For the shared library's status (com.webmethods.sc.mws.MWSLibrary): the settings file was read, holds a calendar and no bad entry. */
    public static boolean isStoreLoaded() {
        return STORE.loadedCleanly();
    }
}
