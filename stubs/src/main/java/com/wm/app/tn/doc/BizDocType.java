/* Stand-in for the partner-document system: a document type (TypeID, TypeName and its attributes), defined in config/tn.cnf or ad hoc. */
package com.wm.app.tn.doc;

import com.wm.app.tn.db.TNSettings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.util.Properties;

/**
 * Its pairs: TypeID, TypeName and Attributes (a record: attribute name to the path it is read from, "" for none).
 * A type without an Attributes record (one not defined in the settings) is open: it accepts every attribute name.
 * Settings: doctype.<TypeID>.name=<TypeName>, doctype.<TypeID>.attributes=<name>[=<path>],...
 */
public class BizDocType implements IData, IDataCodable {
    private IData data = IDataFactory.create();

    public BizDocType() {
    }

    public BizDocType(String id, String name, IData attributes) {
        IDataCursor c = data.getCursor();
        c.insertAfter("TypeID", id);
        c.insertAfter("TypeName", name);
        if (attributes != null) c.insertAfter("Attributes", attributes);
        c.destroy();
    }

    /** The type with this id or, failing that, this name in the settings; otherwise an open type with id and name idOrName. */
    public static BizDocType find(String idOrName) throws IOException {
        Properties p = TNSettings.load();
        String id = null;
        if (p.getProperty("doctype." + idOrName + ".name") != null || p.getProperty("doctype." + idOrName + ".attributes") != null) id = idOrName;
        else for (String k : p.stringPropertyNames())
            if (k.startsWith("doctype.") && k.endsWith(".name") && idOrName.equals(p.getProperty(k).trim()))
                id = k.substring(8, k.length() - 5);
        if (id == null) return new BizDocType(idOrName, idOrName, null);
        IData atts = IDataFactory.create();
        IDataCursor c = atts.getCursor();
        for (String a : TNSettings.list(p, "doctype." + id + ".attributes")) {
            int eq = a.indexOf('=');
            IDataUtil.put(c, eq < 0 ? a : a.substring(0, eq), eq < 0 ? "" : a.substring(eq + 1));
        }
        c.destroy();
        String name = p.getProperty("doctype." + id + ".name");
        return new BizDocType(id, name == null ? id : name.trim(), atts);
    }

    public String getId() {
        return text("TypeID");
    }

    public String getName() {
        return text("TypeName");
    }

    /** The attribute the type defines under this name (any name for an open type), or null. */
    public BizDocAttribute getAttribute(String name) {
        if (name == null) return null;
        IData atts = attributes();
        if (atts == null) return new BizDocAttribute(name, null);
        IDataCursor c = atts.getCursor();
        try {
            return c.first(name) ? new BizDocAttribute(name, String.valueOf(c.getValue())) : null;
        } finally {
            c.destroy();
        }
    }

    /** The attributes the type defines; empty for an open type. */
    public BizDocAttribute[] getAttributes() {
        IData atts = attributes();
        if (atts == null) return new BizDocAttribute[0];
        java.util.List<BizDocAttribute> out = new java.util.ArrayList<>();
        IDataCursor c = atts.getCursor();
        while (c.next()) out.add(new BizDocAttribute(c.getKey(), String.valueOf(c.getValue())));
        c.destroy();
        return out.toArray(new BizDocAttribute[0]);
    }

    private IData attributes() {
        IDataCursor c = data.getCursor();
        Object v = IDataUtil.get(c, "Attributes");
        c.destroy();
        return v instanceof IData ? (IData) v : null;
    }

    private String text(String key) {
        IDataCursor c = data.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v == null ? null : v.toString();
    }

    public IDataCursor getCursor() {
        return data.getCursor();
    }

    public IData getIData() {
        return data;
    }

    public void setIData(IData d) {
        data = d == null ? IDataFactory.create() : d;
    }

    public String toString() {
        return getName() + " (" + getId() + ")";
    }
}
