/* Stand-in for the host: the name of a namespace node, "folder.subfolder:node". */
package com.wm.lang.ns;

public final class NSName {
    /** Characters a node name may not contain (they separate or quote names, or are not allowed in file names). */
    public static final char[] ILLEGAL_CHARS = {' ', '\t', '.', ':', '/', '\\', '-', '+', '*', '?', '!', '@', '#', '$', '%',
        '^', '&', '(', ')', '[', ']', '{', '}', '<', '>', '|', ';', ',', '\'', '"', '`', '~', '='};

    private final String interfaceName;
    private final String nodeName;
    private final String fullName;

    private NSName(String interfaceName, String nodeName, String fullName) {
        this.interfaceName = interfaceName;
        this.nodeName = nodeName;
        this.fullName = fullName;
    }

    /** "a.b:c" gives interface "a.b" and node "c"; a name without ':' is a folder, split at its last '.'. */
    public static NSName create(String name) {
        if (name == null) return null;
        String n = name.trim();
        int colon = n.lastIndexOf(':');
        if (colon >= 0) return new NSName(n.substring(0, colon), n.substring(colon + 1), n);
        int dot = n.lastIndexOf('.');
        return new NSName(dot < 0 ? "" : n.substring(0, dot), n.substring(dot + 1), n);
    }

    public static NSName create(String interfaceName, String nodeName) {
        return create(interfaceName + ":" + nodeName);
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getFullName() {
        return fullName;
    }

    public String toString() {
        return fullName;
    }

    public boolean equals(Object o) {
        return o instanceof NSName && ((NSName) o).fullName.equals(fullName);
    }

    public int hashCode() {
        return fullName.hashCode();
    }
}
