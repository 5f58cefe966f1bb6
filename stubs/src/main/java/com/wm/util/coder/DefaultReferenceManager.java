/* Stand-in for the host's default reference manager: an in-memory, thread-safe map from key to object. */
package com.wm.util.coder;

import java.util.HashMap;
import java.util.Map;

public class DefaultReferenceManager extends ReferenceManager {
    private final Map<String, Object> refs = new HashMap<>();

    public synchronized Object get(String key) {
        return refs.get(key);
    }

    public synchronized void put(String key, Object value) {
        refs.put(key, value);
    }
}
