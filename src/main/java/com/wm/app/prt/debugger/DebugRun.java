/*
 * Tracks one debug run by placing each executed step on a track, a UUID row in debug storage that
 * carries a stop flag and a go flag, and by deciding at each step whether execution should pause.
 * Steps are cached in a map keyed by DebugKey and loaded from DebugStorageJDBC on a miss, so
 * storage holds the record and the map only saves lookups. A step joins either a new track, which
 * is fresh or cloned from a source step's track, or its source step's existing track.
 * shouldStepStop reads the track's flags and the step's breakpoint, then writes the flags back for
 * the next step.
 */
package com.wm.app.prt.debugger;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.data.IData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DebugRun {
	/**
	 * Passed to every storage call for tracks, flags and breakpoints; setRunId can replace it
	 * after construction.
	 */
	private String runId = null;
	
	public String getRunId() {
		return runId;
	}
	
	/**
	 * Entries are added only after storage accepts a new step or returns an existing one, so this
	 * map never holds a step that storage lacks.
	 */
	protected Map<DebugKey, DebugStep> steps = Collections.synchronizedMap(new HashMap<DebugKey, DebugStep>());
	
	DebugRun(String runId) {
		this.runId = runId;		
	}

	public void addStepInCurrentTrack(String processId, String modelId, String stepId,
			String loopIter, String stepIter, String parentProcessId, String parentStepId,
			String sourceProcessId, String sourceStepId, boolean hasLoop) {

		JL.logDebugger(5, 2020,
				new Object[]{processId, stepId, loopIter, stepIter, parentProcessId, parentStepId, sourceProcessId, sourceStepId});
		
		// Unlike addStepInNewTrack, joining a current track requires the source step, since the
		// source's track is the one this step joins.
		if ( (processId == null 
				|| processId.length() == 0
				|| stepId == null
				|| stepId.length() == 0)
			|| (sourceProcessId == null 
				|| sourceProcessId.length() == 0
				|| sourceStepId == null
				|| sourceStepId.length() == 0 )) {
			throw new RuntimeException("Can't add [" + processId + "|" + stepId + "] to track from [" + 
					sourceProcessId + "|" + sourceStepId + "]");					
		} else {
			
			// get source track
			StepId sourceSid = StepId.make(sourceStepId);
			
			// A source with no track (getTrackId gives null) falls back, for a container step in a
			// loop, to the container's own track; otherwise sourceTid stays null.
			String sourceTid = getTrackId(sourceProcessId, sourceSid);
			if (sourceTid == null && hasLoop && StepId.make(stepId).isContainer()) {//If we're in a loop, we want to use the loop step as the source track
				sourceTid = getTrackId(processId, StepId.make(stepId));
			}
			
			// An existing entry for this exact iteration is reused rather than rebuilt; its track,
			// parent and loop marker are reconciled instead.
			DebugStep step = getStep(processId, StepId.make(stepId, loopIter, stepIter));
			if ( step == null ) {
				JL.logDebugger(5, 2021, 
					new Object[]{processId, stepId});
				String rootPid = getContainerProcess(processId);
				
				// The parent is stored as the parent's root container process rather than the
				// parent id itself, matching how step keys use root processes.
				step = new DebugStep(rootPid, processId, modelId, stepId, sourceTid,
						getContainerProcess(parentProcessId), parentStepId, runId,
						loopIter, stepIter);
				step.getStepId().setHasLoop(hasLoop);
				DebugKey key = new DebugKey(rootPid, step.getStepId(), processId);
				addStep(key, step);
			} else {
				// Get the step's track and compare
				String targetTid = step.getTrackId();
				// A step already on another track pulls the source's stop flag onto its own track;
				// a step with no track moves nothing.
				if(targetTid != null && !targetTid.equals(sourceTid)) 
				{
					moveFlag(sourceTid, targetTid);
				}
				JL.logDebugger(5, 2022, 
					new Object[]{sourceTid, targetTid});				
				if(parentStepId != null && !parentStepId.equals(step.getParentStepId()))
				{
					addParentInfoToExistingStep(step, parentProcessId, parentStepId);					
				}
				// record that the step is part of a loop
				if (hasLoop) {
					updateHasLoop(hasLoop, getContainerProcess(processId), StepId.make(stepId).getBaseId(), loopIter, stepIter, processId);
				}
			}			
		}		
	}
	
	public void addStepInNewTrack(String processId, String modelId, String stepId,
			String loopIter, String stepIter, String parentProcessId, String parentStepId,
			String sourceProcessId, String sourceStepId, boolean hasLoop) {

		JL.logDebugger(5, 2023,
				new Object[]{processId, modelId, stepId, loopIter, stepIter, parentProcessId, parentStepId, sourceProcessId, sourceStepId});
		
		DebugStep step = getStep(processId, StepId.make(stepId, loopIter, stepIter));		
		if ( step == null ) {
			String trackId;
			if (sourceStepId != null) { // clone the source step's track
				StepId sourceSid = StepId.make(sourceStepId);
				sourceSid.setHasLoop(hasLoop);
				String sourceTid = getTrackId(sourceProcessId, sourceSid);
				trackId = this.cloneTrack(sourceTid);
			} else { // without a source step, the run's first track starts with its stop flag set
				if (countTracksInRun() == 0) {
					trackId = addTrack(true, false);
				} else {
					trackId = addTrack(false, false);
				}
			}
			String rootPid = getContainerProcess(processId);
			
			step = new DebugStep(rootPid, processId, modelId, stepId, trackId,
					getContainerProcess(parentProcessId), parentStepId, runId,
					loopIter, stepIter);
			step.getStepId().setHasLoop(hasLoop);
			DebugKey key = new DebugKey(rootPid, step.getStepId(), processId);
			addStep(key, step);
		} else {			
			if ( parentStepId != null && !parentStepId.equals(step.getParentStepId()) ) {
				addParentInfoToExistingStep(step, parentProcessId, parentStepId);
			}
		}
	}
			
	/**
	 * Moves a set stop flag from the old track to the new one and clears the old, so a pending
	 * stop follows the step. When the old flag is false nothing is written and the new track keeps
	 * its own flag.
	 */
	private void moveFlag(String oldTrackId, String newTrackId) {		
		boolean oldStopFlag = DebugStorageJDBC.getStopFlag(runId, oldTrackId);
			
		if(oldStopFlag) {
			DebugStorageJDBC.setStopFlag(runId, newTrackId, oldStopFlag);
			DebugStorageJDBC.setStopFlag(runId, oldTrackId, false);			
		}
	}
	
	private String getTrackId(String processId, StepId stepId) {
		String trackId = null;
		DebugStep step = getStep(processId, stepId);
		if(step != null) {
			trackId = step.getTrackId();
		} else {
			// Falls back to storage by base id and root process, so any iteration of the step
			// supplies the track.
			trackId = DebugStorageJDBC.getTrackId(stepId.getBaseId(), DebugStorageJDBC.getContainerProcess(processId));
		}
		
		return trackId;
	}
	
	private String addTrack(boolean stopFlag, boolean goFlag) {
		// A random UUID gives a unique track id without first reading storage.
		String trackId = UUID.randomUUID().toString();
		DebugStorageJDBC.addTrack(runId, trackId, stopFlag, goFlag);
										
		return trackId;
	}

	private String cloneTrack(String origTrackId) {
		String newTrackId = UUID.randomUUID().toString();
		// The copy is made entirely by storage; only the new id is generated here.
		DebugStorageJDBC.cloneTrack(newTrackId, origTrackId);
		
		return newTrackId;
	}

	private int countTracksInRun() {
		return DebugStorageJDBC.countTracks(runId); 
	}

	
	/**
	 * Pipe data is keyed by the root container plus the process id, so steps of nested containers
	 * stay apart.
	 */
	public void addStepPipeData(String processId, String stepId, int loopItr,
			Integer stepItr, IData outPipe) throws ProcessException {	
		DebugStorageJDBC.addStepPipeData(getContainerProcess(processId), processId, stepId, loopItr,
				stepItr, outPipe);
	}
	
	public IData getStepPipeData(String processId, String stepId,
			String loopIter, String stepIter, String subprocessInstanceID) throws ProcessException
	{
		// The instance passed to storage is subprocessInstanceID, not processId; processId only
		// selects the root container.
		return DebugStorageJDBC.getStepPipeData(getContainerProcess(processId), subprocessInstanceID, stepId, loopIter, stepIter);	
	}
	
	
	public Event getStepInputPipeData(String processId, String stepId) throws ProcessException {
		return (DebugStorageJDBC.getStepInputPipeData(getContainerProcess(processId), stepId));
	}

	public void setStepInputPipeData(String processId, String stepId, Event ev) throws ProcessException {
		DebugStorageJDBC.setStepInputPipeData(getContainerProcess(processId), stepId, ev);
	}
	
	public void addStepErrorStackTrace(String processId, String stepId, String loopItr, String stepItr, Throwable error) throws ProcessException {	
		DebugStorageJDBC.addStepErrorStackTrace(getContainerProcess(processId), 
			stepId, loopItr, stepItr, processId, error);
	}
	
	public void addStep(DebugKey key, DebugStep step) {
		// If storage rejects the step, it is not cached, and later getStep calls go back to
		// storage.
		if(DebugStorageJDBC.addStep(step)) {
			steps.put(key, step);
		}
	}

	public void updateHasLoop(boolean hasLoop, String pid, String stepid, String loopIter, String stepIter, String subId)
	{
		DebugStorageJDBC.updateStepHasLoop(hasLoop, pid, stepid, loopIter, stepIter, subId);
	}

	/**
	 * Updates the in-memory step first, then persists both parent fields through addStepParent.
	 */
	private void addParentInfoToExistingStep(DebugStep step, String parentProcessId, String parentStepId) {
		String rootPid = getContainerProcess(parentProcessId);
		step.setParentIid(rootPid);
		step.setParentStepId(parentStepId);
		DebugStorageJDBC.addStepParent(step);					
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	/**
	 * A top-level process is registered as its own root container, so getContainerProcess on its
	 * id resolves to itself.
	 */
	public void addProcess(String processId, String modelId, String parentProcessId) {
		DebugStorageJDBC.addProcess(processId, runId, modelId, parentProcessId);
		DebugStorageJDBC.addContainerToProcess(processId, processId, runId);
	}

	/**
	 * A container inherits its parent's root, so containers nested at any depth resolve to the
	 * same top-level process.
	 */
	public void addContainer(String containerProcessId, String parentProcessId) {
		String rootProcessId = getContainerProcess(parentProcessId);
		DebugStorageJDBC.addContainerToProcess(containerProcessId, rootProcessId, runId);
	}

	public boolean shouldStepStop(String processId, StepId stepId, boolean boundaryMessageCatch) {	
		boolean shouldStop = false;
		
		DebugStep step = getStep(processId, stepId);	

		JL.logDebugger(5, 2024, 
			new Object[]{processId, stepId});

		// A new loop or step iteration is built from the entry found for
		// StepId.make(stepId.getId()), copying its container, model, track and parent, so every
		// iteration shares one track.
		if (step == null) {
			StepId sid = StepId.make(stepId.getId());
			step = getStep(processId, sid);
			String rootPid = getContainerProcess(processId);

			step = new DebugStep(rootPid, step.getContainerProcessId(), step.getModelId(), stepId.getBaseId(), step.getTrackId(),
					step.getParentIid(), step.getParentStepId(), step.getRunId(),
					stepId.getLoopIter(), stepId.getStepIter());
			step.getStepId().setHasLoop(stepId.isHasLoop());
			DebugKey key = new DebugKey(rootPid, stepId, processId);
			addStep(key, step);

		}

		String tid = step.getTrackId();
			
		// The go flag lets only an eligible step pass; an ineligible step with the flag set is
		// checked for breakpoints and stops as if no flag were set.
		boolean goFlag = DebugStorageJDBC.getGoFlag(runId, tid);
		if ( goFlag && !step.isEligible()) {
			goFlag = false;
		}
		
		if ( !goFlag ) {
			if( stepId.isWmEnd() ) {
				// WM End steps shouldn't stop
			} else {
				boolean hasBreakpoint = false;
				String modelId = step.getModelId();
				try {
					// Any failure looking up the breakpoint counts as no breakpoint.
					hasBreakpoint = DebugStorageJDBC.getBreakpointForStep(getRunId(), modelId, stepId.getBaseId());
				} catch (Exception e) {
				}
				boolean hasUserStop = DebugStorageJDBC.getStopFlag(runId, tid);
				
				shouldStop = hasBreakpoint || hasUserStop;
				// Example: breakpoint true and boundaryMessageCatch true give shouldStop false,
				// and the stop flag is left set for a later step; in every other case the flag is
				// consumed here.
				if (shouldStop && boundaryMessageCatch) {
					shouldStop = false;
				} else {
				// clear the stop flag so we don't stop again next time, unless this is a message boundary catch that would stop
					DebugStorageJDBC.setStopFlag(runId, tid, false);
				}
				JL.logDebugger(5, 2025, 
					new Object[]{hasBreakpoint, hasUserStop});
			}
		} else {
			// A go flag is used once: this step passes and the next step on the track is checked
			// normally.
			DebugStorageJDBC.setGoFlag(runId, tid, false);
			JL.logDebugger(5, 2026);
		}
		if(shouldStop) {
			// After a stop, the go flag is set so that the next check of an eligible step on this
			// track returns false without consulting breakpoints, letting execution resume past
			// the pause.
			DebugStorageJDBC.setGoFlag(runId, tid, true);
			JL.logDebugger(5, 2027);
		}
		JL.logDebugger(5, 2028, 
			new Object[]{processId, stepId, shouldStop});
			
		return shouldStop;		
	}
	
	public void setAllBreakpoints(Map<String, Set<String>> breakpoints) {
		DebugStorageJDBC.addBreakpoints(getRunId(), breakpoints);
	}
	
	/**
	 * The key uses the root container from storage; on a miss the step is loaded and cached, and
	 * null comes back when neither holds it.
	 */
	public DebugStep getStep(String processId, StepId stepId) {
		String rootPid = getContainerProcess(processId);
		DebugKey key = new DebugKey(rootPid, stepId, processId);
		DebugStep step = steps.get(key);
		
		if ( step == null ) {
			step = DebugStorageJDBC.getStep(rootPid, stepId.getBaseId(), stepId.getLoopIter(), stepId.getStepIter(), processId);
			if (step != null) {
			steps.put(key, step);
			}
		}
		if (step != null) {
		JL.logDebugger(5, 2030, 
			new Object[]{step.toString()});
		}
		return step;
	}
	public DebugStep getEligibleStep(String pid, String sid) {
		return (DebugStorageJDBC.getEligibleStep(pid, sid));
	}
	
	public Set<StepId> getEligibleSteps(String processId) {
		Set<StepId> eligibleSteps = DebugStorageJDBC.getEligibleSteps(processId);
		JL.logDebugger(5, 2029, 
			new Object[]{eligibleSteps});
		return eligibleSteps;
	}
	
	/**
	 * Every call queries storage; container lookups are not cached in this class.
	 */
	protected String getContainerProcess(String containerId) {
		return DebugStorageJDBC.getContainerProcess(containerId);
	}
	
	public String toString() {
		String breakpoints = null;
		try {
			// A failed breakpoint read is printed and the string then shows null for breakpoints;
			// the other sections each query storage afresh.
			breakpoints = DebugStorageJDBC.getBreakpointsAsMap(runId).toString();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return "steps: [" + steps + "]\n"
			+ "stopFlags: [" + DebugStorageJDBC.getStopFlags(runId) + "]\n"			
			+ "goFlags: [" + DebugStorageJDBC.getGoFlags(runId) + "]\n" 	
			+ "processes: [" + DebugStorageJDBC.getAllProcessesForRun(runId) + "]\n" 
			+ "breakpoints: [" + breakpoints + "]\n";	
		
	}
}
