/* Stand-in for the shared library that serves the business calendars: its status. */
package com.webmethods.sc.mws;

import com.webmethods.sc.calendar.CalendarSystemFactory;

public final class MWSLibrary {
    private MWSLibrary() {
    }

    /** True when the library's calendar settings (config/calendars.cnf) were read and hold a calendar and no bad entry. */
    public static boolean isInitialized() {
        return CalendarSystemFactory.isStoreLoaded();
    }
}
