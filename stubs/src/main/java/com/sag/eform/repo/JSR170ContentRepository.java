/* Stand-in for the forms repository's JCR client: a repository kept in a folder of the host, whose listeners are told of each new file. */
package com.sag.eform.repo;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

/**
 * The repository is the folder named by {@code path} (relative to the host home unless absolute),
 * created when missing, as is a folder a listener is added for; repository paths such as
 * "/inbox/a.xml" name files below it. host and port only name the
 * repository; login and password are not checked (a folder has no users). A listener added for a
 * folder is called, on the repository's watcher thread, once for each regular file that appears
 * there after it was added (in its subfolders too when deep), as soon as the file's size and time
 * have stayed the same over two looks, so a file still being written is not reported. Files whose
 * name starts with '.' are not reported; a file removed and added again is reported again.
 */
public class JSR170ContentRepository extends IContentRepository {
    private static final long POLL_MILLIS = 500;

    private final String host;
    private final String port;
    private final Path root;
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;
    private ScheduledExecutorService watcher;

    public JSR170ContentRepository(String host, String port, String path, String login, String password) throws RepositoryException {
        if (path == null || path.trim().isEmpty()) throw new RepositoryException("no repository folder given (setting path)");
        File f = new File(path.trim());
        if (!f.isAbsolute()) f = new File(Server.getHomeDir(), path.trim());
        this.root = f.toPath().toAbsolutePath().normalize();
        if (!root.toFile().isDirectory() && !root.toFile().mkdirs()) throw new RepositoryException("cannot create repository folder " + root);
        this.host = host;
        this.port = port;
    }

    /** Connected, and the repository folder exists. */
    public boolean isLive() {
        return connected && root.toFile().isDirectory();
    }

    /** Calls listener.contentAdded for each new file under the repository folder absPath ("/" or "" is the whole repository). */
    public synchronized void addListener(String absPath, boolean isDeep, ContentRepositoryListener listener) throws RepositoryException {
        if (listener == null) throw new RepositoryException("no listener given");
        if (!connected) throw new RepositoryException("repository " + this + " is disconnected");
        if (!root.toFile().isDirectory()) throw new PathNotFoundException("repository folder " + root + " does not exist");
        Path folder = resolve(absPath);
        if (folder == null) throw new PathNotFoundException("path " + absPath + " is outside repository " + this);
        folder.toFile().mkdirs();
        watches.removeIf(w -> w.listener == listener && w.folder.equals(folder));
        watches.add(new Watch(folder, isDeep, listener));
        if (watcher == null) {
            watcher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "forms repository " + root);
                t.setDaemon(true);
                return t;
            });
            watcher.scheduleWithFixedDelay(this::scan, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** Stops every call to this listener. */
    public synchronized void removeListener(ContentRepositoryListener listener) {
        watches.removeIf(w -> w.listener == listener);
        if (watches.isEmpty()) stopWatcher();
    }

    /** The content of the file at repository path absPath; null when there is no such file. */
    public InputStream getFileStreamAbsolute(String absPath) {
        Path p = resolve(absPath);
        if (!connected || p == null || !p.toFile().isFile()) return null;
        try {
            return new FileInputStream(p.toFile());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized void disconnect() {
        connected = false;
        watches.clear();
        stopWatcher();
    }

    @Override
    public String toString() {
        return "rmi://" + host + ":" + port + " at " + root;
    }

    private void stopWatcher() {
        if (watcher != null) watcher.shutdownNow();
        watcher = null;
    }

    /** The file of a repository path, or null when the path leads out of the repository. */
    private Path resolve(String absPath) {
        String rel = absPath == null ? "" : absPath.trim();
        while (rel.startsWith("/")) rel = rel.substring(1);
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) ? p : null;
    }

    private void scan() {
        for (Watch w : watches) {
            if (!connected) return;
            w.scan();
        }
    }

    private final class Watch {
        final Path folder;
        final boolean deep;
        final ContentRepositoryListener listener;
        /** Files already reported, or there when the listener was added. */
        final Map<Path, String> seen;
        /** New files seen once, with their size and time then. */
        final Map<Path, String> pending = new HashMap<>();

        Watch(Path folder, boolean deep, ContentRepositoryListener listener) {
            this.folder = folder;
            this.deep = deep;
            this.listener = listener;
            this.seen = files();
        }

        synchronized void scan() {
            Map<Path, String> now = files();
            seen.keySet().retainAll(now.keySet());
            pending.keySet().retainAll(now.keySet());
            for (Map.Entry<Path, String> e : now.entrySet()) {
                Path p = e.getKey();
                if (seen.containsKey(p)) continue;
                if (!e.getValue().equals(pending.put(p, e.getValue()))) continue;
                pending.remove(p);
                seen.put(p, e.getValue());
                if (!watches.contains(this)) return;
                String path = "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
                try {
                    listener.contentAdded(path);
                } catch (Throwable t) {
                    Server.log("Error", "forms repository " + root + ": listener failed on " + path + ": " + t);
                }
            }
        }

        Map<Path, String> files() {
            Map<Path, String> m = new HashMap<>();
            collect(folder.toFile(), m);
            return m;
        }

        private void collect(File dir, Map<Path, String> m) {
            File[] list = dir.listFiles();
            if (list == null) return;
            for (File f : list) {
                if (f.getName().startsWith(".")) continue;
                if (f.isFile()) m.put(f.toPath(), f.length() + ":" + f.lastModified());
                else if (deep && f.isDirectory()) collect(f, m);
            }
        }
    }
}
