/*
 * Holds one model's deployment settings: the server name, the model identifier and the properties
 * of two triggers, one for subscription and one for transition. The same data moves three ways: to
 * and from IData under fixed keys through getIData and setIData, out as CSV rows through toCSV and
 * exportToCSV, and out as a display IData through format, which nests each trigger's own format
 * output. CSV and format output read both triggers and the model identifier directly, so these
 * must be set before either is used.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.util.FileUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class encapsulates configuration settings for the different models.
 */
public class ModelEnvironment implements IDataCodable {
	private String serverName;
	private ModelIdentifier modelIdentifier;
	private TriggerProperties subscriptionTrigger;
	private TriggerProperties transitionTrigger;
	
	public ModelEnvironment() {
	}
	
	public ModelEnvironment(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}
	
	public void setModelIdentifier(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}
	
	public TriggerProperties getSubscriptionTrigger() {
		return subscriptionTrigger;
	}

	public void setSubscriptionTrigger(TriggerProperties subscriptionTrigger) {
		this.subscriptionTrigger = subscriptionTrigger;
	}

	public TriggerProperties getTransitionTrigger() {
		return transitionTrigger;
	}

	public void setTransitionTrigger(TriggerProperties transitionTrigger) {
		this.transitionTrigger = transitionTrigger;
	}

	@Override
	public IData getIData() {
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCur = returnData.getCursor();
		
		IDataUtil.put(returnDataCur, "serverName", serverName);
		// A missing model identifier writes null for both modelId and modelVer instead of failing.
		IDataUtil.put(returnDataCur, "modelId", (modelIdentifier != null ? modelIdentifier.getModelId() : null));
		IDataUtil.put(returnDataCur, "modelVer", (modelIdentifier != null ? modelIdentifier.getModelVersion() : null));
		IDataUtil.put(returnDataCur, "subscriptionTrigger", subscriptionTrigger);
		IDataUtil.put(returnDataCur, "transitionTrigger", transitionTrigger);
				
		returnDataCur.destroy();
		return returnData;
	}

	@Override
	public void setIData(IData data) {
		// Keys absent from the input leave serverName and the triggers unchanged, but the model
		// identifier is always rebuilt, from nulls if both of its keys are absent.
		String modelIdStr = null;
		String modelVerStr = null;
		
		IDataCursor dataCursor = data.getCursor();
		
		if(dataCursor.first("serverName")) {
			serverName = (String)dataCursor.getValue();
		}
		
		if(dataCursor.first("modelId")) {
			modelIdStr = (String)dataCursor.getValue();
		}
		
		if(dataCursor.first("modelVer")) {
			modelVerStr = (String)dataCursor.getValue();
			// A present but null or empty version defaults to "1"; a missing modelVer key leaves
			// the version null.
			if(modelVerStr == null || "".equals(modelVerStr)) {
				modelVerStr = "1";
			}
		}
		modelIdentifier = new ModelIdentifier(modelIdStr, modelVerStr);
		
		if(dataCursor.first("subscriptionTrigger")) {
			// The stored value must already be a TriggerProperties object; any other type fails
			// the cast.
			subscriptionTrigger = (TriggerProperties)dataCursor.getValue();
		}
		
		if(dataCursor.first("transitionTrigger")) {
			transitionTrigger = (TriggerProperties)dataCursor.getValue();
		}
				
		dataCursor.destroy();		
	}
	
	public String toCSV(boolean withHeader) {
		if(withHeader) {
			return getHeader() + '\n' + getDetail();
		} else {
			return getDetail();
		}
	}
	
	protected String getHeader() {
		// With both triggers set the header reads
		// ServerName,ModelID,ModelVersion,SubscriptionMaxExecutionThreads,SubscriptionQueueCapacity,SubscriptionQueueRefillLevel,TransitionMaxExecutionThreads,TransitionQueueCapacity,TransitionQueueRefillLevel,
		// nine columns in the same order getDetail writes them.
		return "ServerName,ModelID,ModelVersion," + subscriptionTrigger.getHeader("Subscription") + "," + transitionTrigger.getHeader("Transition");
		
	}
	
	protected String getDetail() {
		// Unset trigger values print as -1, so server srv running model M version 1, with a
		// subscription trigger of 4 threads, capacity 10 and refill level 2 and a transition
		// trigger left at its defaults, gives srv,M,1,4,10,2,-1,-1,-1.
		return serverName + ',' + modelIdentifier.getModelId() + ',' + 
				modelIdentifier.getModelVersion() + ',' + subscriptionTrigger.getDetail() + "," + transitionTrigger.getDetail(); 
	}
	
