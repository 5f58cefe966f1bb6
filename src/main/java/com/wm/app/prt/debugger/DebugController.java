package com.wm.app.prt.debugger;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.cache.AuditStatus;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton reached through getInstance(); it keeps per-run state in two synchronized
 * maps, since the dispatcher threads of parallel branches and the timer threads use it at once.
 */
public class DebugController {

	/**
	 * Keyed by run id; each DebugRun caches the steps of every process and container in that run.
	 */
	private Map<String, DebugRun> runs = Collections.synchronizedMap(new HashMap<String, DebugRun>());
	
	/**
	 * Maps each process or container id to its run id; a root process maps to itself, so its own
	 * id is the run id.
	 */
	private Map<String, String> runRoots = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance.
	 */
	private static DebugController dc = new DebugController();
	
	public void startDebugProcess(String processId, String modelId, String parentProcessId) {
		JL.logDebugger(5, 2000, 
			new Object[]{processId, modelId, parentProcessId});
		
		String runid;
		DebugRun run;
		// A process with no parent starts a new run named after itself; a child joins its parent's
		// run and needs that parent registered first, or run is null below.
		if ( parentProcessId == null ) {
			runid = processId;
			run = addRun(runid);
		} else {
			runid = getRunId(parentProcessId);
			run = getRun(runid);
		}	
		// Registering the instance before logProcessStatus matters, because logProcessStatus
		// writes nothing for ids missing from runRoots.
		addInstanceToRun(processId, runid);
		
		run.addProcess(processId, modelId, parentProcessId);
		// Start time is now, end time 0 so only the start is written.
		logProcessStatus(processId, new Date().getTime(), 0, AuditStatus.STARTED_INT);			
	}
	
	private DebugRun addRun(String runId) {
		JL.logDebugger(5, 2001, 
			new Object[]{runId});
		DebugStorageJDBC.addRun(runId);
		DebugRun run = new DebugRun(runId);
		runs.put(runId, run);
		return run;
	}
	
	public void startDebugContainer(String containerProcessId, String parentProcessId) {
		JL.logDebugger(5, 2002, 
			new Object[]{containerProcessId, parentProcessId});
		
		// The container's run comes from its parent; the container has no run of its own.
		String runid = getRunId(parentProcessId);
		
		addInstanceToRun(containerProcessId, runid);
		
		// getRun rebuilds the run when it is not in memory (after a restart, or on another node)
		DebugRun run = getRun(runid);
		run.addContainer(containerProcessId, parentProcessId);
	}
	
	/**
	 * Adds this step to the current track of its container process
	 */
	public void addStepInCurrentTrack(String processId, String modelId, String stepId, String parentProcessId, String parentStepId, String sourceProcessId, String sourceStepId) {
		// "0" and "1" are the defaults for a step outside any loop: loop iteration 0, step
		// iteration 1.
		addStepInCurrentTrack(processId, modelId, stepId, "0", "1", parentProcessId, parentStepId, sourceProcessId, sourceStepId, false);
	}
	
	/**
	 * Adds this step to the current track of its container process
	 */
	public void addStepInCurrentTrack(String processId, String modelId, String stepId, String loopIter, String stepIter, String parentProcessId, String parentStepId, String sourceProcessId, String sourceStepId, boolean hasLoop) {
		JL.logDebugger(5, 2003, 
			new Object[]{processId, parentProcessId, stepId});
		
		DebugRun run = getRun(processId);
		run.addStepInCurrentTrack(processId, modelId, stepId, loopIter, stepIter, parentProcessId, parentStepId, sourceProcessId, sourceStepId, hasLoop);
	}
	
	/**
	 * Starts a new DebugTrack for this run for this step
	 */
	public void addStepInNewTrack(String processId, String modelId, String stepId) {
		addStepInNewTrack(processId, modelId, stepId, null, null, null, null);
	}
	
	/**
	 * Adds this step to a new track, cloned from the source step's track when one is given.
	 */
	public void addStepInNewTrack(String processId, String modelId, String stepId, String parentProcessId, String parentStepId, String sourceProcessId, String sourceStepId) {
		addStepInNewTrack(processId, modelId, stepId, "0", "1", parentProcessId, parentStepId, sourceProcessId, sourceStepId, false);
	}
	
