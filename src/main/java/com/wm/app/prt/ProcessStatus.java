/*
 * Pairs a process id with a mutable integer status code and an optional lock object. It maps that
 * code to a display name and answers whether the entity counts as unknown, running or completed.
 */
package com.wm.app.prt;

/**
 * Class representing the status of an Entity
 * such as process instance, activity or split.
 * This is simplified status of the entity.
 */
public class ProcessStatus {
    public final static int STAT_UNK = 0;
    public final static int STAT_RUN = 1;
    public final static int STAT_SUSPD = 2;
    public final static int STAT_FAILD = 3;
    public final static int STAT_CANCD = 4;
    public final static int STAT_DONE = 5;
    public final static int STAT_CHANGE_VERSION = 6;    
    public final static int STAT_CANCELING = 7;
    public final static int STAT_FAILD_NOT_ESCALATED = 8;
    public final static int STAT_INTERRUPTED = 9;    
    

    /**
     * Indexed by status code, so the order must match the constants 0 to 9; a new constant without
     * an entry at its position makes toString report STAT_UNKNOWN.
     */
    private final static String [] STAT_CODE = {
            "STAT_UNKNOWN"
        ,   "STAT_RUNNING"
        ,   "STAT_SUSPENDED"
        ,   "STAT_FAILED"
        ,   "STAT_CANCELLED"
        ,   "STAT_DONE"
        ,   "STAT_CHANGE_VERSION"
        ,   "STAT_CANCELING"        
        ,   "STAT_FAILED_NOT_ESCALATED"                        
        ,   "STAT_INTERRUPTED"                
    };

    private final String pid;
    private int status;
    /**
     * Only stored and returned here; this class never synchronizes on it.
     */
    private Object lock;

    public ProcessStatus(String pid, int status){
        this.pid = pid;
        this.status = status;
    }

    public String getPid(){
        return pid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status){
        this.status=status;
    }

    public Object getLock(){
        return lock;
    }

    public void setLock(Object lock){
        this.lock=lock;
    }

    public String toString(){
        // Out-of-range codes such as -1 or 10 yield "STAT_UNKNOWN" instead of an index exception.
        if(status<0 || status >=STAT_CODE.length)
            return STAT_CODE[STAT_UNK];
        return STAT_CODE[status];
    }

    public boolean isUknown(){
        if(status==STAT_UNK)
            return true;
        return false;
    }

    /**
     * STAT_CHANGE_VERSION always counts as running, and code 8 counts only when the flag is true;
     * suspended (2) and canceling (7) count as neither running nor completed.
     */
    public boolean isRunning(boolean isFailedNotEscalatedConsideredRunning){
        if(status==STAT_RUN || (isFailedNotEscalatedConsideredRunning && status==STAT_FAILD_NOT_ESCALATED) || status==ProcessStatus.STAT_CHANGE_VERSION)
            return true;
        return false;
    }

    /**
     * Done, failed, cancelled and interrupted are terminal, and code 8 joins them only when the
     * flag is true; with both flags false, code 8 is neither running nor completed.
     */
    public boolean isCompleted(boolean isFailedNotEscalatedConsideredComplete){
        if(status==STAT_DONE || status==STAT_FAILD ||
            (isFailedNotEscalatedConsideredComplete &&  status==STAT_FAILD_NOT_ESCALATED) || status==STAT_CANCD || status==STAT_INTERRUPTED)
            return true;
        return false;
    }

}
