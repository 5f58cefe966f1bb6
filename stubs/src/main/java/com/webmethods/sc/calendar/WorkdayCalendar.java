/* Stand-in for the shared business-calendar service: one workday calendar and its evaluation of working time. */
package com.webmethods.sc.calendar;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Working time is the hours of each working day that is not a holiday; a working day counts as that day's hours. */
final class WorkdayCalendar implements IWorkdayCalendar, ICalendarEvaluator {
    private final Set<DayOfWeek> days;
    private final int[][] hours; // sorted, non-overlapping [start, end) in minutes of the day
    private final Set<LocalDate> holidays;
    private final ZoneId zone;
    private final long dayMinutes;

    private WorkdayCalendar(Set<DayOfWeek> days, int[][] hours, Set<LocalDate> holidays, ZoneId zone) {
        this.days = days;
        this.hours = hours;
        this.holidays = holidays;
        this.zone = zone;
        long m = 0;
        for (int[] h : hours) m += h[1] - h[0];
        this.dayMinutes = m;
    }

    static WorkdayCalendar parse(String alias, Map<String, String> s) {
        for (String k : s.keySet())
            if (!List.of("days", "hours", "holidays", "timezone").contains(k)) throw new IllegalArgumentException("unknown setting " + alias + "." + k);
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String t : s.getOrDefault("days", "MON-FRI").split(",")) {
            t = t.trim().toUpperCase(Locale.ROOT);
            if (t.isEmpty()) continue;
            int dash = t.indexOf('-');
            DayOfWeek from = day(dash < 0 ? t : t.substring(0, dash)), to = dash < 0 ? from : day(t.substring(dash + 1));
            for (DayOfWeek d = from; ; d = d.plus(1)) { days.add(d); if (d == to) break; }
        }
        if (days.isEmpty()) throw new IllegalArgumentException("no working days");
        List<int[]> hours = new ArrayList<>();
        for (String t : s.getOrDefault("hours", "09:00-17:00").split(",")) {
            t = t.trim();
            if (t.isEmpty()) continue;
            int dash = t.indexOf('-');
            if (dash < 0) throw new IllegalArgumentException("bad hours " + t + ", expected HH:MM-HH:MM");
            int a = minute(t.substring(0, dash)), b = minute(t.substring(dash + 1));
            if (a >= b || a == 24 * 60) throw new IllegalArgumentException("bad hours " + t + ", the start must come before the end");
            hours.add(new int[] {a, b});
        }
        if (hours.isEmpty()) throw new IllegalArgumentException("no working hours");
        hours.sort((x, y) -> Integer.compare(x[0], y[0]));
        for (int i = 1; i < hours.size(); i++)
            if (hours.get(i)[0] < hours.get(i - 1)[1]) throw new IllegalArgumentException("overlapping working hours");
        Set<LocalDate> holidays = new HashSet<>();
        for (String t : s.getOrDefault("holidays", "").split(",")) if (!t.isBlank()) holidays.add(LocalDate.parse(t.trim()));
        String tz = s.get("timezone");
        ZoneId zone = tz == null || tz.isBlank() ? ZoneId.systemDefault() : ZoneId.of(tz.trim());
        return new WorkdayCalendar(days, hours.toArray(new int[0][]), holidays, zone);
    }

    private static DayOfWeek day(String t) {
        t = t.trim();
        for (DayOfWeek d : DayOfWeek.values())
            if (t.length() >= 3 && d.name().startsWith(t)) return d;
        throw new IllegalArgumentException("bad day " + t + ", expected MON .. SUN");
    }

    private static int minute(String t) {
        String[] p = t.trim().split(":");
        try {
            int h = Integer.parseInt(p[0]), m = p.length == 2 ? Integer.parseInt(p[1]) : -1;
            if (p.length == 2 && h >= 0 && m >= 0 && m < 60 && h * 60 + m <= 24 * 60) return h * 60 + m;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("bad time " + t + ", expected HH:MM");
    }

    private boolean working(LocalDate d) {
        return days.contains(d.getDayOfWeek()) && !holidays.contains(d);
    }

    @Override
    public Date addWorkdays(Date date, int n) {
        return add(date, n * dayMinutes);
    }

    @Override
    public Date addWorkhours(Date date, int n) {
        return add(date, n * 60L);
    }

    @Override
    public Date addWorkminutes(Date date, int n) {
        return add(date, n);
    }

    /** Moves by this many minutes of working time; a result at the end of a working period stays there. */
    private Date add(Date date, long minutes) {
        if (minutes == 0) return date;
        LocalDateTime t = LocalDateTime.ofInstant(date.toInstant(), zone);
        Duration rest = Duration.ofMinutes(Math.abs(minutes));
        LocalDate d = t.toLocalDate();
        while (true) {
            if (working(d)) {
                LocalDateTime midnight = d.atStartOfDay();
                for (int i = 0; i < hours.length; i++) {
                    int[] h = hours[minutes > 0 ? i : hours.length - 1 - i];
                    LocalDateTime start = midnight.plusMinutes(h[0]), end = midnight.plusMinutes(h[1]);
                    if (minutes > 0) {
                        if (!end.isAfter(t)) continue;
                        LocalDateTime from = start.isAfter(t) ? start : t;
                        Duration open = Duration.between(from, end);
                        if (rest.compareTo(open) <= 0) return toDate(from.plus(rest));
                        rest = rest.minus(open);
                        t = end;
                    } else {
                        if (!start.isBefore(t)) continue;
                        LocalDateTime to = end.isBefore(t) ? end : t;
                        Duration open = Duration.between(start, to);
                        if (rest.compareTo(open) <= 0) return toDate(to.minus(rest));
                        rest = rest.minus(open);
                        t = start;
                    }
                }
            }
            if (minutes > 0) { d = d.plusDays(1); t = d.atStartOfDay(); }
            else { t = d.atStartOfDay(); d = d.minusDays(1); }
        }
    }

    private Date toDate(LocalDateTime t) {
        return Date.from(t.atZone(zone).toInstant());
    }
}
