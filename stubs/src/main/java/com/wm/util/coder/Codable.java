/* Stand-in for the host's keyed codable: an object made of named values, rebuilt through a no-argument constructor. */
package com.wm.util.coder;

public interface Codable {
    String[] getValueKeys();

    Object getValue(String key);

    void setValue(String key, Object value);
}
