/* Stand-in for the monitoring collector's data API: one named value of a business data event. */
package com.webmethods.common.mapi;

public class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String key() {
        return key;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
