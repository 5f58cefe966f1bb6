/* Stand-in for the shared business-calendar service: the calendar system and manager, reading <watt.server.home>/config/calendars.cnf. */
package com.webmethods.sc.calendar;

import com.wm.app.b2b.server.HostFiles;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Settings, a properties file; the calendar IDs are the aliases:
 * <pre>
 * default=&lt;alias&gt;                     the default calendar (absent: the alias "default")
 * &lt;alias&gt;.days=MON,TUE,WED,THU,FRI    working days, names or ranges such as MON-FRI (absent: MON-FRI)
 * &lt;alias&gt;.hours=09:00-17:00           working hours of each working day, ranges split by commas (absent: 09:00-17:00)
 * &lt;alias&gt;.holidays=2025-12-25,...     dates that are not working days (optional)
 * &lt;alias&gt;.timezone=Europe/Berlin      zone of the days and hours (absent: the JVM's zone)
 * </pre>
 * The file is read again when it changes. A calendar with a bad entry is left out and logged.
 */
final class CalendarStore implements ICalendarSystem, ICalendarManager {
    private Map<String, WorkdayCalendar> calendars = Map.of();
    private String defaultId = "default";
    private boolean clean;
    private String stamp = ""; // no file's stamp (HostFiles.stamp), so the first look reads

    private synchronized Map<String, WorkdayCalendar> calendars() {
        File f = HostFiles.configFile("calendars.cnf");
        String now = HostFiles.stamp(f);
        if (!Objects.equals(now, stamp)) {
            stamp = now;
            load(f);
        }
        return calendars;
    }

    private void load(File f) {
        Map<String, WorkdayCalendar> map = new HashMap<>();
        defaultId = "default";
        clean = false;
        calendars = map;
        Properties p;
        try {
            p = HostFiles.readProperties(f);
        } catch (IOException e) {
            JournalLogger.log("ERROR", "Business calendars: cannot read " + f + ": " + e);
            return;
        }
        boolean ok = true;
        Map<String, Map<String, String>> byAlias = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key).trim();
            int dot = key.lastIndexOf('.');
            if (dot < 0) {
                if (key.equals("default")) defaultId = value;
                else { JournalLogger.log("ERROR", "Business calendars: unknown setting " + key + " in " + f); ok = false; }
            } else {
                byAlias.computeIfAbsent(key.substring(0, dot), a -> new HashMap<>()).put(key.substring(dot + 1), value);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byAlias.entrySet()) {
            try {
                map.put(e.getKey(), WorkdayCalendar.parse(e.getKey(), e.getValue()));
            } catch (IllegalArgumentException | java.time.DateTimeException x) {
                JournalLogger.log("ERROR", "Business calendars: calendar " + e.getKey() + " in " + f + " left out: " + x.getMessage());
                ok = false;
            }
        }
        clean = ok && !map.isEmpty();
    }

    synchronized boolean loadedCleanly() {
        calendars();
        return clean;
    }

    @Override
    public ICalendarManager getCalendarManager() {
        return this;
    }

    @Override
    public ICalendarEvaluator getCalendarEvaluator(Date date, IWorkdayCalendar calendar) {
        return calendar instanceof WorkdayCalendar w ? w : null;
    }

    @Override
    public synchronized String getDefaultCalendarID() {
        calendars();
        return defaultId;
    }

    @Override
    public Object getCalendarByID(String id) {
        return id == null ? null : calendars().get(id);
    }

    @Override
    public Object getCalendarByAlias(String alias) {
        return alias == null ? null : calendars().get(alias);
    }
}
