/* Stand-in for the host's remote reference: an object coded as the String key under which a ReferenceManager keeps it. */
package com.wm.util.coder;

public interface RemoteReferenceCodable {
    String getValue();
}
