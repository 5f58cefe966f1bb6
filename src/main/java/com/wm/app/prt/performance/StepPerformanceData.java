/*
 * Step-level timing record that extends the model instance data with a step id and an iteration
 * number. It adds both to the IData encoding, the CSV row and the string form. getIData and
 * setIData first delegate to the parent, then add or read the two step keys on the same IData.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.Date;

/**
 * Performance data for a single step iteration of a model instance.
 *
 */
public class StepPerformanceData extends ModelPerformanceData
{
	private String sid;
	
	private Integer sidIter;
	
	/**
	 * Constructs an empty StepPerformanceData.
	 *
	 */
	public StepPerformanceData()
	{
	}
	
	public StepPerformanceData(String pid, String sid, Integer sidIter, ModelIdentifier modelIdentifier, Date startTime, Date endTime)
	{
		super(pid, modelIdentifier, startTime, endTime);
		this.sid = sid;
		this.sidIter = sidIter;
	}

	public String getSid()
	{
		return sid;
	}

	public void setSid(String sid)
	{
		this.sid = sid;
	}

	public Integer getSidIter()
	{
		return sidIter;
	}

	public void setSidIter(Integer sidIter)
	{
		this.sidIter = sidIter;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.prt.performance.ModelPerformanceData#getIData()
	 */
	public IData getIData()
	{
	    // The parent builds the base keys, and sid and sidIter are added to that same object, so
	    // one IData carries every field.
	    IData returnData = super.getIData();
	    IDataCursor returnDataCur = returnData.getCursor();
	    IDataUtil.put(returnDataCur, "sid", sid);
	    IDataUtil.put(returnDataCur, "sidIter", sidIter);
	    returnDataCur.destroy();
	    
	    return returnData;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.prt.performance.ModelPerformanceData#setIData(com.wm.data.IData)
	 */	
	public void setIData(IData data)
	{
	    super.setIData(data);
	    IDataCursor dataCursor = data.getCursor();

	    // An absent key leaves the current value as it is, while a present key holding null sets
	    // the field to null.
	    if (dataCursor.first("sid"))
	    {
	        this.sid = (String) dataCursor.getValue();
	    }
	    
	    if (dataCursor.first("sidIter"))
	    {
	        this.sidIter = (Integer) dataCursor.getValue();
	    }
	    
	    dataCursor.destroy();
	}

	protected String getHeader()
	{
	    return "InstanceID,StepID,StepIteration,ModelID,ModelVersion,StartTime,EndTime";
	}
	
	/**
	 * The columns must stay in the same order as getHeader. A null sid or sidIter prints as
	 * "null", and the model identifier must be non-null.
	 */
	protected String getDetail()
	{
	    return getPid() + "," + sid + "," + sidIter + "," + getModelIdentifier().getModelId() + "," + getModelIdentifier().getModelVersion() + "," + getStartTimeString() + "," + getEndTimeString();	    
	}
	
	public String toString()
	{
	    return "pid: " + getPid() + " sid: " + sid + " sidIter: " + sidIter + " modelId: " + getModelIdentifier().getModelId() + 
	    " modelVer: " + getModelIdentifier().getModelVersion() + " startTime: " + getStartTimeString() + 
	    " endTime: " + getEndTimeString();
	}
	
	/**
	 * Every element must be a StepPerformanceData, or Collection.toArray throws
	 * ArrayStoreException.
	 */
	public static StepPerformanceData[] toArray(Collection collection)
	{
	    StepPerformanceData[] returnArray = new StepPerformanceData[collection.size()];
	    collection.toArray(returnArray);
	    
	    return returnArray;
	}
}
