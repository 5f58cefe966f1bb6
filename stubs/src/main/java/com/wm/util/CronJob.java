/* Stand-in for the host's scheduled job: runs a target's run() after a start delay and, when repeating, every interval (ms) on the Scheduler's cron. */
package com.wm.util;

import com.wm.app.b2b.server.Server;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CronJob {
    private final String name;
    private final Runnable target;
    private final long startDelay;
    private final long interval;
    private final ScheduledExecutorService cron;
    private final boolean repeating;
    private ScheduledFuture<?> future;

    /** cron is what Scheduler.getCron() returns; a repeating job waits interval ms between the end of one run and the next. */
    public CronJob(String name, Runnable target, int startDelay, long interval, Object cron, boolean repeating) {
        this.name = name;
        this.target = target;
        this.startDelay = Math.max(0, startDelay);
        this.interval = interval;
        this.cron = (ScheduledExecutorService) cron;
        this.repeating = repeating && interval > 0;
    }

    public synchronized boolean isScheduled() {
        return future != null && !future.isDone();
    }

    /** Called by Scheduler.scheduleTask; a job already scheduled stays as it is. */
    public synchronized void schedule() {
        if (isScheduled()) return;
        Runnable run = () -> {
            try {
                target.run();
            } catch (Throwable t) {
                Server.log("Error", "scheduled job " + name + " failed: " + t);
            }
        };
        future = repeating ? cron.scheduleWithFixedDelay(run, startDelay, interval, TimeUnit.MILLISECONDS)
            : cron.schedule(run, startDelay, TimeUnit.MILLISECONDS);
    }

    /** Called by Scheduler.cancelTask; a run in progress finishes, no further run starts. */
    public synchronized void cancel() {
        if (future != null) future.cancel(false);
        future = null;
    }

    @Override
    public String toString() {
        return "CronJob[" + name + ", every " + interval + " ms" + (isScheduled() ? ", scheduled]" : "]");
    }
}
