/* Stand-in for the messaging realm admin API: an access control list, entries by subject. */
package com.pcbsys.nirvana.nAdminAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class nACL implements Cloneable {
    private LinkedHashMap<String, nACLEntry> entries = new LinkedHashMap<>();

    /** The subject's entry (changes to it change this list), or null. */
    public nACLEntry find(String subject) {
        return entries.get(subject);
    }

    /** Adds or replaces the entry of its subject. */
    public void add(nACLEntry entry) {
        entries.put(entry.getSubject(), entry);
    }

    public nACL clone() {
        try {
            nACL c = (nACL) super.clone();
            c.entries = new LinkedHashMap<>();
            for (Map.Entry<String, nACLEntry> e : entries.entrySet()) c.entries.put(e.getKey(), e.getValue().clone());
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String toString() {
        return entries.values().toString();
    }
}
