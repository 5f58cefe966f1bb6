/* Stand-in for the host: a field of a document type (name, type, dimensions, the record that holds it). */
package com.wm.lang.ns;

public class NSField extends NSNode {
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECORDREF = 4;
    public static final int DIM_SCALAR = 0;
    public static final int DIM_ARRAY = 1;
    public static final int DIM_TABLE = 2;

    private final String name;
    private final int type;
    private final int dimensions;
    private NSRecord parent;

    public NSField(String name, int type, int dimensions) {
        this(null, name, type, dimensions);
    }

    protected NSField(NSName nodeName, String name, int type, int dimensions) {
        super(nodeName);
        this.name = name;
        this.type = type;
        this.dimensions = dimensions;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getDimensions() {
        return dimensions;
    }

    public NSRecord getParentRecord() {
        return parent;
    }

    void setParentRecord(NSRecord parent) {
        this.parent = parent;
    }

    /** "name;type;dims" of each enclosing field below the document type, then of this field, e.g. "a;2;0b;1;0". */
    public String getPath() {
        String own = name + ";" + type + ";" + dimensions;
        return parent == null || parent.getParentRecord() == null ? own : parent.getPath() + own;
    }
}
