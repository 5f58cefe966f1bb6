/* Stand-in for the partner-document system: an attribute a document type defines, optionally read from a path of the document. */
package com.wm.app.tn.doc;

public class BizDocAttribute {
    private final String name, path;

    public BizDocAttribute(String name, String path) {
        this.name = name;
        this.path = path == null || path.isBlank() ? null : path.trim();
    }

    public String getName() {
        return name;
    }

    /** Where the value is read from when a received document does not give it: a path on the envelope (e.g. Content/PO/Number), or null. */
    public String getPath() {
        return path;
    }

    public String toString() {
        return path == null ? name : name + "=" + path;
    }
}
