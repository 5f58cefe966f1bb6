/* Stand-in for the host's thread pool: counts the threads in use against a maximum; acquire waits while all are taken. */
package com.wm.util.pool;

public class ThreadPool {
    private final int maxSize;
    private int inUse;

    public ThreadPool(int maxSize) {
        this.maxSize = Math.max(maxSize, 1);
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** The number of threads that can still be taken. */
    public synchronized int allocatable() {
        return Math.max(maxSize - inUse, 0);
    }

    /** Takes a thread, waiting while all are in use; when interrupted it takes one anyway and keeps the interrupt flag. */
    public synchronized void acquire() {
        boolean interrupted = false;
        while (inUse >= maxSize && !interrupted) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        inUse++;
        if (interrupted) Thread.currentThread().interrupt();
    }

    /** Gives back a thread taken by acquire. */
    public synchronized void release() {
        if (inUse > 0) inUse--;
        notifyAll();
    }
}