	public IData format() {
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCur = returnData.getCursor();
		
		IDataUtil.put(returnDataCur, "Subscription Trigger", subscriptionTrigger.format());
		IDataUtil.put(returnDataCur, "Transition Trigger", transitionTrigger.format());
				
		returnDataCur.destroy();
		return returnData;
	}
	
    public static void exportToCSV(String fileName, String validDirName, Collection envData) throws IOException, ProcessException {
    	// validate the target file against the allowed directory before writing
        FileUtils.validateFile(fileName, validDirName, true);    	
    	PrintWriter csvFile = new PrintWriter(fileName);  	
    	// Only the first row carries the header; an empty collection leaves an empty file.
    	boolean withHeader = true;	
    	Iterator iter = envData.iterator();    	
    	while(iter.hasNext()) {
    		ModelEnvironment modelEnv = (ModelEnvironment)iter.next();
			csvFile.println(modelEnv.toCSV(withHeader));
			withHeader = false;
    	}
    	csvFile.close();    	  	
    }
    
    /**
     * Represent trigger configuration settings.
     */
    public static class TriggerProperties implements IDataCodable {
    	/**
    	 * The name travels through IData only; it appears in neither the CSV nor the format
    	 * output.
    	 */
    	public String name;
    	/**
    	 * -1 marks a setting as unset: format leaves such settings out, while getDetail prints
    	 * them as -1.
    	 */
    	public long maxExecutionThreads = -1l;
    	public long queueCapacity = -1l;
    	public long queueRefillLevel = -1l;
    	
    	public TriggerProperties() {		
    	}
    	
    	public TriggerProperties(String name, long maxExecutionThreads, long queueCapacity, long queueRefillLevel) {
    		this.name = name;
    		this.maxExecutionThreads = maxExecutionThreads;
    		this.queueCapacity = queueCapacity;
    		this.queueRefillLevel = queueRefillLevel;
    	}
    	
    	@Override
    	public IData getIData() {
    		IData returnData = IDataFactory.create();
    		IDataCursor returnDataCur = returnData.getCursor();
    		IDataUtil.put(returnDataCur, "name", name);
    		// The long is boxed to Long here, the type setIData casts back to, so an IData round
    		// trip keeps the values.
    		IDataUtil.put(returnDataCur, "maxExecutionThreads", maxExecutionThreads);
    		IDataUtil.put(returnDataCur, "queueCapacity", queueCapacity);
    		IDataUtil.put(returnDataCur, "queueRefillLevel", queueRefillLevel);
    		
    		returnDataCur.destroy();
    		return returnData;
    	}
    	
    	@Override
    	public void setIData(IData data) {
    		IDataCursor dataCursor = data.getCursor();
    		
    		if(dataCursor.first("name")) {
    			name = (String)dataCursor.getValue();
    		}
    		
    		if(dataCursor.first("maxExecutionThreads")) {
    			// Values must be Long; an Integer or String stored under these keys fails the
    			// cast.
    			maxExecutionThreads = ((Long)dataCursor.getValue()).longValue();
    		}
    		
    		if(dataCursor.first("queueCapacity")) {
    			queueCapacity = ((Long)dataCursor.getValue()).longValue();
    		}
    		
    		if(dataCursor.first("queueRefillLevel")) {
    			queueRefillLevel = ((Long)dataCursor.getValue()).longValue();
    		}
    		
    		dataCursor.destroy();    		
    	}
    	
    	protected String getHeader(String prefix) {
    		return prefix + "MaxExecutionThreads," + prefix + "QueueCapacity," + prefix + "QueueRefillLevel";
    	}
    	
    	protected String getDetail() {
    		return maxExecutionThreads + "," + queueCapacity + "," + queueRefillLevel;
    	}
    	
    	public IData format() {
    		IData returnData = IDataFactory.create();
    		IDataCursor returnDataCur = returnData.getCursor();
    		// Each setting still at -1 is skipped, so a trigger with nothing set formats to an
    		// empty IData.
    		if(maxExecutionThreads != - 1) {
    			IDataUtil.put(returnDataCur, "Max Execution Threads", String.valueOf(maxExecutionThreads));
    		}
    		if(queueCapacity != -1) {
    			IDataUtil.put(returnDataCur, "Queue Capacity", String.valueOf(queueCapacity));
    		}
    		if(queueRefillLevel != -1) {
    			IDataUtil.put(returnDataCur, "Queue Refill Level", String.valueOf(queueRefillLevel));
    		}
    		returnDataCur.destroy();
    		return returnData;
    	}
    }    
}
