/* Stand-in for the messaging realm client: a session to a realm that finds and creates channels. */
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.base.nRealmServer;

public class nSession {
    private final nSessionAttributes attrs;
    private nRealmServer realm;
    private boolean closed;

    nSession(nSessionAttributes attrs) {
        this.attrs = attrs;
    }

    /** Connects to the realm. */
    public synchronized void init() throws nSecurityException {
        if (closed) throw new IllegalStateException("session to " + attrs.getUrl() + " is closed");
        realm = nRealmServer.at(attrs.getUrl());
    }

    /** Finds the channel by its name; returns a copy of its stored attributes. */
    public nChannelAttributes findChannel(nChannelAttributes nca) throws nChannelNotFoundException {
        nChannelAttributes found = realm().findChannel(nca.getName());
        if (found == null) throw new nChannelNotFoundException("channel " + nca.getName() + " not found on " + attrs.getUrl());
        return found;
    }

    /** Creates the channel; an existing name is an IllegalStateException. */
    public void createChannel(nChannelAttributes nca) {
        realm().createChannel(nca);
    }

    public synchronized void close() {
        closed = true;
        realm = null;
    }

    private synchronized nRealmServer realm() {
        if (closed) throw new IllegalStateException("session to " + attrs.getUrl() + " is closed");
        if (realm == null) throw new IllegalStateException("session to " + attrs.getUrl() + " is not initialised");
        return realm;
    }
}
