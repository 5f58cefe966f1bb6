/* Stand-in for the host: the server thread pool (setting watt.server.threadPool, default 75) that runs targets. */
package com.wm.app.b2b.server;

import com.wm.util.pool.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    private static ThreadPool pool;
    private static ExecutorService executor;

    private static synchronized ExecutorService executor() {
        if (executor == null) {
            int max = 75;
            try {
                String s = Server.getSetting("watt.server.threadPool");
                if (s != null) max = Math.max(1, Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                Server.log("Warning", "bad watt.server.threadPool, using " + max);
            }
            pool = new ThreadPool(max);
            AtomicInteger n = new AtomicInteger();
            executor = Executors.newFixedThreadPool(max, r -> {
                Thread t = new Thread(r, "ServerThread-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    public static ThreadPool getThreadPool() {
        executor();
        return pool;
    }

    /** Runs the target's run() on a pool thread (a ServiceThread, the engine's TimerThread, ...). */
    public static void runTarget(Thread target) {
        ExecutorService ex = executor();
        ThreadPool p = pool;
        try {
            ex.execute(() -> {
            try {
                p.acquire();
            } catch (Exception e) {
                Server.log("Error", "no pool thread for " + target.getName() + ": " + e);
                return;
            }
            try {
                target.run();
            } catch (Throwable t) {
                Server.log("Error", target.getName() + " failed: " + t);
            } finally {
                p.release();
            }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            Server.log("Warning", target.getName() + " not run: the server is shutting down");
        }
    }

    /** Stops taking targets and interrupts the running ones after a short wait. */
    static synchronized void shutdown() {
        if (executor == null) return;
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }
}
