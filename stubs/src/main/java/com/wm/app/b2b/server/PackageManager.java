/* Stand-in for the host: loads the package folders under packages/ (WmPRT first, then by name) and runs their startup/shutdown services. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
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
        Properties m = HostFiles.readProperties(new File(dir, "manifest"));
        return new Package(dir.getName(), dir, list(m.getProperty("startup")), list(m.getProperty("shutdown")), list(m.getProperty("requires")));
    }

    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        if (value != null) for (String s : value.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /**
     * Lines "triggerName documentType service [key=value ...]" (a messaging trigger's subscription) or
     * "jms triggerName alias destination service [key=value ...] [filter=text to the line's end]" (a JMS
     * trigger's destination and routing rule); '#' starts a comment. Settings apply to the whole trigger.
     */
    private static void loadSubscriptions(Package p) throws IOException {
        File f = new File(p.getDir(), "subscriptions");
        if (!f.isFile()) return;
        int n = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            n++;
            int hash = line.indexOf('#');
            String text = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (text.isEmpty()) continue;
            Map<String, String> settings = new LinkedHashMap<>();
            int fi = (" " + text).indexOf(" filter=");
            if (fi >= 0) {
                settings.put("filter", text.substring(fi + 7).trim());
                text = text.substring(0, fi).trim();
            }
            List<String> words = new ArrayList<>();
            String bad = null;
            boolean inSettings = false;
            for (String w : text.split("\\s+")) {
                int eq = w.indexOf('=');
                inSettings |= eq >= 0;
                if (eq < 0 && inSettings) bad = "word after the settings: " + w;
                else if (eq < 0) words.add(w);
                else if (eq == 0) bad = "setting without a name: " + w;
                else settings.put(w.substring(0, eq), w.substring(eq + 1));
            }
            boolean jms = words.size() == 5 && words.get(0).equals("jms");
            if (bad != null || !(jms || words.size() == 3)) {
                Server.log("Warning", f + ":" + n + ": expected '<triggerName> <documentType> <service> [key=value ...]' or "
                        + "'jms <triggerName> <alias> <destination> <service> [key=value ...] [filter=...]'" + (bad == null ? "" : " (" + bad + ")") + ", got: " + line.trim());
                continue;
            }
            String service = words.get(words.size() - 1);
            if (Namespace.current().findService(NSName.create(service)) == null)
                Server.log("Warning", f + ":" + n + ": service " + service + " not found (yet)");
            try {
                if (jms) Namespace.current().addJMSTrigger(words.get(1), words.get(2), words.get(3), service, settings);
                else if (settings.containsKey("filter")) throw new IllegalArgumentException("unknown setting filter");
                else Namespace.current().addSubscription(words.get(0), words.get(1), service, settings);
            } catch (IllegalArgumentException e) {
                Server.log("Warning", f + ":" + n + ": " + e.getMessage());
            }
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
