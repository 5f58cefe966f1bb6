package com.wm.app.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.prt.aacase.Case;
import com.wm.app.prt.audit.AuditCustomData;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.audit.AuditStepLoop;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicCallActivityTransitionMetaData;
import com.wm.app.prt.event.DynamicCallActivityTransitionMetaData.CallActivityModelInstance;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.SubprocessTransitionEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.EndErrorEvent;
import com.wm.app.prt.model.EndSignalEvent;
import com.wm.app.prt.model.IMessageThrow;
import com.wm.app.prt.model.IntermediateThrowSignalEvent;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.model.ExclusiveGateway;
import com.wm.app.prt.model.Gateway;
import com.wm.app.prt.model.ISplitStep;
import com.wm.app.prt.model.LoopCharacteristic;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocOutputDef;
import com.wm.app.prt.model.PRTDeadPathTargetDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StandardLoopCharacteristic;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.model.SubprocessStepDef;
import com.wm.app.prt.model.Task;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.rule.Rule;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.timer.StepTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimeoutUtils;
import com.wm.app.prt.tn.TNFacade;
import com.wm.app.prt.util.LoopEval;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs one step whose join is satisfied: its service (through StepInvoke, with the step's retries
 * and loop), its published outputs, and its transitions. Transitions whose condition holds are
 * live (a transition without condition is taken when no conditional one was); the others, and the
 * exception transitions not taken, are dead paths. A failed service takes the step's boundary
 * error event or error transition, else fails the instance. The instance's track count gains one
 * for each live transition beyond the first and loses one when the step ends its path. The step's
 * timeout and boundary timers run while it runs; a call activity or an inline subprocess waits for
 * the child instance it starts (childReturned), a reference subprocess starts its child from an
 * output document, and a child returns its documents and its end to its parent (returnToParent).
 */
public final class StepDispatcherAgent {

	/** The documents that start a child instance and tell its parent of its end (wm.prt.dispatch). */
	public static final String SUBPROCESS_START = "wm.prt.dispatch:SubprocessStart", SUBPROCESS_RETURN = "wm.prt.dispatch:SubprocessReturn",
			SUBPROCESS_DONE = "wm.prt.dispatch:SubprocessDone", CALL_ACTIVITY_START = "wm.prt.dispatch:CallActivityStart",
			CALL_ACTIVITY_RETURN = "wm.prt.dispatch:CallActivityReturn";

	/** The running step's context; StepInvoke reads the pid, step and iteration from it. */
	public final StepDispatcherContext ctx;
	private final QualityOfService qos;
	private final boolean optimizeLocally;
	/** The failure of the step's service, recorded by handleServiceError on the StepInvoke thread. */
	private volatile ProcessException serviceError;
	/** The returns a dynamic subprocess step's children owe its dynamic join (publishOutputs), for its transition there. */
	private String dynamicReturns;

	StepDispatcherAgent(StepDispatcherContext ctx, QualityOfService qos, boolean optimizeLocally) {
		this.ctx = ctx;
		this.qos = qos;
		this.optimizeLocally = optimizeLocally;
	}

	/**
	 * The document that carries a signal: its name and type (DocType, the key the publish and the
	 * filters read) and the document itself.
	 */
	public static IData constructSignal(String docName, String docType, IData doc) {
		return IDataFactory.create(new Object[][] { { "DocName", docName }, { "DocType", docType }, { "Document", doc } });
	}

	/**
	 * Records the failure of the step's service; the step takes its error path once the
	 * invocation has ended. Returns true: the failure is handled by this agent.
	 */
	public boolean handleServiceError(ProcessException pex, String svc, IData input) {
		serviceError = pex;
		return true;
	}

	/**
	 * Runs the step on the pipeline built for it; returns the pipeline it ended with, or null when
	 * it did not end normally.
	 */
	IData run(IData pipe) throws ProcessException {
		String pid = ctx.getPid();
		BaseStep step = ctx.getStepDef();
		ModelIdentifier mid = ctx.getModelIdentifier();
		Integer iter = ctx.getStepIter();
		String logSid = step.getLogSid();
		// retryMax counts the entries after the first
		if (step.getRetryMax() > 0 && iter.intValue() > step.getRetryMax() + 1) {
			retriesExceeded(pipe);
			return null;
		}
		MessageLogger.logExecution(mid, pid, 5, 105, pid, logSid, iter);
		AuditStep.logStepStart(qos, mid, pid, logSid, iter, step.getLoggedInputFields(), pipe, step.isISStep(), step.getIsStart(), null,
				ctx.getProcessStack());
		DebugHooks.stepStarted(ctx);
		AuditCustomData.logStepFields(qos, mid, pid, step, iter, 0, pipe, true);
		if (PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addStepStartTime(pid, logSid, iter, mid, new Date());
		}
		IData out = pipe;
		List taken = new ArrayList();
		List dead = new ArrayList();
		try {
			createTimers(pipe);
			if (step instanceof Task && step instanceof ISplitStep) {
				// a business rule, user or case task: null while the step waits for its task or case
				if ((out = runTask(out)) == null) {
					return null;
				}
			} else if (step.getServiceName() != null) {
				LoopCharacteristic loop = step.getLoopCharacteristic();
				int loops = 0;
				boolean again = !(loop instanceof StandardLoopCharacteristic && ((StandardLoopCharacteristic) loop).isTestBefore())
						|| LoopEval.continueLoop(loop, out);
				while (again) {
					if (loop != null) {
						AuditStepLoop.logStepLoopStart(qos, mid, pid, logSid, iter, Integer.valueOf(loops + 1), step.getLoggedInputFields(), out, step.isISStep());
						AuditCustomData.logStepFields(qos, mid, pid, step, iter, loops + 1, out, true);
					}
					IData result = invoke(step.getServiceName(), out);
					if (serviceError != null) {
						throw serviceError;
					}
					if (result == null) {
						// the invocation was stopped (step timeout), which took the step's paths
						return null;
					}
					out = result;
					if (loop != null) {
						AuditStepLoop.logStepLoopEnd(qos, mid, pid, logSid, iter, Integer.valueOf(loops + 1), step.getLoggedOutputFields(), out, step.isISStep());
						AuditCustomData.logStepFields(qos, mid, pid, step, iter, loops + 1, out, false);
					}
					again = loop != null && LoopEval.continueLoop(loop, out, ++loops);
				}
			} else if (step instanceof EndErrorEvent) {
				throw new ProcessException(pid, ExceptionTransition.END_ERROR_EVENT + " " + logSid);
			}
			if (startChild(out)) {
				return null;
			}
			out = bizDocOutputs(out);
			publishOutputs(out);
			selectTransitions(out, taken, dead);
		} catch (ProcessException pex) {
			handleFailure(out, pex);
			return null;
		}
		return ended(out, taken, dead);
	}

