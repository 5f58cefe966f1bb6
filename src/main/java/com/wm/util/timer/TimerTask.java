package com.wm.util.timer;

/**
 * Callback invoked when a Timer fires. status() supplies a description
 * of the task for status output.
 */

public interface TimerTask
{
	/**
	 * Timer.trigger calls this outside its synchronized blocks, so it may stop the timer.
	 */
	public void action(Timer timer);
	
	public String status();
}
