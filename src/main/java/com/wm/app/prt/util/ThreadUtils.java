package com.wm.app.prt.util;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.util.pool.ThreadPool;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtils
{
  private ThreadUtils()
  {
  }

  private static AtomicInteger threadCount = new AtomicInteger(0);

  private static ConcurrentMap threadIds = new ConcurrentHashMap();

  /**
   * Returns a short ID that can be used to uniquely identify the current
   * thread. The ID will have the form "T[1-9][0-9]*". IDs are allocated as
   * required and cached in a static map. The first call on a given thread will
   * allocate a new ID. Subsequent calls on the same thread will return the same
   * ID.
   */
  public static String getSimpleId()
  {
    Thread thread = Thread.currentThread();
    // Entries are keyed by Thread and never removed, so the map holds every thread that ever
    // asked. A counter value lost in a race leaves a gap in the numbering.
    String simpleId = (String) threadIds.get(thread);
    if(simpleId == null)
    {
      // construct a new ID
      simpleId = "T" + Integer.toString(threadCount.incrementAndGet());
      String ret = (String) threadIds.putIfAbsent(thread, simpleId);
      if(ret != null)
      {
        // oops! somebody beat us to it
        // just return what is already in the map
        simpleId = ret;
      }
    }
    return simpleId;
  }
  
  /*
   * Returns true when the percentage of allocatable threads in the server
   * thread pool is below the watt.server.control.serverThreadThreshold property.
   */
  public static boolean threadPoolAtThreshold()
  {
	  boolean threadWarning = false;

		ThreadPool pool = ThreadManager.getThreadPool();
		double maxThreads = Double.valueOf(pool.getMaxSize());
		double availThreads = Double.valueOf(pool.allocatable());
		double threadLevel = (availThreads/maxThreads)*100.00;

		String value = System.getProperty("watt.server.control.serverThreadThreshold");
		// A missing property gives null, and Double.parseDouble(null) throws NullPointerException.
		double threadThreshold = Double.parseDouble(value);
		
		if(threadLevel < threadThreshold)
			threadWarning = true;
	
	  return threadWarning;
  }
}
