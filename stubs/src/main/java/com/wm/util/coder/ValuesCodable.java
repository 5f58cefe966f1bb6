/* Stand-in for the host's values codable: an object that is coded as the values object it returns. */
package com.wm.util.coder;

public interface ValuesCodable {
    Object getValues();
}
