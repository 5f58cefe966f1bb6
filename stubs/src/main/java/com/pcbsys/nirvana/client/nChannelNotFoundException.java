/* Stand-in for the messaging realm client: the channel asked for does not exist on the realm. */
package com.pcbsys.nirvana.client;

public class nChannelNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public nChannelNotFoundException(String message) {
        super(message);
    }
}
