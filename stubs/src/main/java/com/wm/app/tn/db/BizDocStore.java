/* Stand-in for the partner-document system's document store: stored business documents in memory, by internal id. */
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class BizDocStore {
    private static final Map<String, BizDocEnvelope> DOCS = new LinkedHashMap<>();

    /** Stores a copy of the document (without its Content unless withContent); a taken internal id is an error. */
    public static void insertDocument(BizDocEnvelope env, boolean withContent) throws DatastoreException {
        if (env == null) throw new DatastoreException("no document to insert");
        String id = env.getInternalId();
        BizDocEnvelope copy = env.copy();
        if (!withContent) {
            IDataCursor c = copy.getCursor();
            IDataUtil.remove(c, "Content");
            c.destroy();
        }
        synchronized (DOCS) {
            if (DOCS.containsKey(id)) throw new DatastoreException("document " + id + " is already stored");
            DOCS.put(id, copy);
        }
    }

    /** The stored document, or null. */
    public static BizDocEnvelope getDocument(String internalId) {
        synchronized (DOCS) {
            return DOCS.get(internalId);
        }
    }

    public static boolean contains(String internalId) {
        return getDocument(internalId) != null;
    }
}
