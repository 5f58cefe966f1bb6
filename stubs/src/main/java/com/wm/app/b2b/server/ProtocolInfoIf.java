/* Stand-in for the host: how a service was reached (e.g. property "trgr" = the trigger that delivered the document). */
package com.wm.app.b2b.server;

import java.util.concurrent.ConcurrentHashMap;

public class ProtocolInfoIf {
    private final ConcurrentHashMap<String, Object> props = new ConcurrentHashMap<>();

    public Object getProtocolProperty(String key) {
        return props.get(key);
    }

    public void setProtocolProperty(String key, Object value) {
        if (value == null) props.remove(key);
        else props.put(key, value);
    }
}
