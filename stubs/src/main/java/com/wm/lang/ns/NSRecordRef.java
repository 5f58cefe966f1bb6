/* Stand-in for the host: a document field whose fields are those of another document type. */
package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;

public class NSRecordRef extends NSField {
    private final NSName target;

    public NSRecordRef(String name, NSName target, int dimensions) {
        super(null, name, FIELD_RECORDREF, dimensions);
        this.target = target;
    }

    /** The referenced document type's fields; none when it is not in the namespace. */
    public NSField[] getFields() {
        Object node = Namespace.current().getNode(target);
        return node instanceof NSRecord ? ((NSRecord) node).getFields() : new NSField[0];
    }
}
