/* Stand-in for the host: a node of the namespace (service, document type, trigger). */
package com.wm.lang.ns;

public abstract class NSNode {
    private final NSName name;

    protected NSNode(NSName name) {
        this.name = name;
    }

    /** The node's name; null for a field inside a document type. */
    public NSName getNSName() {
        return name;
    }

    public String toString() {
        return name == null ? super.toString() : name.getFullName();
    }
}
