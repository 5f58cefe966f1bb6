/* Stand-in for the host: the outbound password store, read from config/passman.cnf (lines handle=password) under the host home. */
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OutboundPasswordManager {
    /** The password stored under the handle; null when there is no store file or no such handle. */
    public static WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        File f = new File(Server.getResources().getConfigDir(), "passman.cnf");
        if (handle == null || !f.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new PasswordManagerException("cannot read the password store " + f + ": " + e.getMessage(), e);
        }
        String pwd = p.getProperty(handle);
        return pwd == null ? null : new WmSecureString(pwd);
    }
}
