/*
 * Timed interval for one process instance, adding the instance pid and model identifier to the
 * start and end times kept by PerformanceData. Its IData form is the parent's IData plus pid,
 * modelId and modelVer keys, and setIData lets the parent read its keys first. getHeader and
 * getDetail supply this type's CSV columns, and toArray turns an untyped collection of these into
 * a typed array.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.Date;

public class ModelPerformanceData extends PerformanceData {
	private String pid;
	private ModelIdentifier modelIdentifier;
	
	public ModelPerformanceData() {		
	}
	
	public ModelPerformanceData(String pid, ModelIdentifier modelIdentifier, Date startTime, Date endTime) {
		super(startTime, endTime);
		this.pid = pid;
		this.modelIdentifier = modelIdentifier;		
	}
	
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public void setModelIdentifier(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}
	
	@Override
	public IData getIData() {
		IData returnData = super.getIData();
		IDataCursor returnDataCur = returnData.getCursor();
        
		IDataUtil.put(returnDataCur, "pid", pid);
		IDataUtil.put(returnDataCur, "modelId", (modelIdentifier != null ? modelIdentifier.getModelId() : null));
		IDataUtil.put(returnDataCur, "modelVer", (modelIdentifier != null ? modelIdentifier.getModelVersion() : null));
		
		returnDataCur.destroy();
		return returnData;
	}
	
	@Override
	public void setIData(IData data) {
		// The parent reads its own keys from the same IData before this method opens its own
		// cursor on it.
		super.setIData(data);		
		IDataCursor dataCursor = data.getCursor();
		String modelIdStr = null;
		String modelVerStr = null;
		if(dataCursor.first("pid")) {
			pid = (String)dataCursor.getValue();
		}
		
		if(dataCursor.first("modelId")) {
			modelIdStr = (String)dataCursor.getValue();
		}
		
		if(dataCursor.first("modelVer")) {
			modelVerStr = (String)dataCursor.getValue();
			// Present but null or empty versions default to "1"; an absent key leaves the version
			// null, and the identifier is rebuilt either way.
			if(modelVerStr == null || "".equals(modelVerStr)) {
				modelVerStr = "1";
			}
		}
		modelIdentifier = new ModelIdentifier(modelIdStr, modelVerStr);
		dataCursor.destroy();
	}
	
	@Override
	protected String getHeader() {
		return "InstanceID,ModelID,ModelVersion,StartTime,EndTime";
	}
	
	@Override
	protected String getDetail() {
		// The dates come formatted from the parent; the model identifier must be non-null here and
		// in toString, as both dereference it.
		return pid + ',' + modelIdentifier.getModelId() + ',' + 
			modelIdentifier.getModelVersion() + ',' +
			getStartTimeString() + ',' + getEndTimeString();
	}
	
	@Override
	public String toString() {
		 return "pid: " + pid + " modelId: " + modelIdentifier.getModelId() + " modelVer: " + modelIdentifier.getModelVersion() + " startTime: " +
	    getStartTimeString() + " endTime: " + getEndTimeString();
	}
	
	public static ModelPerformanceData[] toArray(Collection collection) {
		// Sizing the array to the collection lets toArray fill it in place; every element must be
		// a ModelPerformanceData or the store fails with ArrayStoreException.
		ModelPerformanceData[] returnArray = new ModelPerformanceData[collection.size()];
		collection.toArray(returnArray);
		return returnArray;
	} 
}
