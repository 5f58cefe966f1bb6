/* Stand-in for the host: where the host's folders are under its home folder. */
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
    private final File home;

    public Resources(File home) {
        this.home = home;
    }

    public Resources(Resources other) {
        this.home = other.home;
    }

    public File getHomeDir() {
        return home;
    }

    public File getConfigDir() {
        return new File(home, "config");
    }

    public File getPackagesDir() {
        return new File(home, "packages");
    }

    public File getPackageDir(String pkg) {
        return new File(getPackagesDir(), pkg);
    }

    public File getPackageConfigDir(String pkg) {
        return new File(getPackageDir(pkg), "config");
    }

    public File getPackagePubDir(String pkg) {
        return new File(getPackageDir(pkg), "pub");
    }
}
