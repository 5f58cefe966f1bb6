/*
 * Event for a transition between process steps. The source step, server id, dead-path flag and
 * input-exec flag live in the TransitionMetaData held as the inherited metadata, and the pipeline
 * IData is kept here. Setting the source step or the dead-path flag recomputes the type id inside
 * that metadata.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class TransitionEvent extends Event {

	// data
	private IData pipe;

	public TransitionEvent() throws ProcessException {
		super(new TransitionMetaData());
	}

	/**
	 * Each setter writes into the fresh TransitionMetaData, whose constructor fixes the track
	 * count at 1. setSourceStepId and setDeadPath each recompute its type id, so after this
	 * constructor the id reflects both values. A null modelIdentifier throws NullPointerException.
	 */
	public TransitionEvent(String pid,
			ModelIdentifier modelIdentifier,
			String targetStepId, String sourceStepId,
			IData pipe, boolean deadPath, boolean inputExec)
			throws ProcessException {

		super(new TransitionMetaData());
		setInstanceId(pid);
		setModelId(modelIdentifier.getModelId());
		setModelVersion(modelIdentifier.getModelVersion());
		setTargetStepId(targetStepId);
		setSourceStepId(sourceStepId);
		setPipe(pipe);
		setDeadPath(deadPath);
		setInputExec(inputExec);
	}

	public TransitionEvent(TransitionMetaData metadata) {
		super(metadata);
	}

	public void setSourceStepId(String src) {
		((TransitionMetaData) metadata).setSourceStepId(src);
	}

	public void setSourceServerId(String serverId) {
		((TransitionMetaData) metadata).setSourceServerId(serverId);
	}

	public void setPipe(IData pipe) {
		this.pipe = pipe;
	}

	public String getSourceStepId() {
		return ((TransitionMetaData) metadata).getSourceStepId();
	}

	public String getSourceServerId() {
		return ((TransitionMetaData) metadata).getSourceServerId();
	}

	public IData getPipe() {
		return pipe;
	}

	public boolean isDeadPath() {
		return ((TransitionMetaData) metadata).isDeadPath();
	}

	public void setDeadPath(boolean dp) {
		((TransitionMetaData) metadata).setDeadPath(dp);
	}

	public boolean isInputExec() {
		return ((TransitionMetaData) metadata).isInputExec();
	}

	public void setInputExec(boolean ie) {
		((TransitionMetaData) metadata).setInputExec(ie);
	}

	public TransitionEvent asTransitionEvent() {
		return this;
	}

	/**
	 * Adds the pipe under "pipe" to the IData from super.getIData().
	 */
	public IData getIData() {
		IData data = super.getIData();
		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "pipe", pipe);
		dataCur.destroy();
		return data;
	}

	/**
	 * Inherited fields are restored first, and pipe is replaced only if its key is present.
	 */
	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor dataCur = data.getCursor();
		if (dataCur.first("pipe")) {
			pipe = (IData) dataCur.getValue();
		}

		dataCur.destroy();
	}
}
