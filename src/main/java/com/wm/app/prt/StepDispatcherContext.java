package com.wm.app.prt;

import com.wm.app.prt.event.DynamicSubprocessTransitionMetaData;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.join.JoinManager;
import com.wm.app.prt.join.JoinResult;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.SubprocessStepDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.util.ArrayUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runtime step dispatcher context.  Retains runtime context information during
 * step execution.
 */
public class StepDispatcherContext {
	private String pid; // instance ID
	private ModelIdentifier modelIdentifier; // model ID
	private String sid; // step ID
	private final boolean useVolatileTracking;
	private PRTFragmentDef frag; // step fragment definition
	private BaseStep stepDef; // step definition
	private StepState stepState; // step state
	private Integer stepIter = null; // step iterator
	private String nextSid = null; // next step
	private IData basePipe; // base pipeline
	private final QualityOfService qos;
	private final ProcessData processStack; // process data
	private final boolean debug; // for process debugging
	private final boolean modelTrackingEnabled;
	private Set subprocessParallelMatches = null; // matched subprocess step instances for parallel execution
	private boolean inputExec = true;
	private StepInvoke stepInvoke = null; // handle for the running step invocation
	private boolean instanceCompleted = false;

	public StepDispatcherContext(String pid, PRTFragmentDef frag,
					BaseStep stepDef, String sid, boolean useVolatileTracking, IData basePipe,
					QualityOfService qos, boolean inputExec)
			throws ProcessException {
		this.pid = pid;
		this.modelIdentifier = frag == null ? null : frag.getModelIdentifier();
		this.frag = frag;
		this.stepDef = stepDef;
		this.sid = sid;
		this.useVolatileTracking = useVolatileTracking;
		this.basePipe = basePipe;
		this.qos = qos;
		this.processStack = Storage.getProcessStack(pid,
				qos.isVolatileTracking());
		if (processStack != null) {
			this.debug = processStack.isDebug();
		} else {
			this.debug = false;
		}

		loadMetaData();
		modelTrackingEnabled = Storage.isModelTrackingEnabled(modelIdentifier);

		this.inputExec = inputExec;
	}

	/**
	 * Loads metadata required for step execution.
	 */
	private void loadMetaData() throws ProcessException {
		if (modelIdentifier == null) {
			modelIdentifier = Storage.getModelId(pid);
		}

		if (modelIdentifier == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOMODEL,
					ArrayUtils.ary(pid));
		}

		if (frag == null) {
			frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
			if (frag == null) {
				throw new ProcessException(
						PRTExceptionConstants.EXC_SDC_NOFRAG,
						pid,
						modelIdentifier.getModelId(),
						sid);
			}
		}

