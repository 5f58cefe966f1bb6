/* Stand-in for the partner-document system's document store: stored business documents in memory, by internal id, with their activity. */
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BizDocStore {
    private static final Map<String, BizDocEnvelope> DOCS = new LinkedHashMap<>();
    private static final Map<String, List<String>> ACTIVITY = new LinkedHashMap<>();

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
        addActivity(id, "stored");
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

    /** The stored documents of the conversation, oldest first. */
    public static List<BizDocEnvelope> getDocumentsByConversation(String conversationId) {
        List<BizDocEnvelope> out = new ArrayList<>();
        synchronized (DOCS) {
            for (BizDocEnvelope e : DOCS.values()) if (conversationId != null && conversationId.equals(e.getConversationId())) out.add(e);
        }
        return out;
    }

    /** Appends a line ("received", "delivered via svc" ...) to the document's activity log. */
    public static void addActivity(String internalId, String what) {
        synchronized (DOCS) {
            ACTIVITY.computeIfAbsent(internalId, k -> new ArrayList<>()).add(new Date() + " " + what);
        }
    }

    /** The document's activity lines, oldest first. */
    public static List<String> getActivity(String internalId) {
        synchronized (DOCS) {
            List<String> l = ACTIVITY.get(internalId);
            return l == null ? Collections.emptyList() : new ArrayList<>(l);
        }
    }
}
