/* Stand-in for the monitoring collector's data API: a process instance id made of named key parts. */
package com.webmethods.common.mapi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ProcessInstanceId {
    private final Map<String, String> keys = new LinkedHashMap<>();

    public void addKey(String name, String value) {
        keys.put(name, value);
    }

    /** True when no key part has a name and a non-empty value. */
    boolean isEmpty() {
        return keys.entrySet().stream().noneMatch(e -> e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty());
    }

    /** The key parts as name=value, comma separated, e.g. InstanceID=abc. */
    @Override
    public String toString() {
        return keys.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }
}
