/* Stand-in for the messaging realm admin API: an operation on a node that no longer exists on the realm. */
package com.pcbsys.nirvana.nAdminAPI;

public class nNodeException extends nBaseAdminException {
    private static final long serialVersionUID = 1L;

    public nNodeException(String message) {
        super(message);
    }
}
