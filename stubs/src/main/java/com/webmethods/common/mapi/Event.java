/* Stand-in for the monitoring collector's data API: a business data event (type, time, named values) of a step. */
package com.webmethods.common.mapi;

import com.wm.app.b2b.server.HostFiles;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

public class Event {
    private String eventType;
    private long time;
    private KeyValuePair[] pairs = new KeyValuePair[0];

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setPairs(KeyValuePair[] pairs) {
        this.pairs = pairs == null ? new KeyValuePair[0] : pairs.clone();
    }

    String problem() {
        if (MapiRecord.blank(eventType)) return "a business data event has no type";
        for (KeyValuePair p : pairs)
            if (p == null || MapiRecord.blank(p.key())) return "business data event " + eventType + " has a value without a name";
        return null;
    }

    /** TYPE@time{name=value, ...}, e.g. Order/Item@2024-05-01 10:00:00.000{Price=3}. */
    @Override
    public String toString() {
        return eventType + "@" + HostFiles.timestamp(new Date(time))
            + Arrays.stream(pairs).map(String::valueOf).collect(Collectors.joining(", ", "{", "}"));
    }
}
