/* Stand-in for the messaging realm admin API: a channel of a realm's namespace, with its attributes and ACL. */
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.base.nRealmServer;
import com.pcbsys.nirvana.client.nChannelAttributes;

public class nLeafNode {
    private final nRealmServer realm;
    private final nChannelAttributes attrs;

    nLeafNode(nRealmServer realm, nChannelAttributes attrs) {
        this.realm = realm;
        this.attrs = attrs;
    }

    public nChannelAttributes getAttributes() {
        return attrs.clone();
    }

    public boolean isChannel() {
        return true;
    }

    /** A copy of the channel's ACL; change it and hand it to setACLs. */
    public nACL getACLs() throws nNodeException {
        nACL acl = realm.getACL(attrs.getName());
        if (acl == null) throw new nNodeException("channel " + attrs.getName() + " no longer exists on " + realm.getUrl());
        return acl;
    }

    public void setACLs(nACL acl) throws nNodeException {
        if (!realm.setACL(attrs.getName(), acl)) throw new nNodeException("channel " + attrs.getName() + " no longer exists on " + realm.getUrl());
    }

    public String toString() {
        return attrs.getName();
    }
}