	public void addStepInNewTrack(String processId, String modelId, String stepId, String loopIter, String stepIter, String parentProcessId, String parentStepId, String sourceProcessId, String sourceStepId, boolean hasLoop) {
		JL.logDebugger(5, 2004, 
			new Object[]{processId, parentProcessId, stepId});
		
		DebugRun run = getRun(processId);
		run.addStepInNewTrack(processId, modelId, stepId, loopIter, stepIter, parentProcessId, parentStepId, sourceProcessId, sourceStepId, hasLoop);
	}
		
	/**
	 * Decides whether execution pauses before this step; the call may also change the run's stop
	 * and go flags in storage.
	 */
	public boolean shouldInterrupt(String processId, String stepId, String loopIter, String stepIter, boolean isMessageBoundaryCatch) {
		DebugRun run = getRun(processId);
		StepId sid = StepId.make(stepId, loopIter, stepIter);
		return (run.shouldStepStop(processId, sid, isMessageBoundaryCatch));
	}
	
	public void markEligibleStep(String processId, String stepId, DebugStepContext context, String loopIter, String stepIter)
	{
		// Eligibility is stored against the root process of the container, not the container
		// itself.
		String rootPid = DebugStorageJDBC.getContainerProcess(processId);
		StepId sid = StepId.make(stepId,loopIter,stepIter);
		DebugStorageJDBC.setEligible(rootPid, processId, sid.getBaseId(), sid.getLoopIter(), sid.getStepIter(), context);
	}
	
	public boolean isStepEligible(String processId, String stepId, int loopIter, int stepIter)
	{
		// Returns false, not an error, when the step is unknown both in memory and in storage.
		boolean isEligible = false;
		DebugRun run = getRun(processId);
		DebugStep step = run.getStep(processId, StepId.make(stepId, loopIter, stepIter));
		if(step != null)
		{
			isEligible = step.isEligible();
		}
		return isEligible;
	}
	
	public String getContextTimeoutType(String processId, String stepId, int loopIter, int stepIter) {
		String type = null;
		DebugRun run = getRun(processId);
		DebugStep step = run.getStep(processId, StepId.make(stepId, loopIter, stepIter));
		
		if(step != null) {
			try {
				DebugStepContext context = step.getContext();
				type = context.getTimeoutType();
			} catch (ProcessException e) {
				// Returns null when the context cannot be read.
				e.printStackTrace();
			}
		}
		return type;
	}
	
	/** Removes the instance's whole debug run, stored and in memory. */
	public void cleanupInstance(String processId) {
		String runid = getRunId(processId);
		DebugStorageJDBC.cleanUpInstance(processId);
		runRoots.remove(processId);
		if (runid != null) {
			runs.remove(runid);
			runRoots.values().removeIf(runid::equals);
		}
	}
	public void addStepErrorStackTrace(String processId, String stepId, String loopIter, String stepIter, Throwable error) throws ProcessException {
		DebugRun run = getRun(processId);
		run.addStepErrorStackTrace(processId, stepId, loopIter, stepIter, error);
	}
	
	public void logProcessStatus(String processId, long startTime, long endTime, int status) {
        // Only processes of a debug run are logged; any other id is ignored with no error. The run
        // is looked up (and cached), so a run registered before a restart is found too.
        if (getRunId(processId) != null) {
            JL.logDebugger(5, 2005, new Object[]{processId, startTime, endTime, status});
            // A value of 0 means "not given"; one call can record a start, an end, or both.
            if (startTime > 0) {
                DebugStorageJDBC.updateProcessStart(processId, startTime, status);
            }
            if (endTime > 0) {
                // Eligible steps are cleared before the end row is written, so a finished process
                // leaves none behind.
                cleanupEligibleStepsOnInterruptOrCompletion(processId);
                DebugStorageJDBC.updateProcessEnd(processId, endTime, status);
            }
        }
    }
	
	public void logStepStatus(String processId, String stepId, boolean isCAF, long startTime, long endTime, int status) {
		logStepStatus(processId, stepId, "0", "1", isCAF, startTime, endTime, status);
	}
	
