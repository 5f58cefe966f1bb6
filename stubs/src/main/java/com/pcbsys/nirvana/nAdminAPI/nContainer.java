/* Stand-in for the messaging realm admin API: a folder of a realm's namespace, holding folders and channel leaves. */
package com.pcbsys.nirvana.nAdminAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class nContainer {
    private final String name;
    final List<Object> nodes = new ArrayList<>();

    nContainer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The folders (nContainer) and channels (nLeafNode) in it. */
    public Enumeration getNodes() {
        return Collections.enumeration(new ArrayList<>(nodes));
    }

    /** The child folder of that name, created when missing. */
    nContainer folder(String child) {
        for (Object o : nodes) if (o instanceof nContainer && ((nContainer) o).getName().equals(child)) return (nContainer) o;
        nContainer c = new nContainer(child);
        nodes.add(c);
        return c;
    }

    public String toString() {
        return name;
    }
}
