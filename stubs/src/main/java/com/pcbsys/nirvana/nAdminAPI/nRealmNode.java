/* Stand-in for the messaging realm admin API: an admin connection to a realm, its namespace as folders and channel leaves. */
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.base.nRealmServer;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nSessionAttributes;

import java.util.Enumeration;

public class nRealmNode extends nContainer {
    private final nRealmServer realm;
    private boolean closed;

    public nRealmNode(nSessionAttributes attrs) {
        super(attrs.getUrl());
        this.realm = nRealmServer.at(attrs.getUrl());
    }

    /** Returns once the namespace is loaded (held in memory here, so at once). */
    public void waitForNameSpace() {
        check();
    }

    /** The realm's top-level folders and channels, as they are now; a channel "/a/b" is leaf b in folder a. */
    public synchronized Enumeration getNodes() {
        check();
        nodes.clear();
        for (String key : realm.channelKeys()) {
            nChannelAttributes a = realm.findChannel(key);
            if (a == null) continue;
            String[] parts = key.split("/");
            nContainer c = this;
            for (int i = 0; i < parts.length - 1; i++) if (!parts[i].isEmpty()) c = c.folder(parts[i]);
            c.nodes.add(new nLeafNode(realm, a));
        }
        return super.getNodes();
    }

    public synchronized void close() {
        closed = true;
    }

    private synchronized void check() {
        if (closed) throw new IllegalStateException("admin connection to " + getName() + " is closed");
    }
}
