package com.wm.util.timer;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Sleeps until the earliest known expiry, then pops every due entry from memory and from the
 * database, and recomputes the next expiry.
 */
public class TimerThread extends Thread
{

	// Member variables
	private boolean iamRunning = true;
	private boolean timerThreadAlive = false;

	// Instance for in process timer management
	private static TimerThread inProcessTimerThread = null;
	private static Session session;
	private static User user;

	// Time of the next expiry; Long.MAX_VALUE when none is pending
	private static long nextExpiryTime = Long.MAX_VALUE;

	// Static method for retrieving current instance
	public static TimerThread getInProcess()
	{
		return inProcessTimerThread;
	}

	// Sets up the timer session and user, and starts the in-process timer thread
	public synchronized static void initialiseInProcess(Properties properties)
	{
		// Timer work runs as this user, or as "Administrator" when the property is absent.
		String userName = properties.getProperty("watt.prt.reap.invokeas", "Administrator");
		TimerThread.session = new Session("PE Timer Thread");
		TimerThread.user = UserManager.getUser(userName);
		TimerThread.session.setUser(TimerThread.user);

		// Start timer thread (only if one isn't running)
		if (inProcessTimerThread == null)
		{
			// Only the first call creates the thread. Later calls still replace the session and
			// user.
			inProcessTimerThread = new TimerThread();
			ThreadManager.runTarget(inProcessTimerThread);
		}
	}

	// Static Getter for session variable
	public static Session getSession()
	{
		return TimerThread.session;
	}

	// Static Getter for user variable
	public static User getUser()
	{
		return TimerThread.user;
	}

	// Method for shutting down timer thread
	public void shutdown()
	{
		synchronized (this)
		{
			iamRunning = false;
			// Wakes run() from either wait so it sees iamRunning false and leaves the loop.
			notifyAll();
			// Clearing the reference lets a later initialiseInProcess start a new thread.
			if (inProcessTimerThread == this)
				inProcessTimerThread = null;
		}
	}

	// Main thread execution point
	public void run()
	{

		// Variable defs
		ResultSet set = null;
		Connection conn = null;

		// While thread running (variable can be modified by another thread)
		while (iamRunning)
		{

			try
			{

				// Say that the thread in alive
				timerThreadAlive = true;

				// Wait during idle run periods
				synchronized (this)
				{
					// With nothing scheduled, waits for schedule() or shutdown(). The iamRunning
					// check keeps it from waiting after shutdown has already notified.
					if (nextExpiryTime == Long.MAX_VALUE && iamRunning)
						wait();
				}

				// Calculate future/current time
				long now = System.currentTimeMillis();

				// Sleep till an event occurs
				synchronized (this)
				{
					// A zero or negative waitTime means the expiry has passed, so entries pop at
					// once. A notify from schedule() ends the wait early, and now is refreshed
					// before the entries are read.
					long waitTime = nextExpiryTime - now;
					if (waitTime > 0 && iamRunning)
					{
						wait(waitTime);
						now = System.currentTimeMillis();
					}
					if (!iamRunning)
						break; // shut down: no more pops
				}

				Timeout tOut = null;

				// Get all expired (hanging) timers out of memory & execute them
				List<TimerEntry> tList = StorageMemory.getExpiredTimerEntries(now);
				for (TimerEntry e : tList)
				{
					tOut = Timeout.getTimeout(e);
					if (tOut != null)
					{
						// Each pop is caught on its own, so one failing timer does not skip the
						// rest.
						try
						{
							tOut.pop();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}

				// Get all expired (hanging) timers out of db & execute them
				conn = StorageJDBC.connectToProcessEngine();
				set = StorageJDBC.getExpiredTimerEntries(conn, now);
				while (true)
				{
					TimerEntry timerEntry = StorageJDBC.getNextEntry(set);
					if (timerEntry == null)
						break;

					tOut = Timeout.getTimeout(timerEntry);

					if (tOut != null)
					{
						try
						{
							tOut.pop();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				} // End of expired timer loop

				// Calculate when to wake up next
				synchronized (this)
				{
					Date nextExpiry = Storage.getNextExpiry(now + 1); // Cheat a little as we'd like to look for expiries in the next millisecond

					if (nextExpiry == null)
						nextExpiryTime = Long.MAX_VALUE;
					else
						nextExpiryTime = nextExpiry.getTime();
				}
			}
			catch (
			InterruptedException exc)
			{
				MessageLogger.exceptionGeneral(1311, exc);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Released after every pass, even on an exception. Resetting to null keeps the
				// next pass from disposing them again.
				StorageJDBC.disposeProcessEngineConnection(conn, set);
				conn = null;
				set = null;
			}
		}
	}

	// Restart the timer loop on the calling thread
	public void restart()
	{
		synchronized (this)
		{
			iamRunning = true;
			run();
		}
	}

	// Method to allow engine console to return a list of all waiting timers
	public String getTimerStatus()
	{
		StringBuffer sb = new StringBuffer();
		synchronized (this)
		{
			if (timerThreadAlive)
			{
				sb.append("Timer Thread is running.<br>");
				List<TimerEntry> timers = StorageMemory.getAllTimerEntries();
				Connection conn = StorageJDBC.connectToProcessEngine();
				ResultSet set = StorageJDBC.getAllTimerEntries(conn);
				try
				{
					// isBeforeFirst is true only when the result set has at least one row.
					if ((set != null && set.isBeforeFirst() == true) || timers.isEmpty() == false)
					{
						Iterator<TimerEntry> iter = timers.iterator();
						while (iter.hasNext())
						{
							sb.append(iter.next().toString() + "<br>");
						}
						for (TimerEntry entry; (entry = StorageJDBC.getNextEntry(set)) != null;)
						{
							sb.append(entry.toString() + "<br>");
						}
					}
					else
					{
						sb.append("Currently tracking no Timers.<br>");
					}
				}
				catch (Exception e)
				{
					// ignore; return what has been collected so far
				}
				finally
				{
					StorageJDBC.disposeProcessEngineConnection(conn, set);
				}
			}
			else
			{
				sb.append("Timer Thread is dead!.<br>");
			}
		} // End synchronized
		return sb.toString();
	}

	public synchronized void schedule(Date expires)
	{
		// Only an earlier expiry wakes the thread. A later one is picked up when the loop
		// recomputes nextExpiryTime.
		if (expires.getTime() < nextExpiryTime)
		{
			nextExpiryTime = expires.getTime();
			notifyAll();
		}
	}
}
