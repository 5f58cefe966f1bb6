/* Stand-in for the shared components' password manager: passwords by handle in a handle=password file (the host's config/passman.cnf). */
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.HostFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** The file is read on every call and rewritten whole (through a temporary file) on every store. */
public class PasswordManager {
    private final File store;

    public PasswordManager(File store) {
        this.store = store;
    }

    /** The password stored under the handle; null when there is none. */
    public WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        if (handle == null) return null;
        synchronized (PasswordManager.class) {
            String pwd = load().getProperty(handle);
            return pwd == null ? null : new WmSecureString(pwd);
        }
    }

    /** Stores the password under the handle, replacing any before. */
    public void storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        if (handle == null || handle.isEmpty() || password == null) throw new PasswordManagerException("a handle and a password are needed", null);
        synchronized (PasswordManager.class) {
            Properties p = load();
            p.setProperty(handle, password.toString());
            File dir = store.getAbsoluteFile().getParentFile();
            try {
                Files.createDirectories(dir.toPath());
                File tmp = File.createTempFile("passman", ".tmp", dir);
                try (OutputStream out = new FileOutputStream(tmp)) {
                    p.store(out, "password handles");
                }
                Files.move(tmp.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new PasswordManagerException("cannot write the password store " + store + ": " + e.getMessage(), e);
            }
        }
    }

    private Properties load() throws PasswordManagerException {
        try {
            return HostFiles.readProperties(store);
        } catch (IOException | IllegalArgumentException e) {
            throw new PasswordManagerException("cannot read the password store " + store + ": " + e.getMessage(), e);
        }
    }
}
