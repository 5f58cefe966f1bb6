/* Stand-in for the host: a trigger node, which delivers documents of the types it subscribes to to services. */
package com.wm.lang.ns;

public class NSTrigger extends NSNode {
    public NSTrigger(NSName name) {
        super(name);
    }
}
