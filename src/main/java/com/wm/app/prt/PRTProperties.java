package com.wm.app.prt;

import java.util.Properties;

/**
 * Encapsulates properties read from the server configuration.
 */
public final class PRTProperties {

	/**
	 * Not set by init. It keeps this default unless assigned elsewhere.
	 */
	public static long statusSyncRetries = 300;

	/* turns on/off invocation of referenced processes */
	public static boolean invokeRefProcess = false;

	// turn on/off check for duplicates (watt.prt.checkDuplicates)
	public static boolean checkDuplicates = false;

	/* The number of timer threads in use for non user-initiated events */
	private static int timerThreadsUsed = 0;
	
	/* The number of timer threads available to use for non user-initiated events  */
	private static int timerThreadPool = 0;
	
    private static final Object threadPoolMonitor = new Object(); 

    public static boolean isTimerThreadAvail() {
    	// whether a timer thread of the pool is still free
    	boolean TimerThreadAvail = false;
        // Checking only, not reserving: another thread may take the free slot before the caller
        // increments.
        synchronized (threadPoolMonitor) {
            if (timerThreadsUsed < timerThreadPool) { 		// if there are threads available
            	TimerThreadAvail = true;	
            } 
       } 
       return TimerThreadAvail; 
     }

	// increment number of timer threads
	public static void incrementTimerThreadPool() {
        synchronized (threadPoolMonitor) { 
             // No upper bound is enforced here. Callers are expected to check availability first.
             timerThreadsUsed++; 
        } 
    }

	// decrement number of timer threads
	 public static void decrementTimerThreadPool() {
        synchronized (threadPoolMonitor) { 
            // Callers must pair this with an earlier increment, or the count can drop below zero.
            timerThreadsUsed--; 
        } 
    }

	// disable construction
	private PRTProperties() { }

	/* Parses the property file */
	public static void init(Properties props) {
		String checkDuplicatesValue = props.getProperty("watt.prt.checkDuplicates");
		// Any value other than a case-insensitive "true", including a missing one, turns the check
		// off.
		if("true".equalsIgnoreCase(checkDuplicatesValue)) {
			checkDuplicates = true;
		} else {
			checkDuplicates = false;
		}

		// With the default of 0, isTimerThreadAvail is always false.
		String timerThreads = props.getProperty("watt.prt.maxTimerThreads", "0");       // default to 0 timer thread
		try {
			// Negative values are accepted as they stand, which also means no thread is ever
			// available.
			timerThreadPool = Integer.parseInt(timerThreads);
		} catch (NumberFormatException e) {  			// keep the current pool size if the property cannot be parsed
		}
	}
}
