/* Stand-in for a messaging realm server: realms held in memory by URL, each with its channels, their ACLs and its JNDI bindings. */
package com.pcbsys.nirvana.base;

import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.nAdminAPI.nACL;
import com.pcbsys.nirvana.nAdminAPI.nACLEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class nRealmServer {
    /** The group every new channel's ACL holds an entry for, without full privileges. */
    public static final String EVERYONE = "Everyone";
    private static final Map<String, nRealmServer> REALMS = new ConcurrentHashMap<>();

    private final String url;
    private final Map<String, nChannelAttributes> channels = new LinkedHashMap<>();
    private final Map<String, nACL> acls = new LinkedHashMap<>();
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    private nRealmServer(String url) {
        this.url = url;
    }

    /** The realm at the URL (the first of a comma-separated list), started on first use. */
    public static nRealmServer at(String url) {
        String u = url.split(",")[0].trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return REALMS.computeIfAbsent(u.toLowerCase(java.util.Locale.ROOT), nRealmServer::new);
    }

    /** The channel key: its name without leading slashes. */
    public static String key(String channelName) {
        String k = channelName == null ? "" : channelName.trim();
        while (k.startsWith("/")) k = k.substring(1);
        return k;
    }

    public String getUrl() {
        return url;
    }

    /** Creates the channel, with an ACL holding an Everyone entry; an existing name is an IllegalStateException. */
    public synchronized void createChannel(nChannelAttributes attrs) {
        String k = key(attrs.getName());
        if (k.isEmpty()) throw new IllegalArgumentException("a channel needs a name");
        if (channels.containsKey(k)) throw new IllegalStateException("channel " + attrs.getName() + " already exists on " + url);
        channels.put(k, attrs.clone());
        nACL acl = new nACL();
        acl.add(new nACLEntry(EVERYONE));
        acls.put(k, acl);
    }

    /** A copy of the channel's attributes, or null. */
    public synchronized nChannelAttributes findChannel(String name) {
        nChannelAttributes a = channels.get(key(name));
        return a == null ? null : a.clone();
    }

    /** The channels' keys, in creation order. */
    public synchronized List<String> channelKeys() {
        return new ArrayList<>(channels.keySet());
    }

    /** A copy of the channel's ACL, or null when there is no such channel. */
    public synchronized nACL getACL(String name) {
        nACL a = acls.get(key(name));
        return a == null ? null : a.clone();
    }

    /** Replaces the channel's ACL with a copy of acl; false when there is no such channel. */
    public synchronized boolean setACL(String name, nACL acl) {
        if (!channels.containsKey(key(name))) return false;
        acls.put(key(name), acl.clone());
        return true;
    }

    /** Binds the object under the name; false when the name is bound already. */
    public synchronized boolean bind(String name, Object o, boolean replace) {
        if (!replace && bindings.containsKey(name)) return false;
        bindings.put(name, o);
        return true;
    }

    public synchronized Object lookup(String name) {
        return bindings.get(name);
    }

    public synchronized boolean isBound(String name) {
        return bindings.containsKey(name);
    }

    public synchronized boolean unbind(String name) {
        return bindings.remove(name) != null;
    }
}
