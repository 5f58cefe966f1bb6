/* Stand-in for the messaging realm client: the realm refused the session an operation. */
package com.pcbsys.nirvana.client;

public class nSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public nSecurityException(String message) {
        super(message);
    }
}
