package com.wm.app.prt.debugger;

import java.util.Objects;

/**
 * Key of a debug run's step cache: the root (container) process id, the step id with its loop and
 * step iteration, and the id of the process or sub-process the step runs in. DebugRun builds it
 * as (rootPid, stepId, processId).
 */
public final class DebugKey {
	private final String pid;
	private final String stepId;
	private final String loopIter;
	private final String stepIter;
	private final String subprocessId;

	/**
	 * A null stepId leaves the step id and both iterations null, so two such keys are equal
	 * whenever pid and subprocessId match.
	 */
	public DebugKey(String pid, StepId stepId, String subprocessId) {
		this.pid = pid;
		this.stepId = stepId == null ? null : stepId.getId();
		this.loopIter = stepId == null ? null : stepId.getLoopIter();
		this.stepIter = stepId == null ? null : stepId.getStepIter();
		this.subprocessId = subprocessId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DebugKey))
			return false;
		DebugKey other = (DebugKey) obj;
		return Objects.equals(pid, other.pid) && Objects.equals(stepId, other.stepId)
				&& Objects.equals(loopIter, other.loopIter) && Objects.equals(stepIter, other.stepIter)
				&& Objects.equals(subprocessId, other.subprocessId);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the five fields equals compares, so equal keys land in the same bucket of
		// the step cache.
		return Objects.hash(pid, stepId, loopIter, stepIter, subprocessId);
	}

	@Override
	public String toString() {
		return pid + "|" + stepId + ":loop" + loopIter + ":iter" + stepIter + "|" + subprocessId;
	}
}
