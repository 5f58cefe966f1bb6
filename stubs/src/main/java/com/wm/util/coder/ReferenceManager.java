/* Stand-in for the host's reference manager: keeps objects under String keys so coders can pass references instead of values. */
package com.wm.util.coder;

public abstract class ReferenceManager {
    public abstract Object get(String key);

    public abstract void put(String key, Object value);
}
