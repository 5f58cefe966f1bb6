/* Stand-in for the host: the plain host program (settings, packages, startup/shutdown services, console commands). */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class Server {
    private static volatile File home;
    private static volatile Properties settings;
    private static volatile boolean booting;
    private static volatile Thread startupThread;
    private static final CountDownLatch STARTED = new CountDownLatch(1);
    private static final AtomicBoolean STOPPED = new AtomicBoolean();

    /** System property watt.server.home, default the current folder. */
    public static File getHomeDir() {
        if (home == null) home = new File(System.getProperty("watt.server.home", ".")).getAbsoluteFile().toPath().normalize().toFile();
        return home;
    }

    public static Resources getResources() {
        return new Resources(getHomeDir());
    }

    /** A setting of config/server.cnf; a system property of the same name wins. */
    public static String getSetting(String key) {
        String sys = System.getProperty(key);
        return sys != null ? sys : settings().getProperty(key);
    }

    private static Properties settings() {
        if (settings == null) {
            synchronized (Server.class) {
                if (settings == null) {
                    File f = new File(getResources().getConfigDir(), "server.cnf");
                    try {
                        settings = HostFiles.readProperties(f);
                    } catch (IOException e) {
                        System.err.println("cannot read " + f + ": " + e);
                        settings = new Properties();
                    }
                }
            }
        }
        return settings;
    }

    /** Blocks until the startup services have run; returns at once when no host program runs or on the startup thread. */
    public static void waitForStartup() {
        if (!booting || Thread.currentThread() == startupThread) return;
        try {
            STARTED.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes a line to the server log. */
    public static void log(String severity, String text) {
        try {
            JournalLogger.log(severity, text);
        } catch (Throwable t) {
            System.err.println(severity + ": " + text);
        }
    }

    public static void main(String[] args) throws IOException {
        booting = true;
        startupThread = Thread.currentThread();
        settings().stringPropertyNames().stream().filter(k -> k.startsWith("watt.") && System.getProperty(k) == null)
                .forEach(k -> System.setProperty(k, settings.getProperty(k)));
        log("Info", "host starting in " + getHomeDir());
        PackageManager.loadAll(getResources().getPackagesDir());
        Runtime.getRuntime().addShutdownHook(new Thread(Server::shutdown, "shutdown"));
        caseserver.CaseServer.startFromSetting();
        PackageManager.runStartup();
        STARTED.countDown();
        log("Info", "host started");

        InvokeState.startAsAdministrator("console");
        System.out.println("ready");
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println(command(line.split("\\s+")));
            System.out.flush();
        }
        shutdown();
        System.exit(0);
    }

    /** invoke <service> [pipeline.xml] | publish <documentType> <document.xml>; returns the text to print. */
    static String command(String[] w) {
        try {
            IDataXMLCoder coder = new IDataXMLCoder();
            if (w[0].equals("invoke") && (w.length == 2 || w.length == 3)) {
                IData pipe = w.length == 3 ? coder.readFromFile(new File(w[2])) : IDataFactory.create();
                IData out = Service.doInvoke(NSName.create(w[1]), pipe);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                coder.encode(bytes, out);
                return bytes.toString(StandardCharsets.UTF_8).stripTrailing();
            }
            if (w[0].equals("publish") && w.length == 3) {
                IData pipe = IDataFactory.create();
                IDataCursor c = pipe.getCursor();
                c.insertAfter("documentTypeName", w[1]);
                c.insertAfter("document", coder.readFromFile(new File(w[2])));
                c.destroy();
                int n = Namespace.current().getSubscriptions(w[1]).size();
                Service.doInvoke(NSName.create("pub.publish:publish"), pipe);
                return "published " + NSName.create(w[1]).getFullName() + " to " + n + " subscriber(s)";
            }
            return "error: usage: invoke <service> [pipeline.xml] | publish <documentType> <document.xml> | quit";
        } catch (Throwable t) {
            String m = t.getMessage();
            return "error: " + (m == null ? t.toString() : m).replace('\n', ' ');
        }
    }

    /** Runs the shutdown services once (quit, end of input or JVM exit). */
    static void shutdown() {
        if (!booting || !STOPPED.compareAndSet(false, true)) return;
        log("Info", "host stopping");
        PackageManager.runShutdown();
        ThreadManager.shutdown();
        log("Info", "host stopped");
    }
}
