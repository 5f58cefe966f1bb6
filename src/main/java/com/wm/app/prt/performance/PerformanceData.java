package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.FileUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * A simple class that represents a begin and end time.
 *
 */
public class PerformanceData implements IDataCodable, Cloneable 
{
	private Date startTime;
	
	private Date endTime;
	
	public PerformanceData()
	{}
	
	public PerformanceData(Date startTime, Date endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public Date getStartTime()
	{
		return startTime;
	}
	
	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public String getStartTimeString()
	{
	    return getTimeString(startTime);
	}
	
	public Date getEndTime()
	{
		return endTime;
	}
	
	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public String getEndTimeString()
	{
	    return getTimeString(endTime);
	}
	
	private String getTimeString(Date time)
	{
	    // An unset time becomes an empty string, so CSV and toString output keep their column
	    // count when a time is missing.
	    return time != null ? String.valueOf(time.getTime()) : "";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// The copy is shallow, so the clone shares the same mutable Date objects as the original.
		return super.clone();
	}
	
	/**
	 * Returns the elapsed time in milliseconds, or -1 if either time is unset.
	 * 
	 * @return
	 */
	public long computeTime()  
	{
		// -1 is the sentinel for "unset", so a run whose end precedes its start could also yield a
		// negative value that is not -1.
		long totalTime = -1;
		
		if (startTime != null && endTime != null)
		{
			totalTime = endTime.getTime() - startTime.getTime();
		}
		
		return totalTime;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#getIData()
	 */
	public IData getIData()
	{
	    IData returnData = IDataFactory.create();
	    IDataCursor returnDataCur = returnData.getCursor();
	    
	    // Times are stored as epoch milliseconds in Long form; a null Long records an unset time
	    // so setIData can restore it as null.
	    Long startTimeLong = startTime != null ? Long.valueOf(startTime.getTime()) : null;
	    IDataUtil.put(returnDataCur, "startTime", startTimeLong);
	    
	    Long endTimeLong = endTime != null ? Long.valueOf(endTime.getTime()) : null;
	    IDataUtil.put(returnDataCur, "endTime", endTimeLong);
	   
	    returnDataCur.destroy();
		return returnData;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
	 */
	public void setIData(IData data) 
	{
	    IDataCursor dataCursor = data.getCursor();
	    
	    // A key that is absent leaves the current field unchanged, while a key holding null clears
	    // it.
	    if (dataCursor.first("startTime"))
	    {
	        // The value must be a Long, as written by getIData; any other type throws
	        // ClassCastException.
	        Long startTimeLong = (Long) dataCursor.getValue();
	        
	        startTime = startTimeLong != null ? new Date(startTimeLong.longValue()) : null;
	    }

	    if (dataCursor.first("endTime"))
	    {
	        Long endTimeLong = (Long) dataCursor.getValue();
	        
	        endTime = endTimeLong != null ? new Date(endTimeLong.longValue()) : null;
	    }
	    
	    dataCursor.destroy();
	}
	
	/**
	 * Return the performance data as a CSV string. Will optionally include
	 * a header if specified.
	 * 
	 * @param withHeader
	 * @return
	 */
	public String toCSV(boolean withHeader)
	{
	    if (withHeader)
	    {
	        // The header and detail come from overridable methods, so a subclass gets its own
	        // columns here without overriding toCSV.
	        return getHeader() + '\n' + getDetail();
	    }
	    else
	    {
	        return getDetail();
	    }
	}
	
	/**
	 * Generate a header for the performance data CSV record. Subclasses should
	 * override to create a suitable header value.
	 * 
	 * @return
	 */
	protected String getHeader()
	{
	    return "StartTime,EndTime";
	}
	
	/**
	 * Return the performance data in CSV format. This can be overriden by 
	 * subclasses to add additional data to this record.
	 * 
	 * @return
	 */
	protected String getDetail()
	{
	    return getStartTimeString() + "," + getEndTimeString();
	}
	
	public String toString()
	{
	    return "startTime: " + getStartTimeString() + " endTime: " + getEndTimeString();
	}
	
	public static PerformanceData[] toArray(Collection collection)
	{
	    PerformanceData[] returnArray = new PerformanceData[collection.size()];
	    // Every element must be a PerformanceData or toArray throws ArrayStoreException.
	    collection.toArray(returnArray);
	    
	    return returnArray;
	}
	
	/**
	 * Writes the given performance data to a CSV file, with a header before
	 * the first record.
	 * 
	 * @param fileName
	 * @param validDirName
	 * @param collData
	 * @throws IOException
	 * @throws ProcessException
	 */
	public static void exportToCSV(String fileName, String validDirName, Collection collData)
		throws IOException, ProcessException
	{
	    // The file is validated against the allowed directory before it is opened for writing.
	    FileUtils.validateFile(fileName, validDirName, true);
	    PrintWriter csvFile = new PrintWriter(fileName);
	 
	    // Only the first record carries the header; an empty collection writes an empty file with
	    // no header.
	    boolean withHeader = true;
	    
	    for (Iterator iter = collData.iterator(); iter.hasNext();)
	    {
	        PerformanceData perfData = (PerformanceData) iter.next();
	        csvFile.println(perfData.toCSV(withHeader));
	        withHeader = false;
	    }
	    
	    // The writer is not closed if a cast fails partway, and PrintWriter does not throw on
	    // write errors.
	    csvFile.close();
	}
}
