package com.wm.app.prt.storage;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.HashMap;
import java.util.Map;

/**
 * The 'step state' structure holds control information about
 * a specific step.  It is used during step execution to temporarily
 * hold the state information as it changes.
 */
public class StepState implements IDataCodable
{
	/**
	 * Process instance identifier for which this is the step state.
	 */
	private String instanceId;
	
	/**
	 * Step identifier of this step state.
	 */
	private String stepId;
	
	/**
	 * How many times this step has been tried so far.
	 */
	private int tryCount;
	
	/**
	 * Current step loop counter.
	 */
	private int loopCounter;
	
	/**
	 * State tracking structure for events into a step.
	 */
	private Map joinState;
	
	/**
	 * Flag that signals that the data in this object has been
	 * modified and needs to be persisted.
	 */
	private boolean dirty;
	
	
	/**
	 * A new state starts at try 1 and loop 0 and is dirty, so it is persisted even if never
	 * changed.
	 */
	public StepState()
	{
		joinState = new HashMap();
		tryCount = 1;
		loopCounter = 0;
		dirty = true;
	}
	
	public StepState(String instanceId, String stepId)
	{
		this();
		this.instanceId = instanceId;
		this.stepId = stepId;
	}
	
	public String toString()
	{
		return getIData().toString();
	}
	
	public IData getIData()
	{
		// Counters are stored as strings; setIData parses them back with Integer.parseInt.
		return IDataFactory.create(new Object[][]{
			{ "instanceId",  instanceId  							},
			{ "stepId",      stepId      							},
			{ "tryCount",    Integer.toString(tryCount)   			},
			{ "loopCounter", Integer.toString(loopCounter)			},
			{ "joinState",   joinState   							},
		});
	}
	
	/**
	 * Keys not present keep their current values. A non-numeric counter throws
	 * NumberFormatException, and the join state must be a HashMap or a ClassCastException follows.
	 * The dirty flag is left as it was.
	 */
	public void setIData(IData data)
	{
		IDataCursor dataCursor = data.getCursor();
		
		if (dataCursor.first("instanceId"))  	instanceId = (String)dataCursor.getValue();
		if (dataCursor.first("stepId"))      	stepId = (String)dataCursor.getValue();
		if (dataCursor.first("tryCount"))    	tryCount = Integer.parseInt((String)dataCursor.getValue());
		if (dataCursor.first("loopCounter")) 	loopCounter = Integer.parseInt((String)dataCursor.getValue());
		if (dataCursor.first("joinState"))   	joinState = (HashMap)dataCursor.getValue();
		
		dataCursor.destroy();
	}
	
	public String getInstanceId()
	{
		return instanceId;
	}
	
	public String getStepId()
	{
		return stepId;
	}
	
	/**
	 * Changing the step identifier does not mark the state dirty.
	 */
	public void setStepId(String stepId)
	{
		this.stepId = stepId;
	}
	
	public void setTryCount(int tryCount)
	{
		this.dirty = true;
		this.tryCount = tryCount;
	}
	
	public int getTryCount()
	{
		return tryCount;
	}
	
	public int getLoopCounter()
	{
		return loopCounter;
	}
	
	public void setLoopCounter(int loopCounter)
	{
		this.dirty = true;
		this.loopCounter = loopCounter;
	}
	
	public void resetLoopCounter()
	{
		this.dirty = true;
		this.loopCounter = 0;
	}
	
	public void setJoinState(Map joinState)
	{
		this.dirty = true;
		this.joinState = joinState;
	}
	
	/**
	 * The live map is returned, so changes made through it do not set the dirty flag.
	 */
	public Map getJoinState()
	{
		return joinState;
	}
	
	public boolean isDirty() 
	{
		return this.dirty;
	}	
	
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
}
