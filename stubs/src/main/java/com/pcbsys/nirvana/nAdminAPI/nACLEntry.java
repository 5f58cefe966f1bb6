/* Stand-in for the messaging realm admin API: one subject's (user or group) entry of an ACL. */
package com.pcbsys.nirvana.nAdminAPI;

public class nACLEntry implements Cloneable {
    private final String subject;
    private boolean fullPrivileges;

    public nACLEntry(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setFullPrivileges(boolean full) {
        this.fullPrivileges = full;
    }

    public nACLEntry clone() {
        try {
            return (nACLEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String toString() {
        return subject + (fullPrivileges ? " (full)" : "");
    }
}
