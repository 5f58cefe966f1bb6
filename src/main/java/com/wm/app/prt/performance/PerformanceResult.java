package com.wm.app.prt.performance;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Aggregated timing statistics over a number of runs.
 *
 */
public class PerformanceResult 
{
	/**
	 * Number of model runs.
	 */
	private long count;
	
	/**
	 * Total running time for all runs. 
	 */
	private long total;
	
	/**
	 * Run start time.
	 */
	private long startTime;	
	
	/**
	 * Run end time */
	private long endTime;

	/**
	 * Maximum running time of all runs.
	 */
	private long max;
	
	/**
	 * Minimum running time of all runs.
	 */
	private long min;

	/**
	 * Number of incomplete runs.
	 */
	private long numIncomplete;
	
	public PerformanceResult() 
	{
		this.count = 0;
		this.total = 0;
		// -1 marks start and end as unset until update sees the first complete run.
		this.startTime = -1;
		this.endTime = -1;
		// max and min stay 0 until a complete run is added; count == 1 in update makes the first
		// run overwrite min.
		this.max = 0;
		this.min = 0;
		this.numIncomplete = 0;
	}
	
	public PerformanceResult(long total, long startTime, long endTime)
	{
		// This constructor counts one complete run and leaves numIncomplete at 0.
		this.count = 1;
		this.total = total;
		this.startTime = startTime;
		this.endTime = endTime;
		this.max = total;
		this.min = total;
	}
	
	public long getCount() 
	{
		return count;
	}

	public long getTotal() 
	{
		return total;
	}

	public long getStartTime() 
	{
		return startTime;
	}
	
	public long getEndTime() 
	{
		return endTime;
	}

	public long getMax() 
	{
		return max;
	}

	public long getMin() 
	{
		return min;
	}

	public long getNumIncomplete() 
	{
		return numIncomplete;
	}	
	
	/**
	 * Adds a run to the statistics. A time of -1 marks an incomplete run.
	 * 
	 * @param time
	 * @param startTime
	 * @param endTime
	 */
	public void update(long time, long startTime, long endTime)
	{
		// An incomplete run changes only numIncomplete, so its start and end times are ignored.
		if (time == -1) 
		{
			++numIncomplete;
		}
		else 
		{
			++count;
			total += time;

			// Set start time if not already set or if new start time is earlier.
			if (this.startTime == -1 || startTime < this.startTime)
			{
				this.startTime = startTime;
			}

			// Set end time if not already set or if new end time is later.
			if (this.endTime == -1 || endTime > this.endTime)
			{
				this.endTime = endTime;
			}
			
			// The first complete run always sets the minimum.
			if (count == 1 || time < min)
			{	
				min = time;
			}
			
			if (time > max)
			{
				max = time;
			}
		}
	}
	
	public IData format(boolean includeThroughput) 
	{
		IData output = IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		IDataUtil.put(outputCur,"Count", count + "   (" + numIncomplete + " incomplete)");
		
		if (includeThroughput)
		{
		    // With no complete runs both ends are -1, giving 0, so throughput divides by zero.
		    long totalTestTime = endTime - startTime;
		    IDataUtil.put(outputCur, "Total Time [wall] (ms)", String.valueOf(totalTestTime));
		    // Runs per millisecond times 3,600,000 gives runs per hour; e.g. 10 runs over 7,200 ms
		    // give 5,000 per hour.
		    IDataUtil.put(outputCur, "Throughput (instances/hr)", String.valueOf(Math.round(((double) count / totalTestTime) * 3600000)));
		}
		
		IDataUtil.put(outputCur,"Max [wall] (ms/instance)", String.valueOf(max));
		IDataUtil.put(outputCur,"Min [wall] (ms/instance)", String.valueOf(min));
		
		// With count 0 this is 0/0, which is NaN, and Math.round turns it into 0.
		IDataUtil.put(outputCur,"Avg [wall] (ms/instance)", String.valueOf(Math.round((double) total / count)));
		
		outputCur.destroy();
		
		return output;
	}

	public static PerformanceResult create(long time, long startTime, long endTime)
	{
		PerformanceResult perfResult;
		
		if (time == -1) 
		{
			perfResult = new PerformanceResult();
			// An incomplete first run yields count 0 with the unset -1 times.
			++perfResult.numIncomplete;
		}
		else 
		{
			perfResult = new PerformanceResult(time, startTime, endTime);
		}
		
		return perfResult;
	}
}
