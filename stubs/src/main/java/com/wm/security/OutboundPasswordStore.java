/* Stand-in for the host's outbound password store: hands out the password manager of <watt.server.home>/config/passman.cnf. */
package com.wm.security;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.Server;

import java.io.File;

public class OutboundPasswordStore {
    /** The same file com.wm.app.b2b.server.OutboundPasswordManager reads. */
    public static PasswordManager getSCPasswordManager() {
        return new PasswordManager(new File(Server.getResources().getConfigDir(), "passman.cnf"));
    }
}
