/*
 * Formats and parses dates with one SimpleDateFormat per thread, created on a thread's first call,
 * since a SimpleDateFormat instance is not safe to share between threads.
 */
package com.wm.app.prt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with a per-thread SimpleDateFormat.
 */
class ThreadLocalDateFormatAccess {

    ThreadLocal threadLocal;
    
    ThreadLocalDateFormatAccess() {
        threadLocal = new DateFormatThreadLocal();
    }

    public String format(Date d) {
        return ((SimpleDateFormat)threadLocal.get()).format(d);
    }

    public Date parse(String s) throws ParseException {
        return ((SimpleDateFormat)threadLocal.get()).parse(s);
    }

    private static class DateFormatThreadLocal extends ThreadLocal {
        protected SimpleDateFormat initialValue() {
            // The trailing "SS" is a milliseconds field after the year; parse accepts only text in
            // this layout.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy SS");
        }
    }  

}