		if (stepDef == null) {
			stepDef = frag.getStep(sid);
			if (stepDef == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOSTEP,
						modelIdentifier.getModelId(),
						frag.fragmentId,
						sid);
			}
		}
	}

	/**
	 * Accessor for step state.
	 */
	public StepState getStepState() throws ProcessException {
		if (stepState == null) {
			stepState = Storage.getStepState(pid, sid,
					qos.isVolatileTracking());
		}
		return stepState;
	}

	/**
	 * Saves step state for this pid/sid.
	 */
	public void saveStepState() throws ProcessException {
		if (stepState != null) {
			Storage.saveStepState(stepState, qos.isVolatileTracking());
			stepState = null;
		}
	}

	/**
	 * Determines the set of events to be processed for this step, based on
	 * the queued step events and the step's join expression.  Returns one of:
	 *
	 * 0 - Join satisfied.
	 * 1 - No events queued.
	 * 2 - Join not yet decided.
	 * 3 - Join reported as not satisfied.
	 * 4 - Events were dropped.
	 */
	public int getNextEventSet(Event evt) throws ProcessException {
		// Set only when the step has a dynamic join and some queued event carries dynamic
		// subprocess metadata; it stays null otherwise, and getMatchedEvents then never treats the
		// step as "no wait needed".
		DynamicSubprocessTransitionMetaData dynamicEmd = null;
		Map stepEventTypes = Storage.getStepEventTypes(pid, sid, evt,
				useVolatileTracking);
		if (stepEventTypes.isEmpty()) {
			return 1;
		}
		if (stepDef.isDynamicJoin()) {
			// -1 means "match any iteration". It is narrowed only when a parallel-execute step
			// receives a published document, so that only metadata for that subprocess step
			// iteration is chosen.
			int subprocessStepIter = -1;
			if (stepDef.isParallelExecute() && evt instanceof PublishedDocEvent) {
				subprocessStepIter = ((PublishedDocEvent) evt).getSubprocessStepIter();
			}
			// determine which set of events triggered the dynamic join
			Iterator iter = stepEventTypes.values().iterator();
			// When several entries match, the last one the iterator returns is kept.
			while (iter.hasNext()) {
				// get the EventMetaData for dynamic join
				EventMetaData emd = (EventMetaData) iter.next();
				if ((emd instanceof DynamicSubprocessTransitionMetaData) && (subprocessStepIter == -1 || subprocessStepIter == ((DynamicSubprocessTransitionMetaData)emd).getSubprocessStepIter())) {
					dynamicEmd = (DynamicSubprocessTransitionMetaData) emd;
				}
			}
		}

		String jxpr = null;
		boolean cacheJoinExpr = true;
		if (stepDef.isDynamicJoin()) {
			// A dynamic join with no dynamic metadata has nothing to join on. Clearing the map
			// makes the join evaluate against no events.
			if (dynamicEmd == null) {
				stepEventTypes.clear();
			} else {
				jxpr = computeDynamicJoinExpression(dynamicEmd, evt);
			}
			// Dynamic and per-iteration expressions change from event to event, so caching them by
			// text would not be reused usefully.
			cacheJoinExpr = false;
		} else if (stepDef.isSubEnd() && stepDef.isParallelExecute()) {
			// join expression for subprocess step with parallel execute flag set needs
			// to be evaluated with subprocess step iterator.
			jxpr = computeParallelSubprocessJoinExpression(evt);
			cacheJoinExpr = false;
		} else {
			// default join expression of the step
			jxpr = stepDef.getJoinExpression();
		}

		Map jstate = getStepState().getJoinState();
		MessageLogger.logExecution(modelIdentifier, pid,
				5, 435,
				pid, sid, stepEventTypes.size(), stepEventTypes.keySet(), jxpr, jstate);

		// The join evaluator looks events up by their string form. The map keeps the original
		// identifier as the value for each key.
		Map stepEventTypeMap = new HashMap();
		Iterator iter = stepEventTypes.keySet().iterator();
		while (iter.hasNext()) {
			EventIdentifier eventIdentifier = (EventIdentifier) iter.next();
			stepEventTypeMap.put(eventIdentifier.toString(), eventIdentifier);
		}

		JoinResult joinResult = JoinManager.evaluateJoin(jxpr, stepEventTypeMap,
				jstate, frag.getVersion(), cacheJoinExpr);
		MessageLogger.logExecution(modelIdentifier, pid,
				5, 439, pid, sid, joinResult);
		// The join may have changed jstate, which belongs to stepState. Marking it dirty ensures
		// saveStepState writes it back. getStepState has just loaded stepState, so it is non-null
		// here.
		if (joinResult.isStateDirty()) {
			stepState.setDirty(true);
		}

		// Dropped events are dequeued before the status is computed, so they are already gone from
		// storage whatever status is returned.
		dequeueDroppedEvents(joinResult, evt);
		int stepExecuteStatus = getMatchedEvents(joinResult, dynamicEmd);
		// getMatchedEvents uses 1 for "undecided". Here that maps to 2, because 1 is reserved for
		// "no events queued".
		if (stepExecuteStatus == 1) {
			stepExecuteStatus = 2;
		}
		// Drops take precedence over every other status but a satisfied join, which keeps its
		// matched events and runs.
		if (! joinResult.getDrops().isEmpty() && stepExecuteStatus != 0) {
			stepExecuteStatus = 4;
		}
		// The triggering event is removed from the matches. The remaining set is what
		// createStepPipe later uses to select the other parallel iterations' events.
		if (stepDef.isSubEnd() && stepDef.isParallelExecute() && stepExecuteStatus == 0) {
			subprocessParallelMatches = joinResult.getMatches();
			subprocessParallelMatches.remove(EventIdentifier.createEventIdentifier(evt));
		}
		return stepExecuteStatus;
	}

	/**
	 * Builds the join expression for a dynamic join, or null if no wait is needed.
	 */
	private String computeDynamicJoinExpression(DynamicSubprocessTransitionMetaData emd, Event evt) {
		// Returning null means no join wait is needed. This happens when either argument is null
		// or the metadata does not ask to wait.
		if (emd != null && evt != null && emd.isWaitForSubprocess()) {
			if (emd.getReturnDocs() != null) {
				// The subprocess step paired with this join step is looked up by the id "PRESUB_"
				// + sid. It must exist in the same fragment and be a SubprocessStepDef.
				SubprocessStepDef subprocDef = (SubprocessStepDef) frag.getStep("PRESUB_" + sid);
				StringBuffer jxpr = new StringBuffer("AND "); // default

				jxpr.append("TX-FROM-");
				jxpr.append(subprocDef.getStepId());

				if (subprocDef.isParallelExecute()) {
					int subprocessStepIter = EventIdentifier.createEventIdentifier(evt).getSubprocessStepIter();
					jxpr.append(':');
					jxpr.append(String.valueOf(subprocessStepIter));
				}

				// Each whitespace-separated token has the form prefix:start,count and expands to
				// count entries prefix:start … prefix:start+count-1. For example, "doc:2,3"
				// appends " doc:2 doc:3 doc:4". A token without both ':' and ',' in that order
				// throws a runtime exception.
				StringTokenizer st = new StringTokenizer(emd.getReturnDocs());
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					int posComma = token .lastIndexOf(',');
					int posColon = token.lastIndexOf(':');
					String returnDocPrefix = token.substring(0, posColon);
					int initialIndex = Integer.valueOf(token.substring(posColon+1, posComma));
					int numInstances = Integer.valueOf(token.substring(posComma+1));
					for (int i=0; i<numInstances; i++) {
						String returnDoc = " " + returnDocPrefix + ":" + (initialIndex+i);
						jxpr.append(returnDoc);
					}
				}
				return jxpr.toString();
			}
			if (emd.getJoinExpression() != null) {
				// join expression already known
				return emd.getJoinExpression();
			}

			return computeDynamicJoinExpressionUsingSubprocessReturns(emd, evt);
		}
		return null;
	}

	/**
	 * Builds the dynamic join expression from the subprocesses' required documents,
	 * or null if none of the subprocesses is waited on.
	 */
	private String computeDynamicJoinExpressionUsingSubprocessReturns(
			DynamicSubprocessTransitionMetaData emd, Event evt) {
		SubprocessStepDef subprocDef = (SubprocessStepDef) frag
				.getStep("PRESUB_" + sid);
		boolean waitForAnySubproc = false;

		// Read unconditionally. It is only appended when the step executes in parallel.
		int subprocessStepIter = EventIdentifier.createEventIdentifier(evt).getSubprocessStepIter();
		StringBuffer jxpr = new StringBuffer("AND ");
		jxpr.append("TX-FROM-");
		jxpr.append(subprocDef.getStepId());
		if (stepDef.isParallelExecute()) {
			jxpr.append(':');
			jxpr.append(String.valueOf(subprocessStepIter));
		}

		// determine if we should wait based on the subprocess
		// WaitForSubprocess parameter. we want to wait if
		// ANY of the subprocesses is to be waited on
		Set subprocs = emd.getSubprocesses();
		Iterator iterator = subprocs.iterator();
		while (iterator.hasNext()) {
			String subprocessModelId = (String) iterator.next();
			String[] requiredDocs = emd.getSubprocessRequiredDocs(subprocessModelId);
			int total = emd.getSubprocessTotal(subprocessModelId);
			boolean waitForThisSubproc = emd.getWaitForSubprocess(subprocessModelId);
			if (waitForThisSubproc) {
				waitForAnySubproc = true;;

				// we have the 'dynamic' part of the join
				// expression. that is, the number of doc
				// events to be collected
				for (int i = 0; i < total; i++) {
					if (requiredDocs != null) {
						for (int j = 0; j < requiredDocs.length; j++) {
							jxpr.append(" "
									+ subprocessModelId
									+ "/");
							// strip doc and/or rec
							// namespace prefixes and keep only doc name
							int index = requiredDocs[j].indexOf(':');
							if (index > -1) {
								jxpr.append(requiredDocs[j]
										.substring(index + 1));
							} else {
								jxpr.append(requiredDocs[j]);
							}
							if (stepDef.isParallelExecute()) {
								jxpr.append(':');
								jxpr.append(String.valueOf(subprocessStepIter));
							}
							jxpr.append(':');
							jxpr.append(i);
						}
					} else {
						// A subprocess with no required documents is still awaited, through the
						// placeholder document name "nullDoc". createStepPipe leaves events with
						// that name out of the dynamic join map.
						jxpr.append(" " + subprocessModelId + "/"
								+ "nullDoc");
						if (stepDef.isParallelExecute()) {
							jxpr.append(':');
							jxpr.append(String.valueOf(subprocessStepIter));
						}
						jxpr.append(':');
						jxpr.append(i);
					}
				}
			}
		}
		// Returns null when no subprocess is awaited, even though the expression prefix was
		// already built.
		if (waitForAnySubproc) {
			return jxpr.toString();
		} else {
			return null;
		}
	}

	/**
	 * If the subprocess step is being executed in parallel then the default join expression needs to be
	 * modified to include subprocess step iterator.
	 */
	private String computeParallelSubprocessJoinExpression(Event evt) {
		// Every operand gets ":iter" appended, whatever the shape of the text; operators and
		// parentheses stay. For example, with iteration 2, "AND A B" becomes "AND A:2 B:2" and
		// "(and A (not B))" becomes "(and A:2 (not B:2))".
		int iter = EventIdentifier.createEventIdentifier(evt).getSubprocessStepIter();
		Matcher m = Pattern.compile("[^\\s()]+").matcher(stepDef.getJoinExpression());
		StringBuffer sBuf = new StringBuffer();
		while (m.find()) {
			String tok = m.group();
			boolean oper = tok.matches("(?i)and|or|not|unsynchronizedor") || tok.startsWith("xor") || tok.startsWith("XOR");
			m.appendReplacement(sBuf, Matcher.quoteReplacement(oper ? tok : tok + ':' + iter));
		}
		m.appendTail(sBuf);
		return sBuf.toString();
	}

	/**
	 * Maps the join result to a status: 0 if satisfied or no wait is needed,
	 * 3 if not satisfied, 1 otherwise.
	 */
	private int getMatchedEvents(JoinResult joinResult,
			DynamicSubprocessTransitionMetaData demd) {

		int result = 1;

		boolean noWaitNeeded =
			(demd != null)
				&&
			(! demd.isWaitForSubprocess());

		// Satisfied, or not needing a wait, wins over not-satisfied. If the join is undecided and
		// a wait is needed, the result stays 1.
		if (joinResult.isSatisfied() || joinResult.isNotSatisfied() || noWaitNeeded) {
			if (! joinResult.isSatisfied() && ! noWaitNeeded) {
				result = 3;
			} else {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Dequeues dropped events (from join expressions).
	 */
	private void dequeueDroppedEvents(JoinResult joinResult, Event event)
			throws ProcessException {
		Set drops = joinResult.getDrops();
		if (!drops.isEmpty()) {
			MessageLogger.logExecution(modelIdentifier, pid,
					5,
					440, pid, sid,
					Integer.toString(drops.size()));

			// A satisfied join keeps its matched events at the head of the queue, so only the
			// dropped ones are read and removed then.
			boolean satisfied = joinResult.isSatisfied();
			// Only live transitions are counted. Dead-path events carry track counts that were not
			// added to the instance total.
			int trackCt = 0;
			List stepEvents = Storage.getStepEventData(pid, sid, satisfied ? null : event, satisfied ? drops : null, useVolatileTracking);
			for (Iterator iter = stepEvents.iterator(); iter.hasNext(); ) {
				Event evt = (Event) iter.next();
				EventMetaData evtMetaData = evt.getMetaData();
				if (!isDeadPathTransition(evtMetaData))
					trackCt += evtMetaData.getTrackCount();
			}
			// Otherwise every queued event for the step is dequeued, not just the dropped ones, and
			// the instance track count is reduced by their combined live count.
			if (satisfied) {
				Storage.dequeueStepEvents(pid, sid, drops, useVolatileTracking);
			} else {
				Storage.dequeueStepEvents(pid, sid, useVolatileTracking);
			}
			if (trackCt > 0) {
				InstanceManager.updateTrack(pid, -trackCt,
						qos.isVolatileTracking(), frag, qos, null);
			}
		}
	}

	/**
	 * Creates step pipe from event-associated pipe data.
	 */
	public static IData createStepPipe(Event evt, boolean updateTrackCount,
			QualityOfService qos, String pid, String sid,
			PRTFragmentDef frag, int tryCount, int loopCounter,
			boolean useVolatileTracking, Set subprocessParallelMatches) throws ProcessException {
		boolean volatileTracking = qos.isVolatileTracking();
		int trackCount = 0;
		int liveTransitions = 0;
		StepPipeline pipe = new StepPipeline();
		BaseStep sdef = frag.getStep(sid);

		List stepEvents = Storage.getStepEventData(pid, sid, evt, subprocessParallelMatches, useVolatileTracking);
		// Documents published by subprocesses (i.e Map{DocumentName, Map{SubprocessIndex, Doc}})
		Map<String, Map> dynamicJoinEvents = new HashMap<String, Map> ();
		for (Iterator iter = stepEvents.iterator(); iter.hasNext(); ) {
			Event event = (Event) iter.next();
			EventMetaData evtMetaData = event.getMetaData();
			// Dead-path events neither add data to the pipe nor count toward tracking.
			if (!isDeadPathTransition(evtMetaData)) {
				trackCount += evtMetaData.getTrackCount();

				liveTransitions++;
				if(sdef.isDynamicJoin() && event instanceof PublishedDocEvent) {
					String docName = ((PublishedDocEvent)event).getDocName();
					// we skip the creating set of events in DynamicJoinEvent if the documents are nulldocs
					if (!docName.equals("nullDoc")) {
						Integer subProcessIndex = ((PublishedDocEvent)event).getSubprocessIndex();
						Map events =dynamicJoinEvents.get(docName);
						// TreeMap keeps each document's events ordered by subprocess index when
						// they are merged.
						if (events == null) {
							events = new TreeMap();
							dynamicJoinEvents.put(docName, events);
						}
						events.put(subProcessIndex, event);
					}
				} else {
					pipe.merge(event);
				}
			}
		}
		if(sdef.isDynamicJoin()) {
			pipe.mergeDynamicJoin(dynamicJoinEvents);
		}


		ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
		// The pipe carries the root instance id, falling back to this pid when there is no process
		// stack or it has no root.
		String rpid = (stack == null || stack.getRootInstance() == null ? pid : stack.getRootInstance());
		pipe.setProcessData(rpid, sid, tryCount, loopCounter, frag);

		// The live tracks arriving here collapse into the single track this step continues on. For
		// example, 3 incoming tracks means an adjustment of -2. If there were 0, one track is
		// added so the step is still tracked. Exactly 1 needs no change.
		if (updateTrackCount) {
			if (trackCount > 1) {
				InstanceManager.updateTrack(
						pid, -(trackCount-1), volatileTracking, frag, qos, null);
			} else if (trackCount == 0) {
				InstanceManager.updateTrack(
						pid,  1, volatileTracking, frag, qos, null);
			}
		}
		return pipe.getPipe();
	}

	/**
	 * Returns true if specified event was placed on a dead path transition.
	 *
	 * @param evtMetaData event metadata
	 * @return true, if transition was dead, false otherwise
	 */
	public static boolean isDeadPathTransition(EventMetaData evtMetaData) {
		if (evtMetaData instanceof TransitionMetaData) {
			if (((TransitionMetaData)evtMetaData).isDeadPath())
				return true;
		}
		return false;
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

	public PRTFragmentDef getFrag() {
		return frag;
	}

	public String getFragId() {
		return frag.fragmentId;
	}

	public BaseStep getStepDef() {
		return stepDef;
	}

	public void setStepDef(BaseStep stepDef) {
		this.stepDef = stepDef;
	}

	public void setStepState(StepState stepState) {
		this.stepState = stepState;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public Integer getStepIter() {
		return stepIter;
	}

	public void setStepIter(Integer stepIter) {
		this.stepIter = stepIter;
	}

	public String getNextSid() {
		return nextSid;
	}

	public void setNextSid(String nextSid) {
		this.nextSid = nextSid;
	}

	public IData getBasePipe() {
		return basePipe;
	}

	public void setBasePipe(IData basePipe) {
		this.basePipe = basePipe;
	}

	public boolean isUseVolatileTracking() {
		return useVolatileTracking;
	}

	public ProcessData getProcessStack() {
		return processStack;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isModelTrackingEnabled() {
		return modelTrackingEnabled;
	}

	/**
	 * Returns the matched parallel subprocess step instances (if any).
	 */
	public Set getSubprocessParallelMatches() {
		return subprocessParallelMatches;
	}

	public boolean isInputExec() {
		return inputExec;
	}

	public void setInputExec(boolean inputExec) {
		this.inputExec = inputExec;
	}

	public StepInvoke getStepInvoke() {
		return stepInvoke;
	}

	public void setStepInvoke(StepInvoke stepInvoke) {
		this.stepInvoke = stepInvoke;
	}

	public String getRootInstance() {
		String rootInstance = pid;
		if (processStack != null && processStack.getRootInstance() != null) {
			rootInstance = processStack.getRootInstance();
		}
		return rootInstance;
	}

	public static IData getPipe(String pid, String sid, QualityOfService qos,
			StepState stepState, PRTFragmentDef frag) throws ProcessException {
		IData pipe = null;
		try {
			// Reads the pipe from queued events without an event, parallel filter or track-count
			// change. On failure the error is logged and null is returned instead of throwing.
			pipe = createStepPipe(
					null,
					false,
					qos,
					pid,
					sid,
					frag,
					stepState.getTryCount(),
					stepState.getLoopCounter(),
					qos.isVolatileTracking(),
					null);
		} catch (ProcessException ex) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepState.getTryCount(),
					434, ex, new Object[] { pid, sid });
		}
		return pipe;
	}

	public boolean isInstanceCompleted() {
		return instanceCompleted;
	}

	public void setInstanceCompleted(boolean instanceCompleted) {
		this.instanceCompleted = instanceCompleted;
	}
}
