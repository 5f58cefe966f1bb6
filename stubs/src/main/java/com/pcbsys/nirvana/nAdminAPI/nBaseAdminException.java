/* Stand-in for the messaging realm admin API: the base of its failures. */
package com.pcbsys.nirvana.nAdminAPI;

public class nBaseAdminException extends Exception {
    private static final long serialVersionUID = 1L;

    public nBaseAdminException(String message) {
        super(message);
    }
}
