/* Stand-in for the host's port manager: the listener ports (e.g. "HTTPListener@15006") and the services (nodes) each one lets through, in memory. */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PortManager {
    private static final Map<String, Set<String>> PORTS = new LinkedHashMap<>();

    /** Adds (and so enables) the port; a port already there keeps its nodes. */
    public static synchronized void addPort(String port) {
        if (port == null || port.trim().isEmpty()) throw new IllegalArgumentException("no port key given");
        PORTS.computeIfAbsent(port, k -> new LinkedHashSet<>());
    }

    public static synchronized boolean isPortEnabled(String port) {
        return PORTS.containsKey(port);
    }

    /** Lets the service (or folder) node through the port, which must have been added. */
    public static synchronized void addNode(String port, String node) {
        Set<String> nodes = PORTS.get(port);
        if (nodes == null) throw new IllegalArgumentException("no port " + port);
        if (node == null || node.trim().isEmpty()) throw new IllegalArgumentException("no node given for port " + port);
        nodes.add(NSName.create(node).getFullName());
    }

    public static synchronized boolean containsNode(String port, NSName node) {
        Set<String> nodes = PORTS.get(port);
        return nodes != null && node != null && nodes.contains(node.getFullName());
    }

    /** The port's nodes in the order added; null when there is no such port. */
    public static synchronized String[] getNodes(String port) {
        Set<String> nodes = PORTS.get(port);
        return nodes == null ? null : nodes.toArray(new String[0]);
    }
}
