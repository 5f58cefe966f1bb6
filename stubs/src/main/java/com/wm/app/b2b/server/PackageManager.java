/* Stand-in for the host: loads the package folders under packages/ (WmPRT first, then by name) and runs their startup/shutdown services. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PackageManager {
    public static final String CORE_PACKAGE = "WmPRT";
    private static final List<Package> LOADED = new ArrayList<>();

    public static synchronized Package[] getAllPackages() {
        return LOADED.toArray(new Package[0]);
    }

    /** Loads every package folder; a package whose required packages are missing is not loaded. */
    static synchronized void loadAll(File packagesDir) {
        File[] dirs = packagesDir.listFiles(File::isDirectory);
        if (dirs == null) {
            Server.log("Warning", "no packages folder " + packagesDir);
            return;
        }
        Arrays.sort(dirs, (a, b) -> a.getName().equals(CORE_PACKAGE) ? -1 : b.getName().equals(CORE_PACKAGE) ? 1 : a.getName().compareTo(b.getName()));
        Map<String, Package> found = new LinkedHashMap<>();
        for (File dir : dirs) {
            try {
                found.put(dir.getName(), read(dir));
            } catch (IOException e) {
                Server.log("Error", "package " + dir.getName() + " not loaded: " + e);
            }
        }
        for (Package p : found.values()) place(p, found, new ArrayList<>());
        for (Package p : LOADED) {
            try {
                loadSubscriptions(p);
                Server.log("Info", "package " + p.getName() + " loaded");
            } catch (IOException e) {
                Server.log("Error", "subscriptions of package " + p.getName() + " not read: " + e);
            }
        }
    }

    /** Adds p after the packages it requires. */
    private static boolean place(Package p, Map<String, Package> found, List<String> visiting) {
        if (LOADED.contains(p)) return true;
        if (visiting.contains(p.getName())) {
            Server.log("Error", "package " + p.getName() + " not loaded: circular requires " + visiting);
            return false;
        }
        visiting.add(p.getName());
        for (String r : p.requires) {
            Package req = found.get(r);
            if (req == null || !place(req, found, visiting)) {
                Server.log("Error", "package " + p.getName() + " not loaded: requires package " + r);
                visiting.remove(p.getName());
                return false;
            }
        }
        visiting.remove(p.getName());
        LOADED.add(p);
        return true;
    }

    private static Package read(File dir) throws IOException {
        Properties m = new Properties();
        File manifest = new File(dir, "manifest");
        if (manifest.isFile()) {
            try (InputStream in = new FileInputStream(manifest)) {
                m.load(in);
            }
        }
        return new Package(dir.getName(), dir, list(m.getProperty("startup")), list(m.getProperty("shutdown")), list(m.getProperty("requires")));
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        if (value != null) for (String s : value.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /** Lines "triggerName documentType service"; '#' starts a comment. */
    private static void loadSubscriptions(Package p) throws IOException {
        File f = new File(p.getDir(), "subscriptions");
        if (!f.isFile()) return;
        int n = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            n++;
            int hash = line.indexOf('#');
            String text = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (text.isEmpty()) continue;
            String[] parts = text.split("\\s+");
            if (parts.length != 3) {
                Server.log("Warning", f + ":" + n + ": expected '<triggerName> <documentType> <service>', got: " + text);
                continue;
            }
            if (Namespace.current().findService(NSName.create(parts[2])) == null)
                Server.log("Warning", f + ":" + n + ": service " + parts[2] + " not found (yet)");
            Namespace.current().addSubscription(parts[0], parts[1], parts[2]);
        }
    }

    static void runStartup() {
        for (Package p : getAllPackages()) runAll(p, p.startup, "startup");
    }

    static void runShutdown() {
        Package[] all = getAllPackages();
        for (int i = all.length - 1; i >= 0; i--) runAll(all[i], all[i].shutdown, "shutdown");
    }

    private static void runAll(Package p, List<String> services, String what) {
        for (String svc : services) {
            try {
                Service.doInvoke(NSName.create(svc), null);
                Server.log("Info", what + " service " + svc + " of package " + p.getName() + " done");
            } catch (Throwable t) {
                Server.log("Error", what + " service " + svc + " of package " + p.getName() + " failed: " + t);
                System.err.println(what + " service " + svc + " of package " + p.getName() + " failed: " + t);
            }
        }
    }
}
