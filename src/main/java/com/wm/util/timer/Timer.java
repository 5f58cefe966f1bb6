/*
 * Represents one scheduled callback identified by a string key. A start method sets an absolute
 * due time in epoch milliseconds and one of three kinds (one-shot, fixed-rate, fixed-interval),
 * and trigger, given the current time, runs the TimerTask once that time is reached. State moves
 * from STARTED to TRIGGERED while the action runs, then back to STARTED for repeating kinds or to
 * STOPPED for one-shot. State changes are made under the timer's own monitor, but the action runs
 * outside it, so stop or start may be called during the action. Equality and hash use only the
 * key, while ordering uses due time and then key.
 */
package com.wm.util.timer;

import java.util.Date;

public class Timer implements Comparable
{
	private final TimerThread timerThread;	// Reference to our parent
	private final TimerTask timerTask;
	private final String timerKey;
	
	/**
	 * Lifecycle state; TRIGGERED holds only while trigger is running the task action.
	 */
	private int state = STOPPED;
	private static final int STOPPED   = 0;
	private static final int STARTED   = 1;
	private static final int TRIGGERED = 2;

	/**
	 * Decides how trigger reschedules after the action has run.
	 */
	private int kind;
	private static final int ONE_SHOT_TIMEOUT       = 0;
	private static final int FIXED_RATE_TIMEOUT     = 1;
	private static final int FIXED_INTERVAL_TIMEOUT = 2;

	/**
	 * Absolute due time in epoch milliseconds; interval is the repeat period used only by the two
	 * repeating kinds.
	 */
	private long timeout;
	private long interval;

	protected Timer(TimerThread timerThread, String timerKey, TimerTask timerTask)
	{
		if (timerTask == null)
			throw new NullPointerException();

		this.timerThread = timerThread;
		this.timerKey = timerKey;
		this.timerTask = timerTask;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((timerKey == null) ? 0 : timerKey.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Timer other = (Timer) obj;
		if (timerKey == null)
		{
			if (other.timerKey != null)
			{
				return false;
			}
		}
		else if (!timerKey.equals(other.timerKey))
		{
			return false;
		}
		return true;
	}

	/**
	 * Orders by the raw timeout field, not getTimeout, so a stopped timer still sorts by its last
	 * due time; for example timeouts 1000 and 2000 give -1, and equal timeouts fall back to
	 * comparing keys.
	 */
	public int compareTo(Object obj) throws ClassCastException
	{
		if (getClass() != obj.getClass())
			throw new ClassCastException();

		Timer other = (Timer) obj;
		if (this.timeout == other.timeout)
			return (this.timerKey.compareTo(other.timerKey));

		if (this.timeout < other.timeout)
			return -1;
		else
			return 1;
	}

	public String toString()
	{
		return "key: " + timerKey + " timeout: " + timeout + " kind: " + kind + " state: " + state;
	}

	// Start one-shot timer:
	public synchronized void start(Date time)
	{
		state = STARTED;
		kind = ONE_SHOT_TIMEOUT;
		timeout = time.getTime();
	}
	//
	public synchronized void start(long interval)
	{
		state = STARTED;
		kind = ONE_SHOT_TIMEOUT;
		// Relative form: with now at 10000 and interval 500, the due time becomes 10500.
		timeout = System.currentTimeMillis() + interval;
	}

	// Start fixed-rate timeout:
	public synchronized void start(Date firstTime, long repetitionInterval)
	{
		// A zero or negative period would leave the next due time at or before the current one, so
		// it is rejected before any state changes.
		if (repetitionInterval <= 0)
			throw new IllegalArgumentException();

		state = STARTED;
		kind = FIXED_RATE_TIMEOUT;
		timeout = firstTime.getTime();
		interval = repetitionInterval;
	}
	//
	public synchronized void start(long firstInterval, long repetitionInterval)
	{
		if (repetitionInterval <= 0)
			throw new IllegalArgumentException();

		state = STARTED;
		kind = FIXED_RATE_TIMEOUT;
		timeout = System.currentTimeMillis() + firstInterval;
		interval = repetitionInterval;
	}

	// Start fixed-interval timeout:
	public synchronized void startFixedIntervalTimeout(Date firstTime, long repetitionInterval)
	{
		if (repetitionInterval <= 0)
			throw new IllegalArgumentException();

		state = STARTED;
		kind = FIXED_INTERVAL_TIMEOUT;
		timeout = firstTime.getTime();
		interval = repetitionInterval;
	}
	//
	public synchronized void startFixedIntervalTimeout(long firstInterval, long repetitionInterval)
	{
		if (repetitionInterval <= 0)
			throw new IllegalArgumentException();

		state = STARTED;
		kind = FIXED_INTERVAL_TIMEOUT;
		timeout = System.currentTimeMillis() + firstInterval;
		interval = repetitionInterval;
	}

	// Stop a timer:
	public synchronized void stop()
	{
		state = STOPPED;
	}

	// Test state methods:
	public synchronized boolean isStopped()
	{
		return (state == STOPPED);
	}
	//
	public synchronized boolean isStarted()
	{
		return (state == STARTED);
	}
	//
	public synchronized boolean isTriggered()
	{
		return (state == TRIGGERED);
	}

	// Return timeout for this timer. For stopped timers, return Long.MAX_VALUE:
	public synchronized long getTimeout()
	{
		// Stopped timers report a due time that no real clock reaches, so they never count as due.
		return (state == STOPPED ? Long.MAX_VALUE : timeout);
	}

	public synchronized void setTimeout(long timeout)
	{
		// Only moves the due time; state and kind are left unchanged.
		this.timeout = timeout;
	}

	public TimerTask getTimerTask()
	{
		return this.timerTask;
	}

	public String getTimerKey()
	{
		return this.timerKey;
	}

	protected void trigger(long triggerTime)
	{
		synchronized (this)
		{
			// Nothing happens unless the timer is started and its due time is at or before
			// triggerTime.
			if (state != STARTED || timeout > triggerTime)
				return;

			// Mark as triggered before running the action:
			state = TRIGGERED;
		}

		// Runs without holding the monitor, so the action or another thread can stop or restart
		// this timer meanwhile.
		timerTask.action(this);

		synchronized (this)
		{
			// A stop or start during the action changes state away from TRIGGERED, and the
			// settings it made are kept.
			if (state == TRIGGERED) // i.e. we haven't been stopped while the timeout action is running
			{
				if (kind == FIXED_RATE_TIMEOUT)
				{
					state = STARTED;
					// Fixed rate advances from the previous due time: 1000 with interval 500 gives
					// 1500, however long the action took.
					timeout = timeout + interval;
				}
				else if (kind == FIXED_INTERVAL_TIMEOUT)
				{
					state = STARTED;
					// Fixed interval counts from the end of the action: if the action ends at 1700
					// with interval 500, the next due time is 2200.
					timeout = System.currentTimeMillis() + interval;
				}
				else
				{
					// ONE_SHOT_TIMEOUT
					state = STOPPED;
				}
			}
		}
	}
	
	protected String status()
	{
		synchronized (this)
		{
			return timerTask.status();
		}
	}
}