	/**
	 * The step ended normally with the transitions selected: its timers are removed, its end is
	 * audited and its live and dead transitions are sent.
	 */
	private IData ended(IData out, List taken, List dead) throws ProcessException {
		String pid = ctx.getPid();
		BaseStep step = ctx.getStepDef();
		ModelIdentifier mid = ctx.getModelIdentifier();
		Integer iter = ctx.getStepIter();
		String logSid = step.getLogSid();
		removeTimers();
		AuditStep.logStepEnd(qos, mid, pid, logSid, iter, step.getLoggedOutputFields(), out, step.isISStep(), step.getIsStart());
		DebugHooks.stepEnded(ctx, out);
		AuditCustomData.logStepFields(qos, mid, pid, step, iter, 0, out, false);
		if (PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addStepEndTime(pid, logSid, iter, mid, new Date());
		}
		MessageLogger.logExecution(mid, pid, 5, 106, pid, logSid, iter, Integer.valueOf(taken.size()));
		for (Object t : dead) {
			sendDeadPath(pid, ctx.getFrag(), ctx.getSid(), (PRTTransitionOutputDef) t, qos, optimizeLocally, ctx.isInputExec(), iter);
		}
		handleDeadPath(false, false, false, false, null, pid, step, qos, ctx.isDebug());
		InstanceManager.updateTrack(pid, taken.size() - 1, qos.isVolatileTracking(), ctx.getFrag(), qos, out);
		for (Object t : taken) {
			sendTransition((PRTTransitionOutputDef) t, StepPipeline.getPipeline((PRTTransitionOutputDef) t, out), false, true);
		}
		return out;
	}

	/**
	 * Sends the dead paths of a step that does not go on by its normal transitions: the exception
	 * transitions not taken and the outputs of the boundary events not taken, and, when the step
	 * was left by an error, timeout, retries-exceeded or unsatisfied-join transition or by
	 * boundaryEvent, its own transitions too. Each dead transition goes to its dead-path targets
	 * when the model names them, else to its target.
	 */
	public static void handleDeadPath(boolean errorTaken, boolean timeoutTaken, boolean retriesTaken, boolean unsatisfiedJoinTaken,
			BoundaryEvent boundaryEvent, String pid, BaseStep stepDef, QualityOfService qos, boolean isDebug) throws ProcessException {
		List dead = new ArrayList(stepDef.getDeadPathTransitions(boundaryEvent, errorTaken, timeoutTaken, retriesTaken, unsatisfiedJoinTaken));
		if (errorTaken || timeoutTaken || retriesTaken || unsatisfiedJoinTaken || boundaryEvent != null) {
			dead.addAll(stepDef.getOutputTransitions());
		}
		for (Object o : dead) {
			if (o instanceof PRTTransitionOutputDef) {
				sendDeadPath(pid, stepDef.getFrag(), stepDef.getStepId(), (PRTTransitionOutputDef) o, qos, qos.isOptimizeLocally(), true, null);
			}
		}
	}

	/** Sends a transition of this step, live or dead, auditing it when asked. */
	void sendTransition(PRTTransitionOutputDef t, IData pipe, boolean deadPath, boolean audit) throws ProcessException {
		Integer iter = ctx.getStepIter();
		if (audit) {
			TimeoutUtils.handleLogTransition(ctx.getModelIdentifier(), ctx.getPid(), qos, iter == null ? 0 : iter.intValue(), ctx.getStepDef().getLogSid(), t);
		}
		send(ctx.getPid(), ctx.getFrag(), ctx.getSid(), t.targetStepId, t.destination, pipe, deadPath, ctx.isInputExec(), iter, qos, optimizeLocally,
				dynamicReturns);
	}

	private static void sendDeadPath(String pid, PRTFragmentDef frag, String sid, PRTTransitionOutputDef t, QualityOfService qos,
			boolean optimizeLocally, boolean inputExec, Integer iter) throws ProcessException {
		if (t.deadPathTargets == null || t.deadPathTargets.length == 0) {
			send(pid, frag, sid, t.targetStepId, t.destination, null, true, inputExec, iter, qos, optimizeLocally, null);
			return;
		}
		for (PRTDeadPathTargetDef d : t.deadPathTargets) {
			send(pid, frag, d.getSourceStepId() != null ? d.getSourceStepId() : sid, d.getTargetStepId(), t.destination, null, true, inputExec, iter, qos,
					optimizeLocally, null);
		}
	}

