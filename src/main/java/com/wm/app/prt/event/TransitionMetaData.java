/*
 * Metadata for a transition from a source step. Its type id is computed rather than stored in
 * IData: each call to setSourceStepId or setDeadPath rebuilds it, and setIData goes through those
 * setters, so the id is rebuilt after reading. Track count is held at 1.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class TransitionMetaData extends EventMetaData {
	private String src;
	private String serverId;
	/**
	 * Null until setSourceStepId or setDeadPath first runs.
	 */
	private String typeId; // computed
	private boolean deadPath = false; // dead path?
	private boolean inputExec = true; // exec'ed by input?

	/**
	 * Calls the base setter directly; the override would only repeat a check that 1 passes.
	 */
	public TransitionMetaData() throws ProcessException {
		super.setTrackCount(1);
	}

	public String getSourceStepId() {
		return src;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getSourceServerId() {
		return serverId;
	}

	public boolean isDeadPath() {
		return deadPath;
	}

	public boolean isInputExec() {
		return inputExec;
	}

	public void setSourceStepId(String src) {
		this.src = src;
		typeId = computeTypeId();
	}

	public void setSourceServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * Any count other than 1 throws ProcessException carrying the rejected value.
	 */
	public void setTrackCount(int count) throws ProcessException {
		if (count != 1) {
			throw new ProcessException(PRTExceptionConstants.EXC_EVT_WRONGV2, count);
		}

		super.setTrackCount(1);
	}

	public void setDeadPath(boolean deadPath) {
		this.deadPath = deadPath;
		typeId = computeTypeId();
	}

	public void setInputExec(boolean inputExec) {
		this.inputExec = inputExec;
	}

	/*
	 * the typeId for a transition is TX-FROM-fromStepId.
	 * preceded by ! if dead path.
	 */
	private String computeTypeId() {
		// Example: source "s1" gives "TX-FROM-s1", or "!TX-FROM-s1" on a dead path. A null source
		// yields "TX-FROM-null".
		return (deadPath ? "!" : "") + "TX-FROM-" + src;
	}

	public IData getIData() {
		IData emdData = super.getIData();
		IDataCursor emdDataCur = emdData.getCursor();
		emdDataCur.insertAfter("sourceStepId", src);
		emdDataCur.insertAfter("serverId", serverId);
		emdDataCur.insertAfter("deadPath", deadPath);
		emdDataCur.insertAfter("inputExec", inputExec);
		emdDataCur.destroy();
		return emdData;
	}

	/**
	 * deadPath and inputExec are read back as Boolean objects. Both setSourceStepId and
	 * setDeadPath recompute typeId, so after this call the id reflects the final field values
	 * whatever order the keys are read in.
	 */
	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();

		if (dataCur.first("deadPath")) {
			setDeadPath(((Boolean) dataCur.getValue()).booleanValue());

		}
		if (dataCur.first("inputExec")) {
			setInputExec(((Boolean) dataCur.getValue()).booleanValue());

		}
		if (dataCur.first("sourceStepId")) {
			setSourceStepId((String) dataCur.getValue());

		}
		if (dataCur.first("serverId")) {
			setSourceServerId((String) dataCur.getValue());
		}
		dataCur.destroy();
	}
}
