/* Stand-in for the content server client: content servers, one per host:port, holding nodes, listeners and document filters read from <watt.server.home>/config/contentserver.cnf. */
package com.sag.eform.repo;

import com.wm.app.b2b.server.HostFiles;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A server's nodes, listeners and filters are read from the settings file when it is first reached;
 * what the engine changes afterwards is kept in memory. Settings (a properties file):
 * <pre>
 * &lt;host&gt;/&lt;port&gt;.node.&lt;id&gt;=&lt;name&gt;
 * &lt;host&gt;/&lt;port&gt;.listener.&lt;owner&gt;;&lt;name&gt;=&lt;node id&gt;,...
 * &lt;host&gt;/&lt;port&gt;.filter.&lt;owner&gt;;&lt;name&gt;=&lt;document type&gt;
 * </pre>
 * A listener or filter belongs to its owner (the CSP friendly name) and is listed under
 * "owner;name". A listener is off ("No") and publishes through publishCSPDoc until it is updated.
 * Login and password are not checked.
 */
public class EContentRepository extends IContentRepository {
    private static final Map<String, ContentServer> SERVERS = new HashMap<>();
    private static final Pattern KEY = Pattern.compile("([^/]+)/(\\d+)\\.(?:node\\.(.+)|(listener|filter)\\.(([^;]+);.+))");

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
        server = reach(address(host, port));
    }

    private static String address(String host, String port) throws IOException {
        return InetAddress.getByName(host).getHostAddress() + ":" + port;
    }

    /** The server at the address, its nodes, listeners and filters read from the settings file the first time. */
    private static synchronized ContentServer reach(String address) throws IOException {
        ContentServer s = SERVERS.get(address);
        if (s != null) return s;
        s = new ContentServer(address);
        Properties p = HostFiles.readProperties(HostFiles.configFile("contentserver.cnf"));
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            Matcher m = KEY.matcher(key);
            if (!m.matches()) throw new IOException("content server settings: bad key " + key);
            if (!address(m.group(1), m.group(2)).equals(address)) continue;
            String value = p.getProperty(key).trim();
            if (m.group(3) != null) {
                s.nodes.put(m.group(3), value);
            } else {
                boolean listener = m.group(4).equals("listener");
                Entry e = new Entry(String.valueOf(++s.lastId), m.group(6), m.group(5), listener, listener ? value.split("\\s*,\\s*") : new String[0]);
                if (!listener) e.docTypes = value;
                s.entries.put(e.contentId, e);
            }
        }
        SERVERS.put(address, s);
        return s;
    }

    public boolean isLive() {
        return server != null;
    }

    @Override
    public void disconnect() {
        server = null;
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
