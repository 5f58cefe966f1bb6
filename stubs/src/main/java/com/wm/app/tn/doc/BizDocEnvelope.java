/* Stand-in for the partner-document system: a business document's envelope, itself an IData of its fields so paths can be evaluated on it. */
package com.wm.app.tn.doc;

import com.wm.app.tn.db.BizDocStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

/**
 * The envelope's pairs, in this order: InternalID, DocumentID, ConversationID, SenderID, ReceiverID, DocType (a
 * BizDocType), DocTimestamp (a Date), UserStatus, Attributes (a record), Content; other pairs follow. The getters read
 * the pairs, so a change made through a cursor shows in them.
 */
public class BizDocEnvelope implements IData, IDataCodable {
    public static final String[] FIELDS = {"InternalID", "DocumentID", "ConversationID", "SenderID", "ReceiverID",
        "DocType", "DocTimestamp", "UserStatus", "Attributes", "Content"};

    private IData data = IDataFactory.create();

    /** An empty envelope with a new internal id. */
    public BizDocEnvelope() {
        setIData(null);
    }

    /**
     * An envelope from the fields (the names above; DocType may be a BizDocType, a record or a type id or name, see
     * BizDocType.find). A missing InternalID is generated, a missing DocTimestamp is now, and each attribute of the
     * type that has a path and no value in Attributes is read from that path of the envelope.
     */
    public static BizDocEnvelope create(IData fields) throws IOException {
        BizDocEnvelope env = new BizDocEnvelope();
        IData d = IDataFactory.create();
        IDataCursor out = d.getCursor();
        for (String f : FIELDS) {
            IDataCursor in = fields.getCursor();
            Object v = IDataUtil.get(in, f);
            in.destroy();
            if (f.equals("DocType")) v = toType(v);
            if (f.equals("Attributes")) v = v instanceof IData ? IDataUtil.clone((IData) v) : IDataFactory.create();
            if (v != null) out.insertAfter(f, v);
        }
        IDataCursor in = fields.getCursor();
        while (in.next()) if (!isField(in.getKey())) out.insertAfter(in.getKey(), in.getValue());
        in.destroy();
        out.destroy();
        env.setIData(d);
        if (env.getDocType() == null) throw new IOException("the document has no DocType");
        if (env.getTimestamp() == null) env.put("DocTimestamp", new Date());
        IData atts = env.getAttributes();
        IDataCursor ac = atts.getCursor();
        for (BizDocAttribute a : env.getDocType().getAttributes()) {
            if (a.getPath() == null || IDataUtil.get(ac, a.getName()) != null) continue;
            Object v = IDataWmPathProcessor.getNode(env, a.getPath());
            if (v != null) IDataUtil.put(ac, a.getName(), v);
        }
        ac.destroy();
        return env;
    }

    private static boolean isField(String key) {
        for (String f : FIELDS) if (f.equals(key)) return true;
        return false;
    }

    private static BizDocType toType(Object v) throws IOException {
        if (v == null || v instanceof BizDocType) return (BizDocType) v;
        if (v instanceof IData) {
            BizDocType t = new BizDocType();
            t.setIData(IDataUtil.clone((IData) v));
            return t;
        }
        return v.toString().isBlank() ? null : BizDocType.find(v.toString().trim());
    }

    /** A copy with its own pairs (Attributes and Content copied deeply, the type shared). */
    public BizDocEnvelope copy() {
        IData d = IDataFactory.create();
        IDataCursor in = data.getCursor(), out = d.getCursor();
        while (in.next()) {
            Object v = in.getValue();
            out.insertAfter(in.getKey(), v instanceof IData && !(v instanceof BizDocType) ? IDataUtil.deepClone((IData) v) : v);
        }
        in.destroy();
        out.destroy();
        BizDocEnvelope env = new BizDocEnvelope();
        env.setIData(d);
        return env;
    }

    /** A copy under a new internal id. */
    public BizDocEnvelope copyAsNew() {
        BizDocEnvelope env = copy();
        env.put("InternalID", newId());
        return env;
    }

    public String getInternalId() {
        return text("InternalID");
    }

    public String getConversationId() {
        return text("ConversationID");
    }

    public String getSenderId() {
        return text("SenderID");
    }

    public String getReceiverId() {
        return text("ReceiverID");
    }

    public Object getUserStatus() {
        return get("UserStatus");
    }

    public Object getTimestamp() {
        return get("DocTimestamp");
    }

    public BizDocType getDocType() {
        try {
            Object v = get("DocType");
            BizDocType t = toType(v);
            if (t != v && t != null) put("DocType", t);
            return t;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The Attributes record (created empty when missing). */
    public IData getAttributes() {
        Object v = get("Attributes");
        if (v instanceof IData) return (IData) v;
        IData atts = IDataFactory.create();
        put("Attributes", atts);
        return atts;
    }

    /** Whether the document store holds a document with this internal id. */
    public boolean isPersisted() {
        return BizDocStore.contains(getInternalId());
    }

    private Object get(String key) {
        IDataCursor c = data.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v;
    }

    private String text(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    private void put(String key, Object value) {
        IDataCursor c = data.getCursor();
        if (c.first(key)) c.setValue(value);
        else {
            // keep the documented order: insert before the first later field present
            int at = java.util.Arrays.asList(FIELDS).indexOf(key);
            boolean placed = false;
            for (int i = at + 1; at >= 0 && i < FIELDS.length && !placed; i++)
                if (c.first(FIELDS[i])) {
                    c.insertBefore(key, value);
                    placed = true;
                }
            if (!placed) {
                c.last();
                c.insertAfter(key, value);
            }
        }
        c.destroy();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    public IDataCursor getCursor() {
        return data.getCursor();
    }

    public IData getIData() {
        return data;
    }

    /** Takes the pairs as the envelope's own; a missing InternalID is generated. */
    public void setIData(IData d) {
        data = d == null ? IDataFactory.create() : d;
        Object id = get("InternalID");
        if (id == null || id.toString().isBlank()) put("InternalID", newId());
    }

    public String toString() {
        BizDocType t = getDocType();
        return "BizDoc " + getInternalId() + " type " + (t == null ? null : t.getName()) + " from " + getSenderId()
            + " to " + getReceiverId() + " conversation " + getConversationId();
    }
}
