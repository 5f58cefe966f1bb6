/*
 * Abstract base for event metadata that holds the instance id, model id, model version, target
 * step id and a track count, and maps them to and from an IData. Subclasses supply getTypeId and
 * extend the IData form with their own keys, calling these methods first.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public abstract class EventMetaData implements IDataCodable {
	private String pid;
	private String mid;
	private String modelVersion;
	private String tgt;
	private int trackCount;

	/**
	 * Model version starts as "1" and track count as 0, a value the setTrackCount check accepts.
	 */
	public EventMetaData() {
		pid = null;
		mid = null;
		tgt = null;
		modelVersion = "1";
		trackCount = 0;
	}

	public String getInstanceId() {
		return pid;
	}

	public String getModelId() {
		return mid;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public String getTargetStepId() {
		return tgt;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public void setInstanceId(String pid) {
		this.pid = pid;
	}

	public void setModelId(String mid) {
		this.mid = mid;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public void setTargetStepId(String tgt) {
		this.tgt = tgt;
	}

	/**
	 * Only 0 and 1 are accepted. Any other value throws ProcessException carrying the rejected
	 * count and leaves the field unchanged.
	 */
	public void setTrackCount(int trackCount) throws ProcessException {
		if (0 != trackCount
				&&
				1 != trackCount) {
			throw new ProcessException(PRTExceptionConstants.EXC_EVT_WRONGV, trackCount);
		}
		this.trackCount = trackCount;
	}

	public abstract String getTypeId();

	public String toString() {
		return getIData().toString();
	}

	/**
	 * Track count goes out as a string, and setIData parses it back with Integer.parseInt.
	 */
	public IData getIData() {
		return IDataFactory.create(
				new Object[][] {
						{ "instanceId", pid }, { "modelId", mid },
						{ "modelVersion", modelVersion },
						{ "targetStepId", tgt },
						{ "trackCount", String.valueOf(trackCount) }
				});
	}

	/**
	 * Keys absent from data leave their fields as they were.
	 */
	public void setIData(IData data) {
		IDataCursor dataCursor = data.getCursor();

		if (dataCursor.first("instanceId")) {
			pid = (String) dataCursor.getValue();

		}
		if (dataCursor.first("modelId")) {
			mid = (String) dataCursor.getValue();

		}
		if (dataCursor.first("modelVersion")) {
			modelVersion = (String) dataCursor.getValue();
		}
		if (dataCursor.first("targetStepId")) {
			tgt = (String) dataCursor.getValue();

		}
		if (dataCursor.first("trackCount")) {
			trackCount = Integer.parseInt((String) dataCursor.getValue());

		}

		dataCursor.destroy();
	}
}
