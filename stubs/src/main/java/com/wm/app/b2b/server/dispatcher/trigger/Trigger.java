/* Stand-in for the host: a messaging trigger, which holds back or delivers the documents of its subscriptions by its retrieval and processing state. */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Trigger extends NSTrigger {
    /** A subscription of the trigger: documents of a type go to a service. */
    public record Condition(String documentType, String service) {}

    private record Delivery(String documentType, String service, IData document) {}

    private final List<Condition> conditions = new CopyOnWriteArrayList<>();
    private volatile boolean executeEnabled = true;
    private volatile boolean inDoubtDetection;
    private volatile NSName resolverService;
    private volatile long maxConcurrentThreads = 10;
    private volatile long maxDocsPrefetch = 10;
    private volatile long minDocsPrefetch = 4;

    // guarded by this: documents not yet retrieved, retrieved ones waiting for a thread, running deliveries
    private final ArrayDeque<Delivery> waiting = new ArrayDeque<>();
    private final ArrayDeque<Delivery> queued = new ArrayDeque<>();
    private int running;
    private boolean retrievalSuspended;
    private boolean processingSuspended;

    public Trigger(NSName name) {
        super(name);
    }

    public long getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    /** How many retrieved documents the trigger's local queue holds at most. */
    public long getMaxDocsPrefetch() {
        return maxDocsPrefetch;
    }

    /** The local queue is refilled when it holds this many documents or fewer. */
    public long getMinDocsPrefetch() {
        return minDocsPrefetch;
    }

    public boolean isExecuteEnabled() {
        return executeEnabled;
    }

    public boolean isInDoubtDetection() {
        return inDoubtDetection;
    }

    public NSName getResolverServiceName() {
        return resolverService;
    }

    public List<Condition> getConditions() {
        return new ArrayList<>(conditions);
    }

    public void addCondition(String documentType, String service) {
        conditions.add(new Condition(documentType, service));
    }

    /**
     * Settings from a subscriptions line: enabled, inDoubtDetection (true/false), resolverService (a service
     * name), maxConcurrentThreads, maxDocsPrefetch, minDocsPrefetch (whole numbers). Throws
     * IllegalArgumentException for an unknown key or a bad value, leaving the other settings set.
     */
    public void configure(Map<String, String> settings) {
        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = e.getValue().trim();
            try {
                switch (e.getKey()) {
                    case "enabled" -> executeEnabled = bool(v);
                    case "inDoubtDetection" -> inDoubtDetection = bool(v);
                    case "resolverService" -> resolverService = v.isEmpty() ? null : NSName.create(v);
                    case "maxConcurrentThreads" -> maxConcurrentThreads = positive(v);
                    case "maxDocsPrefetch" -> maxDocsPrefetch = positive(v);
                    case "minDocsPrefetch" -> minDocsPrefetch = Long.parseLong(v);
                    default -> bad.add("unknown setting " + e.getKey());
                }
            } catch (IllegalArgumentException x) {
                bad.add("bad value for " + e.getKey() + ": " + v);
            }
        }
        if (minDocsPrefetch < 0 || minDocsPrefetch >= maxDocsPrefetch) {
            bad.add("minDocsPrefetch " + minDocsPrefetch + " must be at least 0 and below maxDocsPrefetch " + maxDocsPrefetch);
            minDocsPrefetch = Math.max(0, maxDocsPrefetch / 2 - 1);
        }
        if (!bad.isEmpty()) throw new IllegalArgumentException(String.join("; ", bad));
    }

    private static boolean bool(String v) {
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) return Boolean.parseBoolean(v);
        throw new IllegalArgumentException(v);
    }

    private static long positive(String v) {
        long n = Long.parseLong(v);
        if (n < 1) throw new IllegalArgumentException(v);
        return n;
    }

    public synchronized boolean isRetrievalSuspended() {
        return retrievalSuspended;
    }

    public synchronized boolean isProcessingSuspended() {
        return processingSuspended;
    }

    public void setRetrievalSuspended(boolean suspended) {
        synchronized (this) {
            retrievalSuspended = suspended;
        }
        Server.log("Info", "trigger " + this + ": document retrieval " + (suspended ? "suspended" : "resumed"));
        pump();
    }

    public void setProcessingSuspended(boolean suspended) {
        synchronized (this) {
            processingSuspended = suspended;
        }
        Server.log("Info", "trigger " + this + ": document processing " + (suspended ? "suspended" : "resumed"));
        pump();
    }

    /** Counts of documents not yet retrieved, retrieved and waiting for a thread, and being processed. */
    public synchronized int[] getDocumentCounts() {
        return new int[] {waiting.size(), queued.size(), running};
    }

    /**
     * Takes a document for the subscribed service: it runs on a pool thread at once unless retrieval or
     * processing is suspended or the trigger's threads are busy, in which case it waits its turn (in order).
     * A trigger whose execution is disabled takes no documents.
     */
    public void deliver(String documentType, String service, IData document) {
        if (!executeEnabled) {
            Server.log("Warning", "trigger " + this + " is disabled: document of type " + documentType + " not delivered to " + service);
            return;
        }
        synchronized (this) {
            waiting.add(new Delivery(documentType, service, document));
        }
        pump();
    }

    /** Retrieves documents into the local queue and starts as many as the free threads allow. */
    private void pump() {
        List<Delivery> start = new ArrayList<>();
        synchronized (this) {
            boolean moved = true;
            while (moved) {
                moved = false;
                if (!retrievalSuspended && queued.size() <= minDocsPrefetch)
                    while (!waiting.isEmpty() && queued.size() < maxDocsPrefetch) {
                        queued.add(waiting.poll());
                        moved = true;
                    }
                while (!processingSuspended && !queued.isEmpty() && running < maxConcurrentThreads) {
                    start.add(queued.poll());
                    running++;
                    moved = true;
                }
            }
        }
        for (Delivery d : start) run(d);
    }

    /**
     * Runs the service on a pool thread with a pipeline holding the document under its type's name; property "trgr" names the trigger.
     * With in-doubt detection, a document delivered again (_env/redelivered true) first goes, in a pipeline like the service's, to the resolver
     * service, and one it answers status DUPLICATE is dropped.
     */
    private void run(Delivery d) {
        IData pipe = IDataFactory.create(new Object[][] {{d.documentType(), d.document()}});
        String name = getNSName().getFullName();
        Session session = new Session("trigger " + name);
        session.setUser(UserManager.getUser(UserManager.ADMINISTRATOR));
        ServiceThread st = new ServiceThread(NSName.create(d.service()), session, pipe);
        ProtocolInfoIf info = new ProtocolInfoIf();
        info.setProtocolProperty("trgr", name);
        st.setProtocolInfoIf(info);
        ThreadManager.runTarget(new Thread("trigger " + name + " -> " + d.service()) {
            public void run() {
                try {
                    if (!duplicate(d, session, info)) st.run();
                } finally {
                    synchronized (Trigger.this) {
                        running--;
                    }
                    pump();
                }
            }
        });
    }

    private boolean duplicate(Delivery d, Session session, ProtocolInfoIf info) {
        IData env = IDataUtil.getIData(d.document().getCursor(), "_env"); // the stand-in's cursors need no destroy
        if (!inDoubtDetection || resolverService == null || env == null || !IDataUtil.getBoolean(env.getCursor(), "redelivered")) return false;
        ServiceThread rs = new ServiceThread(resolverService, session, IDataFactory.create(new Object[][] {{d.documentType(), IDataUtil.deepClone(d.document())}}));
        rs.setProtocolInfoIf(info);
        rs.run();
        boolean dup = rs.getOutput() != null && "DUPLICATE".equals(IDataUtil.getString(rs.getOutput().getCursor(), "status"));
        if (dup) Server.log("Info", "trigger " + this + ": " + resolverService + " finds the redelivered document of type " + d.documentType() + " a duplicate: not delivered to " + d.service());
        return dup;
    }
}
