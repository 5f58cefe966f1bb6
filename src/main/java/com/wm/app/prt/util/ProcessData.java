/*
 * Carries the context a spawned process needs about its parent and its own run: root and parent
 * instance IDs, the parent model, parent step IDs and step type, the subprocess index and
 * iteration stacks, the retry count, the creation time and a debug flag. Each stack keeps the
 * nearest parent at index 0, and the getParent... methods read that slot after a null check.
 * getIData writes the fields under short keys into a new IData. setIData reads the same keys back
 * and accepts a single string wherever it otherwise expects an array.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Date;

public class ProcessData implements IDataCodable
{
	// ------------- STEP TYPE ---------------------

	// Call Activity
	public static final int STEP_TYPE_CALL_ACTIVITY 			= 1;
	// Reference Subprocess
	public static final int STEP_TYPE_REFERENCE_SUBPROCESS 		= 2;
	// Inline Subprocess
	public static final int STEP_TYPE_INLINE_SUBPROCESS 		= 3;

	// ------------ START FIELDS -------------------
	/**
	 * The root Instance ID of the process.
	 */
	private String rootInstance;
	/**
	 * A stack of instance IDs of the spawning processes.<br>
	 * parentInstanceStack[0] is the Instance ID of the parent (that is, the process that is spawning the current process).
	 */
	private String[] parentInstanceStack;
	/**
	 * The model identifier of the parent process.
	 */
	private ModelIdentifier parentModelId;
	/**
	 * A step ID stack, with index 0 being the step ID of the current process's parent step.
	 */
	private String[] parentStepStack;
	/**
	 * Type of the parent step, one of the STEP_TYPE constants (0 for none).
	 */
	private int parentStepType;
	/**
	 * Required documents of the process.
	 */
	private String[] requiredDocs;
	/**
	 * Index of the subprocess, -1 if not set.
	 */
	private int subprocessIndex = -1;
	/**
	 * Whether the process needs a reply.
	 */
	private boolean needsReply = true;
	/**
	 * Stack of subprocess step iterations; index 0 is the parent's subprocess step iteration.
	 */
	private Integer[] subprocessStepIterStack;
	/**
	 * Stack of subprocess loop iterations; index 0 is the parent's subprocess loop iteration.
	 */
	private Integer[] subprocessLoopIterStack;
	/**
	 * Retry count of the process.
	 */
	private int retryCount;
	/**
	 * This is the creation time
	 */
	private Date createTime;
	/**
	 * enables process debugging
	 */
	private boolean isDebug = false;
	/**
	 * Kept only in memory: getIData does not write it and setIData does not read it, so it is null
	 * after decoding unless set again.
	 */
	private String customID = null;
	// ------------- END FIELDS -------------------

	// Default needed for Codable
	public ProcessData()
	{
		// subprocessIndex (-1) and needsReply (true) come from the field initializers; setIData
		// later overwrites any of these defaults only for keys present in the data.
		this.retryCount = 1;
		this.createTime = new Date();
	}

	/**
	 * Delegates with isDebug false; customID stays null.
	 */
	public ProcessData(String rootInstance, String []parentInstanceStack, ModelIdentifier parentModelId, String []parentStepStack, int parentStepType, String[] requiredDocs,
						int subprocessIndex, boolean needsReply, Integer[] subprocessStepIterStack, Integer[] subprocessLoopIterStack,
						int retryCount, Date createTime)
	{
		this(rootInstance, parentInstanceStack, parentModelId,parentStepStack, parentStepType, requiredDocs,
						subprocessIndex, needsReply, subprocessStepIterStack, subprocessLoopIterStack,
						retryCount, createTime, false);
	}

	/**
	 * Arrays are stored by reference, so later changes to the caller's arrays show up here.
	 */
	public ProcessData(String rootInstance, String []parentInstanceStack, ModelIdentifier parentModelId, String []parentStepStack, int parentStepType, String[] requiredDocs,
						int subprocessIndex, boolean needsReply, Integer[] subprocessStepIterStack, Integer[] subprocessLoopIterStack,
						int retryCount, Date createTime, boolean isDebug)
	{
		this.rootInstance = rootInstance;
		this.parentInstanceStack = parentInstanceStack;
		this.parentModelId = parentModelId;
		this.requiredDocs = requiredDocs;
		this.parentStepStack = parentStepStack;
		this.parentStepType = parentStepType;
		this.createTime = createTime;

		this.subprocessIndex = subprocessIndex;
		this.needsReply = needsReply;
		this.subprocessStepIterStack = subprocessStepIterStack;
		this.subprocessLoopIterStack = subprocessLoopIterStack;
		this.retryCount = retryCount;
		this.isDebug = isDebug;
	}

	public String getRootInstance()
	{
		return rootInstance;
	}

	public void setRootInstance(String rootInstance)
	{
		this.rootInstance = rootInstance;
	}

	/**
	 * Gets the parent instance from the parentInstanceStack
	 */
	public String getParentInstance()
	{
		// Only a null stack yields null; an empty array throws ArrayIndexOutOfBoundsException.
		if(parentInstanceStack == null) return null;
		return parentInstanceStack[ 0 ];
	}

	public String[] getParentInstanceStack()
	{
		return parentInstanceStack;
	}

	public void setParentInstanceStack(String[] parentInstanceStack)
	{
		this.parentInstanceStack = parentInstanceStack;
	}

	/**
	 * Gets the parent step from the parentStepStack
	 */
	public String getParentStep()
	{
		// Same rule as getParentInstance: null stack gives null, empty array throws.
		if(parentStepStack == null) return null;
		return parentStepStack[ 0 ];
	}

	public String[] getParentStepStack()
	{
		return parentStepStack;
	}

	public void setParentStepStack(String[] parentStepStack)
	{
		this.parentStepStack = parentStepStack;
	}

	public int getParentStepType()
	{
		return parentStepType;
	}

	public void setParentStepType(int parentStepType)
	{
		this.parentStepType = parentStepType;
	}

	public ModelIdentifier getParentModelId()
	{
		return parentModelId;
	}

	public void setParentModelId(ModelIdentifier parentModelId)
	{
		this.parentModelId = parentModelId;
	}

	public String[] getRequiredDocs()
	{
		return requiredDocs;
	}
	
	public void setRequiredDocs(String[] requiredDocs)
	{
		this.requiredDocs = requiredDocs;
	}

	public int getSubprocessIndex()
	{
		return subprocessIndex;
	}

	public void setSubprocessIndex(int subprocessIndex)
	{
		this.subprocessIndex = subprocessIndex;
	}

	public boolean isNeedsReply()
	{
		return needsReply;
	}

	/**
	 * Zeroth element has to be the parent's subprocess iteration
	 */
	public int getParentSubprocessStepIter()
	{
		// Returns -1 when there is no stack, while getParentSubprocessLoopIter returns 0; a null
		// element at index 0 throws NullPointerException on unboxing.
		if(subprocessStepIterStack == null) return -1;
		return subprocessStepIterStack[ 0 ];
	}

	public Integer[] getSubprocessStepIterStack()
	{
		return subprocessStepIterStack;
	}

	public void setSubprocessStepIterStack(Integer[] subprocessStepIterStack)
	{
		this.subprocessStepIterStack = subprocessStepIterStack;
	}

	/**
	 * Zeroth element has to be the parent's subprocess loop iteration
	 */
	public int getParentSubprocessLoopIter()
	{
		// 0 is the fallback here, so a missing loop stack reads like a first iteration.
		if(subprocessLoopIterStack == null) return 0;
		return subprocessLoopIterStack[ 0 ];
	}

	public Integer[] getSubprocessLoopIterStack()
	{
		return subprocessLoopIterStack;
	}

	public void setSubprocessLoopIterStack(Integer[] subprocessLoopIterStack)
	{
		this.subprocessLoopIterStack = subprocessLoopIterStack;
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	/**
	 * Same decimal form getIData stores under "retryCount", for example 3 becomes "3".
	 */
	public String getRetryCountAsString()
	{
		return Integer.toString(retryCount);
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	public Date getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(Date createTime)
	{
		this.createTime = createTime;
	}

	public boolean isDebug()
	{
		return isDebug;
	}

	public void setIsDebug(boolean isDebug)
	{
		this.isDebug = isDebug;
	}

	public String getCustomID()
	{
		return customID;
	}

	public void setCustomID( String customID )
	{
		this.customID = customID;
	}

	/**
	 * Builds a fresh IData on each call; setIData reads the same keys, so a key renamed here must
	 * be renamed there too.
	 */
	public IData getIData()
	{
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCursor = returnData.getCursor();

		IDataUtil.put(returnDataCursor, "rpid", getRootInstance());
		IDataUtil.put(returnDataCursor, "ppid", getParentInstanceStack());
		// The model identifier is split into "pmid" and "pmver"; when parentModelId is null both
		// keys hold null.
		IDataUtil.put(returnDataCursor, "pmid", parentModelId != null ? parentModelId.getModelId() : null);
		IDataUtil.put(returnDataCursor, "pmver", parentModelId != null ? parentModelId.getModelVersion() : null);
		IDataUtil.put(returnDataCursor, "wrapper", getParentStepStack());
		// The int is autoboxed to Integer, which is the type setIData casts it back to.
		IDataUtil.put(returnDataCursor, "parentStepType", getParentStepType());
		IDataUtil.put(returnDataCursor, "reqDocs", requiredDocs);
		// subprocessIndex and retryCount travel as strings, for example -1 becomes "-1", and
		// setIData parses them with Integer.parseInt.
		IDataUtil.put(returnDataCursor, "subprocessIndex", Integer.toString(subprocessIndex));
		IDataUtil.put(returnDataCursor, "needsReply", needsReply);
		IDataUtil.put(returnDataCursor, "subprocessStepIter", getSubprocessStepIterStack());
		IDataUtil.put(returnDataCursor, "subprocessLoopIter", getSubprocessLoopIterStack());
		IDataUtil.put(returnDataCursor, "retryCount", Integer.toString(retryCount));
		IDataUtil.put(returnDataCursor, "createTime", createTime);
		IDataUtil.put(returnDataCursor, "isDebug", isDebug);

		// The cursor is released only after all puts; no later put would reach the data.
		returnDataCursor.destroy();

		return returnData;
	}

	/**
	 * Each key is read only when present, so absent keys keep the values from the constructor or
	 * an earlier call.
	 */
	public final void setIData(IData data)
	{
	    IDataCursor dataCursor = data.getCursor();
	    String pmidStr = null;
	    String pmverStr = null;
	    Object obj = null;

	    if(dataCursor.first("rpid"))
	    {
	    	rootInstance = (String) dataCursor.getValue();
	    }

	    if(dataCursor.first("ppid"))
	    {
	    	obj = dataCursor.getValue();
	    	if(obj instanceof String)
	    	{
	    		// A lone string is wrapped as a one-element stack, for example "abc" becomes
	    		// {"abc"}.
	    		parentInstanceStack = new String [] { (String) obj };
	    	}
	    	else
	    	{
	    		// Any value other than a String is cast to String[], and another type throws
	    		// ClassCastException.
	    		parentInstanceStack = (String[]) dataCursor.getValue();
	    	}
	    }

	    if(dataCursor.first("pmid")) pmidStr = (String) dataCursor.getValue();
	    if(dataCursor.first("pmver"))
	    {
	    	pmverStr = (String) dataCursor.getValue();
	    	// A null or empty version becomes "1".
	    	if(pmverStr == null || "".equals(pmverStr)) pmverStr = "1";
	    }
	    // Replaced on every call, even when neither key is present, giving a ModelIdentifier built
	    // from two nulls.
	    parentModelId = new ModelIdentifier(pmidStr, pmverStr);

	    if(dataCursor.first("wrapper"))
	    {
	    	obj = dataCursor.getValue();
	    	if(obj instanceof String)
	    	{
	    		parentStepStack = new String [] { (String) obj };
	    	}
	    	else
	    	{
	    		parentStepStack = (String[]) dataCursor.getValue();
	    	}
	    }

	    // Expects the Integer written by getIData; a null value throws NullPointerException on
	    // unboxing.
	    if(dataCursor.first("parentStepType")) parentStepType = (Integer) dataCursor.getValue();

	    if(dataCursor.first("reqDocs")) requiredDocs = (String[]) dataCursor.getValue();
	    // The value must be a decimal string, for example "-1"; anything else throws
	    // NumberFormatException.
	    if(dataCursor.first("subprocessIndex")) subprocessIndex = Integer.parseInt((String) dataCursor.getValue());
	    if(dataCursor.first("needsReply")) needsReply = (Boolean) dataCursor.getValue();

	    if(dataCursor.first("subprocessStepIter"))
	    {
	    	obj = dataCursor.getValue();
	    	if(obj instanceof String)
	    	{
	    		// A lone string is parsed into a one-element stack, for example "2" becomes {2}.
	    		subprocessStepIterStack = new Integer [] { Integer.valueOf((String)obj) };
	    	}
	    	else
	    	{
	    		subprocessStepIterStack = (Integer[]) dataCursor.getValue();
	    	}
	    }

	    if(dataCursor.first("subprocessLoopIter"))
	    {
	    	obj = dataCursor.getValue();
	    	if(obj instanceof String)
	    	{
	    		// Same wrapping as the step-iteration stack.
	    		subprocessLoopIterStack = new Integer [] { Integer.valueOf((String)obj) };
	    	}
	    	else
	    	{
	    		subprocessLoopIterStack = (Integer[]) dataCursor.getValue();
	    	}
	    }

	    // Parsed like subprocessIndex, so the value must be a decimal string.
	    if(dataCursor.first("retryCount")) retryCount = Integer.parseInt((String) dataCursor.getValue());

	    if(dataCursor.first("createTime")) createTime = (Date) dataCursor.getValue();

	    if(dataCursor.first("isDebug")) isDebug = (Boolean) dataCursor.getValue();
	}

    /**
     * Maps 0 and the three STEP_TYPE constants to labels, with the inline type shown as
     * "Subprocess"; any other value returns null.
     */
    public static String stepTypeToString(int stepType)
	{
		switch(stepType)
		{
			case 0: return "None";
			case STEP_TYPE_CALL_ACTIVITY: return "Call Activity";
			case STEP_TYPE_REFERENCE_SUBPROCESS: return "Reference Subprocess";
			case STEP_TYPE_INLINE_SUBPROCESS: return "Subprocess";
		}
		return null;
	}
}
