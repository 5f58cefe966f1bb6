/* Stand-in for the host's string codable: an object that is coded as the value it returns. */
package com.wm.util.coder;

public interface StringCodable {
    Object getValue();
}