	public void logStepStatus(String processId, String stepId, String loopIter, String stepIter, boolean isCAF, long startTime, long endTime, int status) {
		DebugRun run = getRun(processId);
		StepId sid = StepId.make(stepId, loopIter, stepIter);
		DebugStep step = run.getStep(processId, sid);
		
		JL.logDebugger(5, 2006, 
			new Object[]{processId, stepId, loopIter, stepIter, startTime, endTime, status});
		
		// This iteration is not known yet; it is built from the step's first iteration (loop 0,
		// step 1), which must exist, or step.getModelId() fails.
		if ( step == null ) {
			// fall back to the step's first iteration to create this iteration
			sid.setLoopIter("0");
			sid.setStepIter("1");
			step = run.getStep(processId, sid);
			step = new DebugStep(run.getContainerProcess(processId), processId, step.getModelId(), stepId, step.getTrackId(),
					step.getParentIid(), step.getParentStepId(), step.getRunId(),
					loopIter, stepIter);
			DebugKey key = new DebugKey(step.getProcessId(), step.getStepId(), processId);
			run.addStep(key, step);
		} 
		String rootPid = run.getContainerProcess(processId);
		boolean logged = false;
		if ( startTime > 0 ) {		
			DebugStorageJDBC.updateStepStart(startTime, status, rootPid, 
				sid.getBaseId(), loopIter, stepIter, isCAF, step.getContainerProcessId());
			logged = true;
			// Starting a step makes it ineligible, so the same eligibility cannot be used again
			// for this iteration.
			DebugStorageJDBC.setIneligible(rootPid, step.getContainerProcessId(), sid.getBaseId(), loopIter, stepIter);
			step.start();
		}
		if ( endTime > 0 ) {	
			DebugStorageJDBC.updateStepEnd(endTime, status, rootPid, 
				sid.getBaseId(), loopIter, stepIter, step.getContainerProcessId());
			logged = true;
			step.end();			
					
		}		
		// A bare status change is stored only when no start or end was written and the status is
		// positive.
		if ( !logged && status > 0 ) {			
			DebugStorageJDBC.updateStepStatus(status, rootPid, 
				sid.getBaseId(), loopIter, stepIter, step.getContainerProcessId());
		}
	}
	

	
	public static DebugController getInstance() {
		return dc;
	}
	
	public DebugRun getRun(String processId) {
		DebugRun run = null;		
		String runid = getRunId(processId);
		JL.logDebugger(5, 2007, 
			new Object[] {processId, runid});		
		// An unknown process gives a null run, and most callers then dereference it.
		if ( runid != null ) {
			run = runs.get(runid);			
			// The run id is known but its DebugRun is not in memory, so an empty one is built over
			// the stored data.
			if ( run == null ) {
				JL.logDebugger(5, 2007, 
					new Object[] {runid});
				run = new DebugRun(runid);
				runs.put(runid, run);	
			}
		}
		return run;
	}
	
	private void addInstanceToRun(String instanceId, String runId) {
		DebugStorageJDBC.addInstanceToRun(instanceId, runId);
		runRoots.put(instanceId, runId);
	}
	
	/*
	 * For a given boundary event's processId/source step
	 * Set all attached steps ineligible.
	 */
	public void cleanupBoundaryEventContextAndStatus(String processId, String targetStepId) {
		// contexts and step rows are keyed by the root process, as markEligibleStep writes them
		String rootPid = DebugStorageJDBC.getContainerProcess(processId);
		Set<StepId> attachedToSteps = DebugStorageJDBC.getAttachedToSteps(rootPid, targetStepId);
		for (StepId s : attachedToSteps) {
				// Only the first iteration (loop 0, step 1) of each attached step is made
				// ineligible.
				DebugStorageJDBC.setIneligible(rootPid, processId, s.getBaseId(), "0", "1");
		}
	}
	
	/*
	 * Set all steps in the given sub process id ineligible
	 */
	public void cleanupEligibleStepsOnInterruptOrCompletion(String subid) {
		// rows are keyed by the root process (see markEligibleStep), which is the run id only for
		// the run's top-level process
		DebugStorageJDBC.cleanupIsEligible(DebugStorageJDBC.getContainerProcess(subid), subid);
	}
	
	/**
	 * Caches the run id looked up for each process id.
	 */
	public String getRunId(String processId) {
		String runid;
		// containsKey rather than a null check, so a stored null run id is also cached and not
		// looked up again.
		if ( runRoots.containsKey(processId) ) {
			runid = runRoots.get(processId);
		} else {
			runid = DebugStorageJDBC.getRunId(processId);
			runRoots.put(processId, runid);
		}
		return runid;
	}

	private DebugController() {
		super();
	}
	
	public String toString() {
		return "runs: " + runs + "\n";
	}	
}