	/**
	 * A transition to a step of the same fragment is dispatched in this thread when
	 * optimizeLocally is set (with its own copy of the pipeline); any other is sent as a
	 * transition event. One to a dynamic join names the returns it waits for (returnDocs, none
	 * when null), as DynamicSubprocessTransitionMetaData reads them.
	 */
	private static void send(String pid, PRTFragmentDef frag, String source, String target, String destination, IData pipe, boolean deadPath,
			boolean inputExec, Integer iter, QualityOfService qos, boolean optimizeLocally, String returnDocs) throws ProcessException {
		ModelIdentifier mid = frag.getModelIdentifier();
		// the transitions of a parallel subprocess step are told apart by its iteration
		boolean perIter = iter != null && frag.getStep(source) instanceof SubprocessStepDef && frag.getStep(source).isParallelExecute();
		boolean dynamic = frag.getStep(target) != null && frag.getStep(target).isDynamicJoin();
		if ((optimizeLocally || perIter || dynamic) && frag.getStep(target) != null) {
			MessageLogger.logExecution(mid, pid, 5, deadPath ? 60 : 55, pid, source, target);
			TransitionEvent te = dynamic ? new DynamicSubprocessTransitionEvent() : perIter ? new SubprocessTransitionEvent() : new TransitionEvent();
			if (dynamic) {
				((DynamicSubprocessTransitionEvent) te).setReturnDocs(returnDocs == null ? "" : returnDocs);
			}
			te.setInstanceId(pid);
			te.setModelId(mid.getModelId());
			te.setModelVersion(mid.getModelVersion());
			te.setTargetStepId(target);
			te.setSourceStepId(source);
			te.setPipe(pipe == null ? null : IDataUtil.deepClone(pipe));
			te.setDeadPath(deadPath);
			te.setInputExec(inputExec);
			if (perIter) {
				((SubprocessTransitionEvent) te).setSubprocessStepIter(iter.intValue());
			}
			te.setSourceServerId(frag.fragmentId);
			StepDispatcher.dispatch(te, frag, true, qos, null, inputExec);
		} else {
			EventPublish.sendTx(pid, mid, frag, source, frag.fragmentId, target, destination, pipe, qos.isVolatileTransitions(), deadPath, inputExec, iter);
		}
	}

	/** Runs the service once through StepInvoke, with the step's retries; null when the run was stopped or failed. */
	private IData invoke(String svc, IData pipe) {
		BaseStep step = ctx.getStepDef();
		if (step.getServiceInput() != null) {
			IDataUtil.merge(step.getServiceInput(), pipe);
		}
		serviceError = null;
		InvokeState state = InvokeState.getCurrentState();
		StepInvoke.addStepInvoke(this, svc, pipe, state == null ? null : state.getProtocolInfoIf());
		StepInvoke thread = ctx.getStepInvoke();
		boolean perf = PerformanceCollector.isPerfCollectionEnabled();
		if (perf) {
			PerformanceCollector.addBizLogicStartTime(ctx.getPid(), step.getLogSid(), ctx.getStepIter(), ctx.getModelIdentifier(), new Date());
		}
		thread.start();
		IData out = thread.getOutput();
		if (perf) {
			PerformanceCollector.addBizLogicEndTime(ctx.getPid(), step.getLogSid(), ctx.getStepIter(), ctx.getModelIdentifier(), new Date());
		}
		StepInvoke.removeStepInvoke(ctx.getPid(), step, thread);
		if (thread.isKilled()) {
			// a timeout or an interrupting boundary event stopped the step and took its paths
			serviceError = null;
		}
		return out;
	}

	/**
	 * The step's own timeout and the timers of its boundary timer events start with the step (with
	 * its hidden start step when it has one), and a step with message or signal boundary events is
	 * marked active until it ends (BoundaryEventHandler.deliver).
	 */
	private void createTimers(IData pipe) throws ProcessException {
		BaseStep step = ctx.getStepDef();
		if (step.isHiddenEndStep()) {
			return;
		}
		if (catchesMessages(step) && !Storage.isActivityRunning(ctx.getPid(), step)) {
			Storage.setActivityRunning(ctx.getPid(), step);
		}
		if (step.hasStepTimeout()) {
			StepTimeout.createStepTimer(ctx.getPid(), ctx.getFrag(), step, ctx.getStepIter(), pipe);
		}
		for (BoundaryTimerEvent te : BoundaryEventHandler.getBoundaryTimerEvents(step)) {
			StepTimeout.createStepTimer(ctx.getPid(), ctx.getSid(), ctx.getFrag(), te, pipe);
		}
	}

