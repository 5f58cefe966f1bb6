/* Stand-in for the host: the outbound password store, config/passman.cnf (lines handle=password) under the host home, read through the shared password manager. */
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

public class OutboundPasswordManager {
    /** The password stored under the handle; null when there is no store file or no such handle. */
    public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        try {
            com.webmethods.sc.WmSecureString pwd = OutboundPasswordStore.getSCPasswordManager().retrievePassword(handle);
            return pwd == null ? null : new WmSecureString(pwd.toString());
        } catch (com.webmethods.sc.security.passman.PasswordManagerException e) {
            throw new PasswordManagerException(e.getMessage(), e.getCause());
        }
    }
}
