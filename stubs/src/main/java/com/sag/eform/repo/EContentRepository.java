/* Stand-in for the content server client: content servers kept in memory, one per host:port, holding nodes, listeners and document filters. */
package com.sag.eform.repo;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A listener or filter belongs to the configuration that created it (the CSP friendly name) and
 * is listed under "owner;name". A new listener is off ("No") and publishes through publishCSPDoc.
 * Login and password are not checked.
 */
public class EContentRepository extends IContentRepository {
    private static final Map<String, ContentServer> SERVERS = new ConcurrentHashMap<>();

    private final String serverName;
    private final String host;
    private final String port;
    private volatile ContentServer server;

    public EContentRepository(String serverName, String host, String port, String login, String password) throws IOException {
        this.serverName = serverName;
        this.host = host;
        this.port = port;
        getRepo();
    }

    /** Connects (again) to the content server at host:port; host names that resolve to one address reach one server. */
    public void getRepo() throws IOException {
        if (host == null || host.isEmpty() || port == null || !port.matches("\\d+"))
            throw new IOException("no content server address for " + serverName + " (host " + host + ", port " + port + ")");
        server = SERVERS.computeIfAbsent(InetAddress.getByName(host).getHostAddress() + ":" + port, ContentServer::new);
    }

    public boolean isLive() {
        return server != null;
    }

    @Override
    public void disconnect() {
        server = null;
    }

    /** Names the node id on the server. */
    public void addNode(String nodeId, String nodeName) throws IOException {
        ContentServer s = connected();
        synchronized (s) {
            s.nodes.put(nodeId, nodeName);
        }
    }

    /** The names of the known nodes among nodeIds, ';' between them; null when none is known. */
    public String getNodeNames(String[] nodeIds) throws IOException {
        ContentServer s = connected();
        StringJoiner names = new StringJoiner(";");
        synchronized (s) {
            if (nodeIds != null) for (String id : nodeIds) if (id != null && s.nodes.containsKey(id.trim())) names.add(s.nodes.get(id.trim()));
        }
        return names.length() == 0 ? null : names.toString();
    }

    /** Creates the listener owner;name watching the given nodes; returns its content id. */
    public String createListener(String owner, String name, String... nodeIds) throws IOException {
        return create(owner, name, true, nodeIds).contentId;
    }

    /** Creates the document filter owner;name for a document type; returns its content id. */
    public String createFilter(String owner, String name, String docType) throws IOException {
        Entry e = create(owner, name, false, new String[0]);
        e.docTypes = docType;
        return e.contentId;
    }

    /** Switches a listener on ("Yes") or off ("No"). */
    public void updateListener(String contentId, String enable) throws IOException {
        if (!"Yes".equals(enable) && !"No".equals(enable)) throw new IllegalArgumentException("enable must be Yes or No, not " + enable);
        listener(contentId).enable = enable;
    }

    /** The document type a listener publishes. */
    public void updateListenerDocType(String contentId, String docType) throws IOException {
        listener(contentId).docTypes = docType;
    }

    /** The service a listener publishes through (publishCSPSignal, publishCSPSignalAndDoc). */
    public void updateListenerForSignal(String contentId, String serviceName) throws IOException {
        listener(contentId).serviceName = serviceName;
    }

    /** A copy of each listener of the owner: friendlyName, contentID, docTypes, nodeIDs, enable, serviceName (no search index settings). */
    public List<IData> listAllListenersIData(String owner) throws IOException {
        return list(owner, true);
    }

    /** A copy of each document filter of the owner: friendlyName, contentID, docTypes. */
    public List<IData> listAllFiltersIData(String owner) throws IOException {
        return list(owner, false);
    }

    private ContentServer connected() throws IOException {
        ContentServer s = server;
        if (s == null) throw new IOException("not connected to content server " + serverName);
        return s;
    }

    private Entry create(String owner, String name, boolean listener, String[] nodeIds) throws IOException {
        if (owner == null || name == null || name.isEmpty()) throw new IllegalArgumentException("a listener or filter needs an owner and a name");
        ContentServer s = connected();
        synchronized (s) {
            String full = owner + ";" + name;
            for (Entry e : s.entries.values())
                if (e.friendlyName.equals(full) && e.listener == listener) throw new IllegalArgumentException(full + " exists on " + s.address);
            Entry e = new Entry(String.valueOf(++s.lastId), owner, full, listener, nodeIds == null ? new String[0] : nodeIds.clone());
            s.entries.put(e.contentId, e);
            return e;
        }
    }

    private Entry listener(String contentId) throws IOException {
        ContentServer s = connected();
        synchronized (s) {
            Entry e = s.entries.get(contentId);
            if (e == null || !e.listener) throw new IOException("no listener with content id " + contentId + " on " + s.address);
            return e;
        }
    }

    private List<IData> list(String owner, boolean listeners) throws IOException {
        ContentServer s = connected();
        List<IData> out = new ArrayList<>();
        synchronized (s) {
            for (Entry e : s.entries.values()) {
                if (e.listener != listeners || !e.owner.equals(owner)) continue;
                IData d = IDataFactory.create();
                IDataCursor c = d.getCursor();
                IDataUtil.put(c, "friendlyName", e.friendlyName);
                IDataUtil.put(c, "contentID", e.contentId);
                IDataUtil.put(c, "docTypes", e.docTypes);
                if (listeners) {
                    IDataUtil.put(c, "nodeIDs", e.nodeIds.clone());
                    IDataUtil.put(c, "enable", e.enable);
                    IDataUtil.put(c, "serviceName", e.serviceName);
                }
                c.destroy();
                out.add(d);
            }
        }
        return out;
    }

    private static final class ContentServer {
        final String address;
        final Map<String, String> nodes = new LinkedHashMap<>();
        final Map<String, Entry> entries = new LinkedHashMap<>();
        int lastId;

        ContentServer(String address) {
            this.address = address;
        }
    }

    private static final class Entry {
        final String contentId, owner, friendlyName;
        final boolean listener;
        final String[] nodeIds;
        volatile String docTypes = "", enable = "No", serviceName = "publishCSPDoc";

        Entry(String contentId, String owner, String friendlyName, boolean listener, String[] nodeIds) {
            this.contentId = contentId;
            this.owner = owner;
            this.friendlyName = friendlyName;
            this.listener = listener;
            this.nodeIds = nodeIds;
        }
    }
}
