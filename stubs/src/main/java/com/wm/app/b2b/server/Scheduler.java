/* Stand-in for the host: the scheduler that runs CronJobs on one daemon thread ("Scheduler"). */
package com.wm.app.b2b.server;

import com.wm.util.CronJob;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Scheduler {
    private static ScheduledThreadPoolExecutor cron;

    /** The executor the jobs run on, passed to the CronJob constructor. */
    public static synchronized Object getCron() {
        if (cron == null) {
            cron = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "Scheduler");
                t.setDaemon(true);
                return t;
            });
            cron.setRemoveOnCancelPolicy(true);
        }
        return cron;
    }

    public static void scheduleTask(CronJob job) {
        job.schedule();
    }

    public static void cancelTask(CronJob job) {
        job.cancel();
    }
}
