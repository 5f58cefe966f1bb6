/* Stand-in for the host: a loaded package (a folder under packages/ with a manifest and subscriptions). */
package com.wm.app.b2b.server;

import java.io.File;
import java.util.List;

public class Package {
    private final String name;
    private final File dir;
    final List<String> startup;
    final List<String> shutdown;
    final List<String> requires;

    Package(String name, File dir, List<String> startup, List<String> shutdown, List<String> requires) {
        this.name = name;
        this.dir = dir;
        this.startup = startup;
        this.shutdown = shutdown;
        this.requires = requires;
    }

    public String getName() {
        return name;
    }

    public File getDir() {
        return dir;
    }

    public String toString() {
        return name;
    }
}
