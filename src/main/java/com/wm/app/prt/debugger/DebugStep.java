/*
 * Debug control for one step execution, keyed in DebugStorageJDBC by the step's base id and
 * process id. stepIn and stepOver store flags; start and end read them and, if set, raise the stop
 * flag for this run and track, then clear the step flag. stepOut flags the parent step instead of
 * this one.
 */
package com.wm.app.prt.debugger;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.storage.DebugStorageJDBC;

public class DebugStep
{
	private String pid;
	private String cPid;
	private String mid;
	private StepId sid;
	private String tid;
	private String parentIid;
	private String parentStepId;
	private String runid;

	public DebugStep(String processId, String containerProcessId, String modelId, String stepId, String trackId, String ppid, String pstepid, String runId, String loopIter, String stepIter)
	{
		// Process, step and track ids are required; a null or empty one throws at once, while the
		// other ids may be null.
		if (processId == null || processId.length() == 0 || stepId == null || stepId.length() == 0 || trackId == null || trackId.length() == 0)
		{
			throw new RuntimeException("Can't instantiate a debug step with process id [" + processId + "], step id [" + stepId + "], track id [" + trackId + "]");
		}
		this.pid = processId;
		this.cPid = containerProcessId;
		this.mid = modelId;
		this.sid = StepId.make(stepId,loopIter,stepIter);
		this.tid = trackId;
		this.parentIid = ppid;
		this.parentStepId = pstepid;
		this.runid = runId;
	}

	public void stepIn()
	{
		// The step-in flag ignores loop and step iterations, so it applies to whichever iteration
		// of this step starts next.
		DebugStorageJDBC.setStepIn(this.sid.getBaseId(), this.pid, true);
	}

	public boolean isSetStepIn()
	{
		return DebugStorageJDBC.getStepIn(this.sid.getBaseId(), this.pid);
	}

	public boolean isSetStepOver()
	{
		return DebugStorageJDBC.getStepOver(this.sid.getBaseId(), this.pid, sid.getLoopIter(), sid.getStepIter());
	}

	public void stepOver()
	{
		// Step-over is keyed by iteration too, so it matches only this loop and step iteration.
		DebugStorageJDBC.setStepOver(this.sid.getBaseId(), this.pid, sid.getLoopIter(), sid.getStepIter(), true);
	}

	/**
	 * Sets step-over on the parent step, so execution halts when the parent finishes; parent ids
	 * must be set first. The flag goes on the parent's own iterations that have not ended, not on
	 * this step's iteration numbers.
	 */
	public void stepOut()
	{
		// Without a parent step id there is nothing to flag, and the call does nothing.
		if (this.parentStepId == null)
			return;
		String parentSid = StepId.make(this.parentStepId).getBaseId();
		for (DebugStatus.Step s : DebugStorageJDBC.getDebugStatus(this.parentIid).getProcessSteps())
			if (s.getStepId().equals(parentSid) && s.getEnd() == 0)
				DebugStorageJDBC.setStepOver(parentSid, this.parentIid, s.getLoopIter(), s.getStepIter(), true);
	}

	protected void start()
	{
		if (isSetStepIn())
		{
			// Clearing the step-in flag after raising the stop makes step-in a one-shot request;
			// it must be set again to halt a later start.
			DebugStorageJDBC.setStopFlag(this.runid, this.tid, true);
			DebugStorageJDBC.setStepIn(this.sid.getBaseId(), this.pid, false);
		}
	}

	void end()
	{
		if (isSetStepOver())
		{
			// Clears the step-over flag for this iteration only, leaving flags on other iterations
			// in place.
			DebugStorageJDBC.setStopFlag(this.runid, this.tid, true);
			DebugStorageJDBC.setStepOver(this.sid.getBaseId(), this.pid, sid.getLoopIter(), sid.getStepIter(), false);
		}
	}

	public String getParentIid()
	{
		return this.parentIid;
	}

	public void setParentIid(String parentIid)
	{
		this.parentIid = parentIid;
	}

	public String getParentStepId()
	{
		return this.parentStepId;
	}

	public void setParentStepId(String parentStepId)
	{
		this.parentStepId = parentStepId;
	}

	public boolean isContainer()
	{
		return this.sid.isContainer();
	}

	public String getProcessId()
	{
		return this.pid;
	}

	public String getContainerProcessId()
	{
		return this.cPid;
	}

	public String getModelId()
	{
		return this.mid;
	}

	public StepId getStepId()
	{
		return this.sid;
	}

	public String getTrackId()
	{
		return this.tid;
	}
	
	public void setTrackId(String trackId) {
		this.tid = trackId;
	}

	public boolean isEligible()
	{
		// Eligibility also depends on the container process id, passed separately from the process
		// id.
		return DebugStorageJDBC.isEligibleStep(this.pid, this.sid.getBaseId(), sid.getLoopIter(), sid.getStepIter(), this.cPid);
	}

	public DebugStepContext getContext()
			throws ProcessException
	{
		return DebugStorageJDBC.getContext(this.pid, this.sid.getBaseId(), sid.getLoopIter(), sid.getStepIter());
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("DebugStep: ");
		sb.append(this.pid);
		sb.append("|");
		// Prints the full id with its marker, unlike the base id used for storage keys.
		sb.append(this.sid.getId());
		sb.append("|");
		sb.append(this.tid);

		return sb.toString();
	}

	public String getRunId()
	{
		return this.runid;
	}
}
