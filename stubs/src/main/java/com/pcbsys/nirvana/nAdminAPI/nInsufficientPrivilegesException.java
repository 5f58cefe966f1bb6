/* Stand-in for the messaging realm admin API: the admin session lacks the privilege for an operation. */
package com.pcbsys.nirvana.nAdminAPI;

public class nInsufficientPrivilegesException extends nBaseAdminException {
    private static final long serialVersionUID = 1L;

    public nInsufficientPrivilegesException(String message) {
        super(message);
    }
}
