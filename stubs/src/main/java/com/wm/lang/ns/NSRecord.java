/* Stand-in for the host: a document type (a namespace node) or a document field inside one. */
package com.wm.lang.ns;

import java.util.ArrayList;

public class NSRecord extends NSField {
    private final ArrayList<NSField> fields = new ArrayList<>();

    /** A document type node. */
    public NSRecord(NSName name) {
        super(name, name.getFullName(), FIELD_RECORD, DIM_SCALAR);
    }

    /** A document field inside a record. */
    public NSRecord(String name, int dimensions) {
        super(null, name, FIELD_RECORD, dimensions);
    }

    public NSField[] getFields() {
        synchronized (fields) {
            return fields.toArray(new NSField[0]);
        }
    }

    public void addField(NSField field) {
        field.setParentRecord(this);
        synchronized (fields) {
            fields.add(field);
        }
    }
}
