package com.wm.app.prt;

import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryMessageEvent;
import com.wm.app.prt.model.BoundarySignalEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.IMessageCatch;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.StepTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimeoutUtils;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains the routines necessary to handle Boundary events.
 * 
 */
public final class BoundaryEventHandler {

	/**
	 * Private constructor to prevent instantiating of this class with operator
	 * <i>new</i>.
	 */
	private BoundaryEventHandler() {}

	/**
	 * Given a step, returns the BoundaryErrorEvent defined on it.
	 */
	public static BoundaryErrorEvent getBoundaryErrorEvent(BaseStep stepDef) {
		// Returns the first error event in list order; a step with several error events only ever
		// yields the first. Null step or null event list gives null.
		if (stepDef != null) {
			List<BoundaryEvent> boundaryEvents = stepDef.getBoundaryEvents();
			if (boundaryEvents != null) {
				for (BoundaryEvent boundaryEvent : boundaryEvents) {
					if (boundaryEvent instanceof BoundaryErrorEvent) {
						return (BoundaryErrorEvent) boundaryEvent;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Given a step and a message, returns a list of BoundaryMessageEvents
	 * defined on it, whose filter expressions evaluate to true.
	 */
	public static List<BoundaryMessageEvent> getBoundaryMessageEvent(BaseStep stepDef, String docType, IData doc) {
		// Never returns null; an empty list means no event matched the document type and filter.
		List<BoundaryMessageEvent> returnList = new ArrayList<BoundaryMessageEvent>();
		if (stepDef != null) {
			List<BoundaryEvent> boundaryEvents = stepDef.getBoundaryEvents();
			if (boundaryEvents != null) {
				// for caching the filterDoc to use it in next iteration.
				IData filterDoc = null;
				for (BoundaryEvent boundaryEvent : boundaryEvents) {
					if (boundaryEvent instanceof BoundaryMessageEvent
							&& ((BoundaryMessageEvent) boundaryEvent).getDocType().equals(docType)) {
						String docFilter = ((BoundaryMessageEvent) boundaryEvent).getFilter();
						if (StringUtils.neitherNullNorEmpty(docFilter)) {
							try {
								// The filter document is built once, from the first event with a
								// filter, and reused for later events, so the JMS wrapping choice
								// of that first event's fragment applies to all of them.
								if (filterDoc == null) {
									if (boundaryEvent.getFrag().usesJMS) {
										filterDoc = JMSUtils.constructMessage(doc);
									} else {
										filterDoc = doc;
									}
								}
								if (PRTExpressionEval.evalToBoolean(docFilter, filterDoc)) {
									returnList.add((BoundaryMessageEvent) boundaryEvent);
								}
							} catch (MalformedExpressionException e) {
								/* A malformed filter does not match */
							}
						} else {
							// An event with a null or empty filter matches every document of its
							// type.
							returnList.add((BoundaryMessageEvent) boundaryEvent);
						}

					}
				}
			}
		}
		return returnList;
	}

	/**
	 * Given a step and a signal, returns a list of BoundarySignalEvents
	 * defined on it, whose filter expressions evaluate to true.
	 */
	public static List<BoundarySignalEvent> getBoundarySignalEvent(BaseStep stepDef, String docName, String docType, IData doc) {
		List<BoundarySignalEvent> returnList = new ArrayList<BoundarySignalEvent>();
		if (stepDef != null) {
			List<BoundaryEvent> boundaryEvents = stepDef.getBoundaryEvents();
			if (boundaryEvents != null) {
				// for caching the filterDoc to use it in next iteration.
				IData filterDoc = null;
				for (BoundaryEvent boundaryEvent : boundaryEvents) {
					if (boundaryEvent instanceof BoundarySignalEvent
							&& ((BoundarySignalEvent) boundaryEvent).getDocType().equals(docType)) {

						String docFilter = ((BoundarySignalEvent) boundaryEvent).getFilter();
						if (StringUtils.neitherNullNorEmpty(docFilter)) {
							try {
								if (filterDoc == null) {
									// The signal is wrapped into a document before filtering, so
									// filters see the signal envelope and not the raw payload; JMS
									// wrapping is applied on top when the fragment uses JMS.
									filterDoc = StepDispatcherAgent.constructSignal(docName, docType, doc);
									if (boundaryEvent.getFrag().usesJMS) {
										filterDoc = JMSUtils.constructMessage(filterDoc);
									}
								}
								if (PRTExpressionEval.evalToBoolean(docFilter, filterDoc)) {
									returnList.add((BoundarySignalEvent) boundaryEvent);
								}
							} catch (MalformedExpressionException e) {
								/* A malformed filter does not match */
							}
						} else {
							returnList.add((BoundarySignalEvent) boundaryEvent);
						}
					}
				}
			}
		}

		return returnList;
	}

	/**
	 * Given a step, returns an ArrayList of BoundaryTimerEvents defined on it.
	 */
	public static List<BoundaryTimerEvent> getBoundaryTimerEvents(BaseStep stepDef) {
		List<BoundaryTimerEvent> returnList = new ArrayList<BoundaryTimerEvent>();
		if (stepDef != null) {
			List<BoundaryEvent> boundaryEvents = stepDef.getBoundaryEvents();
			if (boundaryEvents != null) {
				for (BoundaryEvent boundaryEvent : boundaryEvents) {
					if (boundaryEvent instanceof BoundaryTimerEvent) {
						returnList.add((BoundaryTimerEvent) boundaryEvent);
					}
				}
			}
		}

		return returnList;

	}

	/**
	 * Iterates over the boundary events defined on a step to determine if the
	 * step has a Cancel event defined.
	 * 
	 * @return false if stepDef is null or a subprocess; true otherwise depending on the existence of a cancel event
	 */
	public static boolean hasCancelEvent(BaseStep stepDef) {

		// Subprocess steps always report no cancel event, even when one is attached.
		if (stepDef != null && !(stepDef instanceof Subprocess)) {
			List<BoundaryEvent> boundaryEvents = stepDef.getBoundaryEvents();
			if (boundaryEvents != null) {
				for (BoundaryEvent boundaryEvent : boundaryEvents) {
					if (boundaryEvent.isCancelActivity()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Delivers a document that a message or signal boundary event of step takes to the instance
	 * it correlates to (by the event's correlation field or service). When the step is active
	 * there (started and not ended), an interrupting event stops it and takes the event's paths
	 * instead of the step's, and a non-interrupting one takes its paths while the step goes on;
	 * the paths get the step's pipeline with the document under the event's document name.
	 * Otherwise the document is dropped and logged, and false is returned.
	 */
	public static boolean deliver(BaseStep step, BoundaryEvent event, String docType, IData doc) throws ProcessException {
		PRTFragmentDef frag = step.getFrag();
		ModelIdentifier mid = frag.getModelIdentifier();
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		String docName = ((IMessageCatch) event).getDocName();
		String pid = CrossRef.correlate(null, event, docName, docType, doc, false, vol).pid;
		if (pid == null) {
			JL.logGeneral(3, 103, new Object[] { mid.getModelId(), docName, event.getStepId() });
			return false;
		}
		if (!Storage.getStatus(pid, false, vol).isRunning(frag.isFailedNotEscalatedConsideredRunning()) || !Storage.isActivityRunning(pid, step)) {
			MessageLogger.logExecution(mid, pid, 3, 144, pid, step.getLogSid(), event.getStepId(), docName);
			return false;
		}
		StepState state = Storage.getStepState(pid, step.getStepId(), vol);
		IData pipe = StepDispatcherContext.getPipe(pid, step.getStepId(), qos, state, frag);
		pipe = pipe == null ? IDataFactory.create() : pipe;
		IDataCursor c = pipe.getCursor();
		IDataUtil.put(c, docName, doc);
		c.destroy();
		if (event.isCancelActivity()) {
			StepInvoke.killStep(pid, step);
		}
		ProcessData stack = Storage.getProcessStack(pid, vol);
		handleTransitions(frag, pid, step.getContainerId() != null ? step : null, event, pipe, qos, stack != null && stack.isDebug());
		if (event.isCancelActivity()) {
			interrupted(pid, step, Integer.valueOf(state.getTryCount() - 1), vol);
		}
		return true;
	}

	/**
	 * A step that a boundary event (or its timeout) interrupted ends: its own and its boundary
	 * timers are removed, its queued (delayed) events dequeued, and it is no longer active.
	 */
	public static void interrupted(String pid, BaseStep step, Integer stepIter, boolean vol) {
		Storage.removeTimerEntry(pid, step.getStepId(), stepIter, vol, Timeout.STEP_TIMEOUT_TYPE);
		for (BoundaryTimerEvent te : getBoundaryTimerEvents(step)) {
			Storage.removeTimerEntry(pid, te.getStepId(), 1, vol, Timeout.STEP_TIMEOUT_TYPE);
		}
		Storage.dequeueStepEvents(pid, step.getStepId(), vol);
		Storage.setActivityFinished(pid, step, false);
	}

	public static void handleTransitions(PRTFragmentDef frag, String pid, BaseStep containedStepDef, BoundaryEvent boundaryEvent,
										IData pipe, QualityOfService qos, boolean isDebug) throws ProcessException {

		if (boundaryEvent == null) {
			return;
		}

		ModelIdentifier modelIdentifier = frag.getModelIdentifier();

		boolean volatileTracking = qos.isVolatileTracking();
		BaseStep attachedTo = frag.getStep(boundaryEvent.getAttachedToStepId());

		// An interrupting event on a subprocess (inline, reference or call activity) stops the
		// subprocess's own timer events and marks every running child instance interrupted before
		// any transition is sent.
		if ((attachedTo instanceof Subprocess || attachedTo instanceof CallActivity || (attachedTo != null && attachedTo.isSubEnd()))
				&& boundaryEvent.isCancelActivity()) {
			List<BoundaryTimerEvent> boundaryTimerEvents = getBoundaryTimerEvents(attachedTo);

			for (BoundaryTimerEvent boundaryTimerEvent : boundaryTimerEvents) {
				StepTimeout.stop(pid, boundaryTimerEvent.getStepId(), 1, volatileTracking);
			}

			List<String> subprocesses = Storage.getSubprocesses(pid, attachedTo.getStepId(), volatileTracking);
			for (String subprocessId : subprocesses) {
				InstanceManager.markSubprocessInterrupted(subprocessId, frag, qos);
			}
		}

		if (isDebug) {
			try {
				logAndAddBoundaryEventsForDebug(pid, containedStepDef, boundaryEvent, modelIdentifier, volatileTracking);
			} catch (Exception e) {
				MessageLogger.exceptionDebugger(5002, e, pid,
						boundaryEvent.getStepId());
			}
		}

		// The boundary step's try count is read before incrementing, so the audit and transition
		// calls below use the iteration that is firing now; the saved count is one higher.
		StepState boundaryStepState = Storage.getStepState(pid, boundaryEvent.getStepId(), volatileTracking);
		int boundaryStepIter = boundaryStepState.getTryCount();

		boundaryStepState.setTryCount(boundaryStepIter + 1);
		Storage.saveStepState(boundaryStepState, volatileTracking);

		if (boundaryEvent.isCancelActivity() && containedStepDef == null) {

			// For a sub-end step the interruption is logged against its matching start step, whose
			// try count has already been advanced once, hence the minus one.
			String attachedToStepId = attachedTo.isSubEnd() ? attachedTo.getMatchingStep().getStepId() : attachedTo.getStepId();
			int stepIter = Storage.getStepStateTryCount(pid, attachedToStepId, volatileTracking) - 1;
			AuditStep.logStepInterrupted(qos, modelIdentifier, pid, attachedTo.getLogSid(), stepIter, true, attachedTo.getIsStart());
		}

		AuditStep.logStepStart(qos, modelIdentifier, pid, boundaryEvent.getStepId(), Integer.valueOf(boundaryStepIter));
		AuditStep.logStepEnd(qos, modelIdentifier, pid, boundaryEvent.getStepId(), Integer.valueOf(boundaryStepIter));

		PRTStepOutputDef[] boundaryEventOutputs = boundaryEvent.getOutputs();

		// An interrupting event takes over the thread of the step it cancels, so one output reuses
		// it and the track gains only outputs minus one; a non-interrupting event adds a thread
		// per output. For example, three outputs give a delta of 2 when cancelling and 3
		// otherwise.
		int threadDelta = boundaryEvent.isCancelActivity() ? boundaryEventOutputs.length - 1 : boundaryEventOutputs.length;

		InstanceManager.updateTrack(pid, threadDelta, volatileTracking, frag, qos, null);

		for (int i = 0; i < boundaryEventOutputs.length; i++) {

			PRTTransitionOutputDef boundaryEventOutput = (PRTTransitionOutputDef) boundaryEventOutputs[i];

			if (isDebug) {
				// A single output continues the current debug track; several outputs each open a
				// new track.
				if (boundaryEventOutputs.length == 1) {
					DebugController.getInstance().addStepInCurrentTrack(pid, modelIdentifier.getModelId(), boundaryEventOutput.targetStepId,
																		null, null, pid, boundaryEvent.getStepId());
				} else {
					DebugController.getInstance().addStepInNewTrack(pid, modelIdentifier.getModelId(), boundaryEventOutput.targetStepId, null,
																	null, pid, boundaryEvent.getStepId());
				}
			}

			TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, boundaryStepIter, boundaryEvent.getStepId(), boundaryEventOutput);

			EventPublish.sendTx(pid, modelIdentifier, frag, boundaryEvent.getStepId(), frag.fragmentId, boundaryEventOutput.targetStepId,
								boundaryEventOutput.destination, pipe, qos.isVolatileTransitions(), true, Integer.valueOf(boundaryStepIter));
		}

		// Dead-path handling runs after all transitions are sent, using the contained step when
		// given and otherwise the step the event is attached to.
		if (boundaryEvent.isCancelActivity()) {

			BaseStep stepDef = (containedStepDef != null) ? containedStepDef : attachedTo;
			StepDispatcherAgent.handleDeadPath(false, false, false, false, boundaryEvent, pid, stepDef, qos, isDebug);
		}
	}

	/**
	 * Records the boundary event in the debugger as a new track with an immediate start and end,
	 * and for an interrupting event with no contained step also marks the attached step as
	 * interrupting.
	 */
	private static void logAndAddBoundaryEventsForDebug(String pid, BaseStep containedStepDef, BoundaryEvent boundaryEvent,
														ModelIdentifier modelIdentifier, boolean volatileTracking) throws ProcessException {

		DebugController controller = DebugController.getInstance();

		StepState boundaryStepState = Storage.getStepState(pid, boundaryEvent.getStepId(), volatileTracking);
		int boundaryStepIter = boundaryStepState.getTryCount();

		controller.addStepInNewTrack(pid, modelIdentifier.getModelId(), boundaryEvent.getStepId(), null, null, pid, boundaryEvent.getAttachedToStepId());

		controller.logStepStatus(pid, boundaryEvent.getStepId(), "0", String.valueOf(boundaryStepIter), false, new Date().getTime(), 0L,
								1);
		controller.logStepStatus(pid, boundaryEvent.getStepId(), "0", String.valueOf(boundaryStepIter), false, 0L, new Date().getTime(),
								2);

		if (boundaryEvent.isCancelActivity() && containedStepDef == null) {

			StepState attachedStepState = Storage.getStepState(pid, boundaryEvent.getAttachedToStepId(), volatileTracking);
			int loopIter = 0;
			int stepIter = 1;

			if (attachedStepState != null) {
				loopIter = attachedStepState.getLoopCounter();
				stepIter = attachedStepState.getTryCount();
				// The stored try count is one past the iteration being interrupted; it is lowered
				// only above 1 so the logged iteration never drops below 1.
				if (stepIter > 1) {
					stepIter--;
				}
			}

			controller.logStepStatus(pid, boundaryEvent.getAttachedToStepId(), String.valueOf(loopIter), String.valueOf(stepIter), false,
									new Date().getTime(), 0L, 1);
			controller.logStepStatus(pid, boundaryEvent.getAttachedToStepId(), String.valueOf(loopIter), String.valueOf(stepIter), false, 0L,
									new Date().getTime(), 776); // interrupting
		}
	}
	
	/**
	 * With the starting-pipeline option the error pipe comes from the container start step's saved
	 * pipe plus exception info; otherwise the incoming pipe is returned unchanged. A null
	 * throwable gives a null error message.
	 */
	public static IData getBoundaryErrorEventPipe(String pid, BoundaryErrorEvent boundaryEvent, IData inPipe, BaseStep stepDef, Integer stepIter, String errorType, Throwable throwable, QualityOfService qos) throws ProcessException{
		IData errPipe = null;
		if (boundaryEvent.isStartingPipeline()){
			BaseStep containerStepDef = stepDef.getContainerStartStep();
			String containerSid = containerStepDef.getStepId();
			StepState stepState = Storage.getStepState(pid, containerSid, qos.isVolatileTracking());
			errPipe = StepDispatcherContext.getPipe(pid, containerSid, qos, stepState, stepDef.getFrag());
			errPipe = ExceptionTransition.addExceptionInfoToPipe(errPipe, errorType, stepDef.getStepId(), stepIter,
					(throwable != null ? throwable.getLocalizedMessage() : null));
		}else{
			errPipe = inPipe;
		}
		return errPipe;
	}
	
	/**
	 * Resolves which process instance owns the step the boundary event is attached to, checking
	 * the current instance first and then the parent stack from nearest to farthest.
	 */
	public static String getBoundaryPid(String executingStepId, String executingStepPid, BoundaryEvent boundaryEvent, ProcessData stack, PRTFragmentDef frag){
		 String attachedToSid = boundaryEvent.getAttachedToStepId();
		 
		// If the failing step is in this process we're done
        if (executingStepId.equals(attachedToSid)) {
            return executingStepPid;
        }

        // If the failing step is presub and the boundary event is attached to its container step
        if (executingStepId.startsWith("PRESUB_") && BaseStep.getLogSid(executingStepId).equals(attachedToSid)) {
            return executingStepPid;
        }

        // If the failing step is in this subprocess we're done
        BaseStep attachedToStep = frag.getStep(attachedToSid + "_Start");
        if (attachedToStep != null && attachedToStep.isContainerStart()) {
            // then this a subprocess fragment and the matching step is in this fragment
            return executingStepPid;
        }

        // We need to work up the stack until we find the relevant pid
        String[] ppidStack = stack.getParentInstanceStack();
        String[] parentStepStack = stack.getParentStepStack();
        // Both stacks are read by the same index, so they must be the same length and aligned.
        for (int i = 0; i < ppidStack.length; i++) {
            if (boundaryEvent.getAttachedToStepId().equals(parentStepStack[i])) {
            	return ppidStack[i];
            }
        }
        // If not on the stack we assume at root
        return  stack.getRootInstance();
	}
}