	/** The step's timers and its active mark end with the step (with its hidden end step when it has one). */
	private void removeTimers() {
		BaseStep step = ctx.getStepDef();
		boolean vol = qos.isVolatileTracking();
		if (step.isHiddenStartStep()) {
			return;
		}
		if (catchesMessages(step)) {
			Storage.setActivityFinished(ctx.getPid(), step, false);
		}
		if (step.hasStepTimeout()) {
			Storage.removeTimerEntry(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), vol, Timeout.STEP_TIMEOUT_TYPE);
		}
		for (BoundaryTimerEvent te : BoundaryEventHandler.getBoundaryTimerEvents(step)) {
			Storage.removeTimerEntry(ctx.getPid(), te.getStepId(), Integer.valueOf(1), vol, Timeout.STEP_TIMEOUT_TYPE);
		}
	}

	/** Whether the step, or its hidden start or end step, holds boundary events that need it active. */
	private static boolean catchesMessages(BaseStep step) {
		return step.isActivityRunningRequired() || (step.getMatchingStep() != null && step.getMatchingStep().isActivityRunningRequired());
	}

	/** Hands the step's business-document outputs to the partner-document system; returns the pipeline with them merged in. */
	private IData bizDocOutputs(IData out) throws ProcessException {
		PRTStepOutputDef[] outputs = ctx.getStepDef().getOutputs();
		for (int i = 0; outputs != null && i < outputs.length; i++) {
			if (outputs[i] instanceof PRTBizDocOutputDef && (StringUtils.isBlank(outputs[i].condition) || eval(outputs[i].condition, out))) {
				out = TNFacade.handleBizDocOutput((PRTBizDocOutputDef) outputs[i], ctx.getFrag(), out, ctx.getPid());
			}
		}
		return out;
	}

	/**
	 * A task step: a business rule task runs its ruleset (Rule.RULE_INVOKE_SVC) and puts the rule
	 * outputs in the pipeline; a user task (a task on the task list) and a case step (a case record,
	 * wm.prt.AACase:startCase) wait: the step's pipeline stays queued at the step with its live
	 * track and null is returned, until the task list or the case callback restarts the step with
	 * the result (TaskInfo with status completed; the case record under Outputs). The input mapping
	 * service runs before, the output mapping service after.
	 */
	private IData runTask(IData pipe) throws ProcessException {
		BaseStep step = ctx.getStepDef();
		ISplitStep split = (ISplitStep) step;
		IData out = pipe;
		IDataCursor c = out.getCursor();
		IData task = step instanceof UserTask ? IDataUtil.getIData(c, "TaskInfo") : null;
		boolean done = task != null && "completed".equals(PRTExpressionEval.getFieldUsingPath(task, "status"));
		if (done) {
			IDataUtil.remove(c, "TaskInfo");
		}
		c.destroy();
		if (!done && !(step instanceof CaseUserTask && Case.mapCaseOutput(out, (CaseUserTask) step))) {
			if (split.getInputMappingService() != null && (out = call(split.getInputMappingService(), out)) == null) {
				return null;
			}
			if (!(step instanceof BusinessRuleTask)) {
				IData request = step instanceof CaseUserTask ? Case.prepareCaseInput(out, (CaseUserTask) step) : IDataUtil.deepClone(out);
				if (call(step instanceof CaseUserTask ? "wm.prt.AACase:startCase" : "pub.task.taskclient:createTask", request) != null) {
					Storage.enqueueStepEvent(ctx.getPid(), ctx.getSid(), new TransitionEvent(ctx.getPid(), ctx.getModelIdentifier(), ctx.getSid(), ctx.getSid(),
							IDataUtil.deepClone(out), false, ctx.isInputExec()), qos.optimizeVolatileTracking(step));
				}
				return null;
			}
			IData result = call(Rule.RULE_INVOKE_SVC, Rule.prepareRuleInput(out, (BusinessRuleTask) step));
			if (result == null) {
				return null;
			}
			IDataUtil.merge(Rule.getRuleOutput(result, (BusinessRuleTask) step), out);
		}
		return split.getOutputMappingService() == null ? out : call(split.getOutputMappingService(), out);
	}

	/** Runs a service of the step (invoke); throws its failure, null when the run was stopped. */
	private IData call(String svc, IData pipe) throws ProcessException {
		IData out = invoke(svc, pipe);
		if (serviceError != null) {
			throw serviceError;
		}
		return out;
	}

	/**
	 * Publishes the step's output documents found in the pipeline by name: one going to a
	 * subprocess starts it (SubprocessStart), one the parent of this (subprocess) instance waits for
	 * goes back to it (SubprocessReturn), the others are published. A dynamic subprocess step
	 * starts a child for each document of a list, numbered for its dynamic join, whose returns
	 * (its return documents, else the children's null documents) it names to the join. A throw
	 * event publishes its signal or message.
	 */
	private void publishOutputs(IData out) throws ProcessException {
		BaseStep step = ctx.getStepDef();
		PRTStepOutputDef[] outputs = step.getOutputs();
		for (int i = 0; outputs != null && i < outputs.length; i++) {
			if (!(outputs[i] instanceof PRTPublishedDocOutputDef)) {
				continue;
			}
			PRTPublishedDocOutputDef po = (PRTPublishedDocOutputDef) outputs[i];
			boolean dynamic = po.isSubprocessInvoke && step instanceof SubprocessStepDef && ((SubprocessStepDef) step).isDynamic();
			IDataCursor outCursor = out.getCursor();
			Object value = IDataUtil.get(outCursor, po.docName);
			outCursor.destroy();
			IData[] docs = dynamic && value instanceof IData[] ? (IData[]) value : value instanceof IData ? new IData[] { (IData) value } : null;
			IData doc = docs == null || docs.length == 0 ? null : docs[0];
			if (doc == null || (!StringUtils.isBlank(po.condition) && !eval(po.condition, out))) {
				MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, 116, ctx.getPid(), ctx.getStepDef().getLogSid(), po.docName);
				continue;
			}
			if (po.isSubprocessInvoke) {
				String[] returns = step instanceof SubprocessStepDef ? ((SubprocessStepDef) step).returnDocs : null;
				for (int k = 0; k < docs.length; k++) {
					IData start = IDataFactory.create(new Object[][] { { "DocName", po.docName }, { "DocType", po.docType },
							{ "Document", IDataUtil.deepClone(docs[k]) } });
					startChild(SUBPROCESS_START, childModel(po.subprocessModelID, po.subprocessModelVersion), ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS,
							returns, start, dynamic ? k : -1);
				}
				for (String r : dynamic ? returns != null ? returns : new String[] { ModelConstants.NULLDOC } : new String[0]) {
					// "<model>/<document>[:<iteration>]:<first index>,<count>", as DynamicSubprocessTransitionMetaData.getReturnDocs reads it
					dynamicReturns = (dynamicReturns == null ? "" : dynamicReturns + ' ') + po.subprocessModelID + '/' + r.substring(r.indexOf(':') + 1)
							+ (step.isParallelExecute() ? ":" + ctx.getStepIter() : "") + ":0," + docs.length;
				}
			} else if (!returnDoc(po, doc)) {
				EventPublish.publish(IDataUtil.deepClone(doc), po.docType, ctx.getFrag(), po);
			}
		}
		if (step instanceof IMessageThrow) {
			IMessageThrow mt = (IMessageThrow) step;
			IDataCursor outCursor = out.getCursor();
			IData doc = IDataUtil.getIData(outCursor, mt.getDocName());
			outCursor.destroy();
			doc = doc == null ? IDataFactory.create() : IDataUtil.deepClone(doc);
			boolean signal = step instanceof IntermediateThrowSignalEvent || step instanceof EndSignalEvent;
			if (mt.usesEDA()) {
				EventPublish.publishEDAEvent(doc, ctx.getFrag(), ctx.getSid());
			} else {
				EventPublish.publish(signal ? constructSignal(mt.getDocName(), mt.getDocType(), doc) : doc, signal ? ModelConstants.EVT_SIGNAL : mt.getDocType(),
						ctx.getFrag().usesJMS, ctx.getModelIdentifier(), mt.getJmsConnectionAlias(), mt.getJmsDestination());
			}
		}
	}

	/**
	 * A document this subprocess instance publishes goes back to its parent (SubprocessReturn)
	 * when the parent waits for it: the parent started the instance for a reference subprocess and
	 * names the document (by name or type) among its return documents, or names none. False for
	 * any other document.
	 */
	private boolean returnDoc(PRTPublishedDocOutputDef po, IData doc) throws ProcessException {
		ProcessData stack = ctx.getProcessStack();
		if (stack == null || stack.getParentInstance() == null || stack.getParentStepType() != ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS
				|| !stack.isNeedsReply() || (stack.getRequiredDocs() != null && !Arrays.asList(stack.getRequiredDocs()).contains(po.docName)
						&& !Arrays.asList(stack.getRequiredDocs()).contains(po.docType))) {
			return false;
		}
		ModelIdentifier pmid = stack.getParentModelId();
		IData ret = IDataFactory.create(new Object[][] { { "ProcessInstanceID", stack.getParentInstance() }, { "ProcessModelID", pmid.getModelId() },
				{ "ProcessModelVersion", pmid.getModelVersion() }, { "TargetStepID", stack.getParentStep() }, { "DocName", po.docName },
				{ "DocType", po.docType }, { "Document", IDataUtil.deepClone(doc) }, { "SubprocessModelID", ctx.getModelIdentifier().getModelId() },
				{ "SubprocessIndex", Integer.valueOf(stack.getSubprocessIndex()) }, { "SubprocessStepIter", Integer.valueOf(stack.getParentSubprocessStepIter()) } });
		EventPublish.publish(ret, SUBPROCESS_RETURN, ctx.getFrag().usesJMS, pmid, null);
		return true;
	}

	/**
	 * A call activity or an inline subprocess step starts its child instance (through its input
	 * mapping service) and waits for it: the step's pipeline stays queued at the step, with the
	 * path's live track, as a call-activity transition event of the step's iteration, until
	 * childReturned takes it. A dynamic call activity starts, for each entry of the list
	 * CallActivityModelInstances its input mapping gives, a child of model callActivityModelId for
	 * each of its pipelines, numbered across the list, and waits for all of them; their pipelines
	 * come back as the list outputPipelineName of each entry. False for other steps.
	 */
	private boolean startChild(IData out) throws ProcessException {
		BaseStep step = ctx.getStepDef();
		if (!(step instanceof CallActivity) && !(step instanceof Subprocess)) {
			return false;
		}
		String svc = ((ISplitStep) step).getInputMappingService();
		IData in = svc == null ? IDataUtil.deepClone(out) : call(svc, IDataUtil.deepClone(out));
		if (in == null) {
			return true;
		}
		IDataCursor inCursor = in.getCursor();
		IDataUtil.remove(inCursor, "ProcessData");
		IData[] calls = step instanceof CallActivity && ((CallActivity) step).isDynamic() ? IDataUtil.getIDataArray(inCursor, "CallActivityModelInstances")
				: null;
		inCursor.destroy();
		DynamicCallActivityTransitionEvent park = new DynamicCallActivityTransitionEvent();
		IData[][] inputs = new IData[calls == null ? 0 : calls.length][];
		int children = 0;
		for (int i = 0; i < inputs.length; children += inputs[i++].length) {
			IDataCursor c = calls[i].getCursor();
			Object pipes = IDataUtil.get(c, "pipelines");
			inputs[i] = pipes instanceof IData[] ? (IData[]) pipes : new IData[0];
			park.addCallActivityModelInstance(children, inputs[i].length, true, IDataUtil.getString(c, "callActivityModelId"),
					IDataUtil.getString(c, "outputPipelineName"));
			c.destroy();
		}
		if (calls != null && children == 0) {
			// no child to wait for: the step goes on
			return false;
		}
		park.setInstanceId(ctx.getPid());
		park.setModelId(ctx.getModelIdentifier().getModelId());
		park.setModelVersion(ctx.getModelIdentifier().getModelVersion());
		park.setTargetStepId(ctx.getSid());
		park.setSubprocessStepIter(ctx.getStepIter().intValue());
		park.setPipe(out);
		Storage.enqueueStepEvent(ctx.getPid(), ctx.getSid(), park, ctx.isUseVolatileTracking());
		for (int i = 0, n = 0; i < inputs.length; i++) {
			for (IData child : inputs[i]) {
				startChild(CALL_ACTIVITY_START, childModel(park.getCallActivityModelInstances().get(i).callActivityModelId, null),
						ProcessData.STEP_TYPE_CALL_ACTIVITY, null, IDataFactory.create(new Object[][] { { "Pipeline", child } }), n++);
			}
		}
		if (step instanceof CallActivity) {
			if (calls == null) {
				startChild(CALL_ACTIVITY_START, childModel(((CallActivity) step).getModelId(), null), ProcessData.STEP_TYPE_CALL_ACTIVITY, null,
						IDataFactory.create(new Object[][] { { "Pipeline", in } }), -1);
			}
			return true;
		}
		List<String> targets = new ArrayList<String>();
		for (PRTTransitionOutputDef t : ((Subprocess) step).getStartActivities()) {
			targets.add(t.targetStepId);
		}
		startChild(SUBPROCESS_START, ctx.getModelIdentifier(), ProcessData.STEP_TYPE_INLINE_SUBPROCESS, null,
				IDataFactory.create(new Object[][] { { "Pipeline", in }, { "TargetStepIDs", targets.toArray(new String[0]) } }), -1);
		return true;
	}

	/**
	 * Publishes the start document (svc) of a child instance of the model, whose process stack
	 * names this instance and step (of the given parent step type) as its parent, and the child's
	 * index among the children of a dynamic step (-1 for none); the instance is recorded as a
	 * subprocess of the step.
	 */
	private void startChild(String svc, ModelIdentifier child, int type, String[] requiredDocs, IData start, int index) throws ProcessException {
		String pid = ctx.getPid();
		String sid = ctx.getStepDef().getLogSid();
		ProcessData parent = ctx.getProcessStack() != null ? ctx.getProcessStack() : new ProcessData();
		String cpid = AuditLogging.combineIds(AuditLogging.newUniqueId(), Integer.valueOf(1));
		ProcessData stack = new ProcessData(ctx.getRootInstance(), (String[]) push(pid, parent.getParentInstanceStack(), new String[0]), ctx.getModelIdentifier(),
				(String[]) push(sid, parent.getParentStepStack(), new String[0]), type, requiredDocs, index, true,
				(Integer[]) push(ctx.getStepIter(), parent.getSubprocessStepIterStack(), new Integer[0]),
				(Integer[]) push(Integer.valueOf(0), parent.getSubprocessLoopIterStack(), new Integer[0]), 1, new Date(), ctx.isDebug());
		StorageMemory.addSubprocess(pid, sid, cpid);
		IDataCursor c = start.getCursor();
		IDataUtil.put(c, "ProcessInstanceID", cpid);
		IDataUtil.put(c, "ProcessModelID", child.getModelId());
		IDataUtil.put(c, "ProcessModelVersion", child.getModelVersion());
		IDataUtil.put(c, "ProcessData", stack.getIData());
		c.destroy();
		MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 5, 141, pid, sid, cpid, child.getModelId());
		EventPublish.publish(start, svc, ctx.getFrag().usesJMS, child, null);
	}

	private static Object[] push(Object head, Object[] rest, Object[] into) {
		List all = new ArrayList();
		all.add(head);
		all.addAll(rest == null ? new ArrayList() : Arrays.asList(rest));
		return all.toArray(into);
	}

	/**
	 * The model a subprocess or call activity starts: the version given, else the highest enabled
	 * version of the model id.
	 */
	static ModelIdentifier childModel(String modelId, String version) throws ProcessException {
		if (version != null) {
			return new ModelIdentifier(modelId, version);
		}
		ModelIdentifier best = null;
		for (ModelIdentifier m : ModelIndexer.listAllModelIDs()) {
			if (m.getModelId().equals(modelId) && Storage.isModelEnabled(m) && (best == null || versionOf(m) > versionOf(best))) {
				best = m;
			}
		}
		if (best == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOMODEL, new Object[] { modelId });
		}
		return best;
	}

	private static double versionOf(ModelIdentifier mid) {
		try {
			return Double.parseDouble(mid.getModelVersion());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * A child instance (call activity or inline subprocess) of step sid, started in its iteration
	 * iter, ended: the step takes its pipeline back from its queue and goes on with the child's
	 * pipeline merged in (through its output mapping service), or, when the child failed (error),
	 * takes its error path. A child of a dynamic call activity (index, of model cmodel) has its
	 * pipeline queued at the step until all the step's children have returned. A reference
	 * subprocess step that waits for its child's documents takes its error path when the child
	 * failed. The return is dropped when the step no longer waits (a timeout or boundary event took
	 * it).
	 */
	public static void childReturned(String pid, ModelIdentifier mid, String sid, int iter, int index, String cmodel, String cpid, IData childPipe,
			String error) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, sid);
		BaseStep step = frag == null ? null : frag.getStep(sid);
		if (step == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOSTEP, mid.getModelId(), null, sid);
		}
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.optimizeVolatileTracking(step);
		MessageLogger.logExecution(mid, pid, 5, 142, pid, sid, cpid, error);
		ProcessStatus stat = Storage.getStatus(pid, false, qos.isVolatileTracking());
		if (!stat.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
			MessageLogger.logExecution(mid, pid, 3, 110, pid, stat, sid, cpid);
			return;
		}
		boolean parked = step instanceof CallActivity || step instanceof Subprocess;
		Set waiting = new HashSet(Collections.singleton(parked ? new EventIdentifier(ModelConstants.TYPE_DYNAMIC_CALL_ACTIVITY, EventIdentifier.DFLT_SUBPROCESS_INDEX, iter, null)
				: new EventIdentifier(ModelConstants.TYPE_TXEVT + "PRESUB_" + sid, EventIdentifier.DFLT_SUBPROCESS_INDEX, step.isParallelExecute() ? iter : EventIdentifier.DFLT_SUBPROCESS_STEP_ITER, null)));
		List events;
		DynamicCallActivityTransitionEvent park = null;
		if (childPipe != null) {
			IDataCursor childCursor = childPipe.getCursor();
			IDataUtil.remove(childCursor, "ProcessData");
			childCursor.destroy();
		}
		// a reference child can fail before its start step's transition, sent after the child was
		// started, reaches the step: the failure waits a second for it
		for (int i = 0; !parked && error != null && i < 50 && Storage.getStepEventData(pid, sid, null, waiting, vol).isEmpty(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		synchronized (StepDispatcher.monitor(pid, sid)) {
			Storage.setStepLocked(pid, sid);
			try {
				events = Storage.getStepEventData(pid, sid, null, waiting, vol);
				if (parked && index >= 0 && !events.isEmpty()) {
					park = (DynamicCallActivityTransitionEvent) events.get(0);
					for (CallActivityModelInstance ci : park.getCallActivityModelInstances()) {
						for (int i = ci.startIndexPos; i < ci.startIndexPos + ci.numInstances; i++) {
							waiting.add(new EventIdentifier("Pipeline", i, iter, ci.callActivityModelId));
						}
					}
					if (error == null) {
						PublishedDocEvent ret = new PublishedDocEvent();
						ret.setDocName("Pipeline");
						ret.setSubprocessModelId(cmodel);
						ret.setSubprocessIndex(index);
						ret.setSubprocessStepIter(iter);
						ret.setContent(childPipe);
						Storage.enqueueStepEvent(pid, sid, ret, vol);
						if ((events = Storage.getStepEventData(pid, sid, null, waiting, vol)).size() < waiting.size()) {
							return;
						}
					}
				}
				if (!events.isEmpty() && (parked || error != null)) {
					Storage.dequeueStepEvents(pid, sid, waiting, vol);
				}
			} finally {
				Storage.setStepUnlocked(pid, sid);
			}
		}
		if (events.isEmpty() || (!parked && error == null)) {
			if (events.isEmpty()) {
				MessageLogger.logExecution(mid, pid, 5, 143, pid, sid, cpid);
			}
			return;
		}
		Event evt = park != null ? park : (Event) events.get(0);
		IData pipe = parked ? ((DynamicCallActivityTransitionEvent) evt).getPipe() : ((TransitionEvent) evt).getPipe();
		if (park != null) {
			// the children's pipelines, by index, in the lists their entries name
			StepPipeline joined = new StepPipeline();
			joined.mergeDynamicCallActivity(events, (DynamicCallActivityTransitionMetaData) park.getMetaData());
			pipe = joined.getPipe();
			childPipe = null;
		}
		StepDispatcherContext ctx = new StepDispatcherContext(pid, frag, step, sid, vol, null, qos, true);
		ctx.setStepIter(Integer.valueOf(iter));
		StepDispatcherAgent agent = new StepDispatcherAgent(ctx, qos, qos.isOptimizeLocally());
		pipe = pipe == null ? IDataFactory.create() : pipe;
		if (error != null) {
			agent.handleFailure(pipe, new ProcessException(cpid, error));
			return;
		}
		IData out = pipe;
		List taken = new ArrayList();
		List dead = new ArrayList();
		try {
			if (childPipe != null) {
				IDataUtil.merge(childPipe, out);
			}
			String svc = ((ISplitStep) step).getOutputMappingService();
			if (svc != null && (out = agent.call(svc, out)) == null) {
				return;
			}
			agent.publishOutputs(out);
			agent.selectTransitions(out, taken, dead);
		} catch (ProcessException pex) {
			agent.handleFailure(out, pex);
			return;
		}
		agent.ended(out, taken, dead);
	}

	/**
	 * A subprocess instance ended, completed or failed: a parent that waits for it hears of it, a
	 * call activity by CallActivityReturn and an inline subprocess by SubprocessDone, with the
	 * instance's last pipeline, its index among the children of a dynamic step and, when it failed,
	 * the error message of its exception transition information; a reference subprocess only of a
	 * failure (its documents went back as it published them), or, when it is a child of a dynamic
	 * subprocess without return documents, of its end by a null document (nullDoc). A failed send is
	 * logged.
	 */
	public static void returnToParent(String pid, ModelIdentifier mid, ProcessData stack, IData pipe, boolean failed) {
		boolean reference = stack != null && stack.getParentStepType() == ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS;
		if (stack == null || stack.getParentInstance() == null || !stack.isNeedsReply()
				|| (reference && !failed && (stack.getSubprocessIndex() < 0 || stack.getRequiredDocs() != null))) {
			return;
		}
		Object msg = pipe == null ? null : PRTExpressionEval.getFieldUsingPath(pipe, "ExceptionTransitionInfo/ErrorMessage");
		String error = !failed ? null : msg != null ? msg.toString() : "failed";
		ModelIdentifier pmid = stack.getParentModelId();
		PRTFragmentDef pfrag = ModelIndexer.getFragmentForStep(pmid, stack.getParentStep());
		IData ret = IDataFactory.create(new Object[][] { { "ProcessInstanceID", stack.getParentInstance() }, { "ProcessModelID", pmid.getModelId() },
				{ "ProcessModelVersion", pmid.getModelVersion() }, { "TargetStepID", stack.getParentStep() },
				{ "SubprocessStepIter", Integer.valueOf(stack.getParentSubprocessStepIter()) }, { "SubprocessInstanceID", pid },
				{ "SubprocessIndex", Integer.valueOf(stack.getSubprocessIndex()) }, { "SubprocessModelID", mid == null ? null : mid.getModelId() },
				{ "Pipeline", pipe == null ? null : IDataUtil.deepClone(pipe) },
				{ "ErrorMessage", error } });
		try {
			EventPublish.publish(ret, stack.getParentStepType() == ProcessData.STEP_TYPE_CALL_ACTIVITY ? CALL_ACTIVITY_RETURN
					: reference && !failed ? ModelConstants.EVT_NULLDOC : SUBPROCESS_DONE, pfrag != null && pfrag.usesJMS, pmid, null);
		} catch (ProcessException e) {
			MessageLogger.exceptionGeneral(59, e);
		}
	}

	/**
	 * Splits the step's transitions into taken and dead ones. A transition with a condition is
	 * taken when the condition holds (an exclusive gateway takes the first such one only); one
	 * without, or a gateway's default, is taken when no conditional transition was.
	 */
	private void selectTransitions(IData out, List taken, List dead) throws ProcessException {
		BaseStep step = ctx.getStepDef();
		PRTTransitionOutputDef dflt = step instanceof Gateway ? ((Gateway) step).getDefaultTransition() : null;
		List others = new ArrayList();
		boolean condTaken = false;
		for (Object o : step.getOutputTransitions()) {
			PRTTransitionOutputDef t = (PRTTransitionOutputDef) o;
			if (StringUtils.isBlank(t.condition) || (dflt != null && dflt.targetStepId != null && dflt.targetStepId.equals(t.targetStepId))) {
				others.add(t);
				continue;
			}
			boolean ok = !(condTaken && step instanceof ExclusiveGateway) && eval(t.condition, out);
			(ok ? taken : dead).add(t);
			condTaken |= ok;
		}
		(condTaken ? dead : taken).addAll(others);
	}

	private static boolean eval(String condition, IData pipe) throws ProcessException {
		try {
			return PRTExpressionEval.evalToBoolean(condition, pipe);
		} catch (MalformedExpressionException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_EVAL_ERROR, condition);
		}
	}

	/**
	 * The step failed: its boundary error event, else its error transition (of the step, its
	 * container or the process) takes the path on with the exception information in the pipeline;
	 * without either the instance fails.
	 */
	private void handleFailure(IData pipe, ProcessException pex) throws ProcessException {
		String pid = ctx.getPid();
		BaseStep step = ctx.getStepDef();
		ModelIdentifier mid = ctx.getModelIdentifier();
		Integer iter = ctx.getStepIter();
		String logSid = step.getLogSid();
		MessageLogger.exceptionExecutionStep(pid, logSid, iter, 107, pex, pid, logSid);
		AuditStep.logStepFail(qos, mid, pid, logSid, iter, pipe, step.isISStep(), ctx.getProcessStack());
		DebugHooks.stepFailed(ctx, pex);
		removeTimers();
		IData errPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, step instanceof EndErrorEvent ? ExceptionTransition.END_ERROR_EVENT
				: ExceptionTransition.STEP_ERROR, logSid, iter.intValue(), pex.getLocalizedMessage());
		BoundaryErrorEvent boundary = BoundaryEventHandler.getBoundaryErrorEvent(step);
		if (boundary != null) {
			errPipe = BoundaryEventHandler.getBoundaryErrorEventPipe(pid, boundary, errPipe, step, iter, ExceptionTransition.STEP_ERROR, pex, qos);
			BoundaryEventHandler.handleTransitions(ctx.getFrag(), BoundaryEventHandler.getBoundaryPid(ctx.getSid(), pid, boundary, ctx.getProcessStack(), ctx.getFrag()),
					step.getContainerId() != null ? step : null, boundary, errPipe, qos, ctx.isDebug());
			return;
		}
		PRTTransitionOutputDef err = step.getErrorTransitionPrioritized();
		if (err == null) {
			InstanceManager.requestFail(pid, mid, ctx.getFrag().escalateUnhandledFailures(), errPipe);
			return;
		}
		if (err.type != PRTTransitionOutputDef.PROCESS_ERROR) {
			boolean container = err.type == PRTTransitionOutputDef.COMPENSATING || err.type == PRTTransitionOutputDef.CONTAINER_ERROR;
			TimeoutUtils.handleLogTransition(mid, pid, qos, iter.intValue(), container ? step.getContainerId() : logSid, err);
		}
		handleDeadPath(true, false, false, false, null, pid, step, qos, ctx.isDebug());
		sendTransition(err, errPipe, false, false);
	}

	/** The step was entered more times than it may be: its retry transition, else the instance fails. */
	private void retriesExceeded(IData pipe) throws ProcessException {
		String pid = ctx.getPid();
		BaseStep step = ctx.getStepDef();
		Integer iter = ctx.getStepIter();
		AuditStep.logStepTooManyTries(qos, ctx.getModelIdentifier(), pid, step.getLogSid(), iter, step.isISStep(), step.getIsStart());
		MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 3, 112, pid, step.getLogSid(), Integer.valueOf(step.getRetryMax()));
		IData retryPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, ExceptionTransition.RETRIES_EXCEEDED, step.getLogSid(), iter.intValue(), null);
		PRTTransitionOutputDef retry = step.getRetryTransition();
		if (retry == null) {
			InstanceManager.requestFail(pid, ctx.getModelIdentifier(), ctx.getFrag().escalateUnhandledFailures(), retryPipe);
			return;
		}
		handleDeadPath(false, false, true, false, null, pid, step, qos, ctx.isDebug());
		sendTransition(retry, retryPipe, false, true);
	}
}
