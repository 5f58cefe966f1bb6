/*
 * Collects the debug status of one process instance: one process record, set by addProcessStatus,
 * and a list of step records appended by addStepStatus in call order. Every step record takes the
 * process id given to the constructor, not one passed per step. Readers get the results through
 * getProcessStatus, which is null until addProcessStatus runs, and getProcessSteps.
 */
package com.wm.app.prt.debugger;

import java.util.ArrayList;
import java.util.List;

/*
 * This class holds the debug status information for one process workflow.
 */

public class DebugStatus {
	
	private String pid;
	private Process process;
	private List<Step> steps;
	
	public DebugStatus(String procIid) {
		this.pid = procIid;
		this.process = null;
		// Starts empty; getProcessSteps returns this same list, so changes made through it show
		// here too.
		this.steps = new ArrayList<Step>();
	}
	
	public void addProcessStatus(String procIid, String modelId, String parentProcIid, String parentModelId, 
			long startTime, long endTime, int status) {
		// Each call replaces the earlier process record rather than merging with it.
		this.process = new Process(procIid, modelId, parentProcIid, parentModelId, startTime, endTime, status);
	}
	
	public void addStepStatus(String stepId, String subProcIid, boolean isEligible, boolean isCAFStep, String childProcIid, int sequence, 
			long startTime, long endTime, int status, String loopIter, String stepIter, String errorTrace) {
		// The step id must be non-empty: StepId.make returns null otherwise, and getStepId,
		// isContainer and toString then fail on the null.
		Step s = new Step(this.pid, stepId, subProcIid, isEligible, isCAFStep, childProcIid, sequence, startTime, endTime, status, loopIter, stepIter);
		// A null trace leaves errorStackTrace unset, so getErrorStackTrace returns null.
		if (errorTrace != null) {
			s.errorStackTrace = errorTrace;
		}
		// Duplicates are kept; the same step and iteration added twice appears twice.
		steps.add(s);
	}
	
	public Process getProcessStatus() {
		return this.process;
	}
	
	public List<Step> getProcessSteps() {
		return this.steps;
	}
	
	public class Process {
		private String pid;
		private String mid;
		private String parentPid;
		private String parentMid;
		private long start;
		private long end;
		private int stat;
		
		Process(String procIid, String modelId, String parentProcIid, String parentModelId, long startTime, long endTime, int status) {
			this.pid = procIid;
			this.mid = modelId;
			this.parentPid = parentProcIid;
			this.parentMid = parentModelId;
			this.start = startTime;
			this.end = endTime;
			this.stat = status;
		}
		public String getProcessId() {
			return pid;
		}
		public String getModelId() {
			return mid;
		}
		public String getParentProcessId() {
			return parentPid;
		}
		public String getParentModelId() {
			return parentMid;
		}
		public long getStart() {
			return start;
		}
		public long getEnd() {
			return end;
		}
		public int getStatus() {
			return stat;
		}
	}
	public class Step {

		private String pid;
		private StepId sid;
		private String spid;
		private boolean isEligible;
		private boolean isCAFStep;
		private String childPid;
		private int sequence;
		private long start;
		private long end;
		private int stat;
		private String loopIter;
		private String stepIter;
		private String errorStackTrace;

		Step(String procIid, String stepId, String subprocIid, boolean isEligible, boolean isCAFStep, String childProcIid,
						int sequence, long startTime, long endTime, int status, String loopIter, String stepIter) {
			this.pid = procIid;
			// Iteration strings go into the StepId as well as into the fields below.
			this.sid = StepId.make(stepId,loopIter,stepIter);
			this.spid = subprocIid;
			this.isEligible = isEligible;
			this.isCAFStep = isCAFStep;
			this.childPid = childProcIid;
			this.sequence = sequence;
			this.start = startTime;
			this.end = endTime;
			this.stat = status;
			this.loopIter = loopIter;
			this.stepIter = stepIter;
		}
		public String getProcessId() {
			return pid;
		}
		/**
		 * Returns the id without its start/end or presub/postsub marker, so "S1_Start" gives "S1"
		 * and "PRESUB_S2" gives "S2".
		 */
		public String getStepId() {
			return sid.getBaseId();
		}
		public String getSubprocessId() {
			return spid;
		}
		/**
		 * True when the full id starts with "C", before any marker is stripped.
		 */
		public boolean isContainer() {
			return sid.isContainer();
		}
		public boolean isEligible() {
			return isEligible;
		}
		public boolean isCAFStep(){
			return isCAFStep;
		}
		public String getChildProcessId() {
			return childPid;
		}
		public int getSequence() {
			return sequence;
		}
		public long getStart() {
			return start;
		}
		public long getEnd() {
			return end;
		}
		public int getStatus() {
			return stat;
		}
		public String getLoopIter(){return loopIter;}
		public String getStepIter(){return stepIter;}
		public String getErrorStackTrace() {
			return errorStackTrace;
		}
		@Override
		public String toString() {
			StringBuffer sb=new StringBuffer();
			sb.append("StepID: "+sid.getBaseId())
			.append(" loopIter: "+loopIter)
			.append(" stepIter: "+stepIter)
			.append(" status: "+stat);
			return sb.toString();
		}
	}
}
