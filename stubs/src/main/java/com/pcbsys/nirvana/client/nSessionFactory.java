/* Stand-in for the messaging realm client: creates sessions to realms. */
package com.pcbsys.nirvana.client;

public class nSessionFactory {
    /** A session to the attributes' realm; it must be initialised before use. */
    public static nSession create(nSessionAttributes attrs) {
        return new nSession(attrs);
    }
}
