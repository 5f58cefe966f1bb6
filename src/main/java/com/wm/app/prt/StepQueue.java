package com.wm.app.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Step Queue object. Used to convey a list of queued events for a step
 */
public class StepQueue implements IDataCodable {
	private String instanceId = null;

	private String stepId = null;

	private int tryCount = 1;

	private IData[] queue = null;

	/**
	 * Returns instance ID
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Returns step ID
	 */
	public String getStepId() {
		return stepId;
	}

	/**
	 * Returns queued step event data (one IData per event)
	 */
	public IData[] getQueues() {
		return queue;
	}

	/**
	 * Returns current step retry count
	 */
	public int getTryCount() {
		return tryCount;
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#getIData()
	 */
	public IData getIData() {
		return IDataFactory.create(new Object[][] { { "instanceId", instanceId },
				{ "stepId", stepId }, { "queue", queue },
				{ "tryCount", Integer.valueOf(tryCount) } });
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
	 */
	public void setIData(IData data) {
		IDataCursor dataCur = data.getCursor();
		if (dataCur.first("instanceId"))
			instanceId = (String) dataCur.getValue();
		if (dataCur.first("stepId"))
			stepId = (String) dataCur.getValue();
		if (dataCur.first("queue")) {
			Object val = dataCur.getValue();
			// A single IData stored under "queue" is accepted and wrapped into a one-element
			// array.
			if (val instanceof IData[])
				queue = (IData[]) val;
			else {
				queue = new IData[1];
				queue[0] = (IData) val;
			}
		}
		// The value must be an Integer, otherwise the cast fails. When the key is absent, the
		// default of 1 is kept.
		if (dataCur.first("tryCount"))
			tryCount = ((Integer) dataCur.getValue()).intValue();
		dataCur.destroy();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getIData().toString();
	}
}
