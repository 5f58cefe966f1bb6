package com.wm.app.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.ExclusiveGateway;
import com.wm.app.prt.model.Gateway;
import com.wm.app.prt.model.LoopCharacteristic;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTDeadPathTargetDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StandardLoopCharacteristic;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.timer.TimeoutUtils;
import com.wm.app.prt.util.LoopEval;
import com.wm.app.prt.util.PRTExpressionEval;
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
 * Runs one step whose join is satisfied: its service (through StepInvoke, with the step's retries
 * and loop), its published outputs, and its transitions. Transitions whose condition holds are
 * live (a transition without condition is taken when no conditional one was); the others, and the
 * exception transitions not taken, are dead paths. A failed service takes the step's boundary
 * error event or error transition, else fails the instance. The instance's track count gains one
 * for each live transition beyond the first and loses one when the step ends its path.
 */
public final class StepDispatcherAgent {

	/** The running step's context; StepInvoke reads the pid, step and iteration from it. */
	public final StepDispatcherContext ctx;
	private final QualityOfService qos;
	private final boolean optimizeLocally;
	/** The failure of the step's service, recorded by handleServiceError on the StepInvoke thread. */
	private volatile ProcessException serviceError;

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
		if (PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addStepStartTime(pid, logSid, iter, mid, new Date());
		}
		IData out = pipe;
		List taken = new ArrayList();
		List dead = new ArrayList();
		try {
			if (step.getServiceName() != null) {
				LoopCharacteristic loop = step.getLoopCharacteristic();
				int loops = 0;
				boolean again = !(loop instanceof StandardLoopCharacteristic && ((StandardLoopCharacteristic) loop).isTestBefore())
						|| LoopEval.continueLoop(loop, out);
				while (again) {
					IData result = invoke(step.getServiceName(), out);
					if (serviceError != null) {
						throw serviceError;
					}
					if (result == null) {
						// the invocation was stopped (step timeout), which took the step's paths
						return null;
					}
					out = result;
					again = loop != null && LoopEval.continueLoop(loop, out, ++loops);
				}
			}
			publishOutputs(out);
			selectTransitions(out, taken, dead);
		} catch (ProcessException pex) {
			handleFailure(out, pex);
			return null;
		}
		AuditStep.logStepEnd(qos, mid, pid, logSid, iter, step.getLoggedOutputFields(), out, step.isISStep(), step.getIsStart());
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
		send(ctx.getPid(), ctx.getFrag(), ctx.getSid(), t.targetStepId, t.destination, pipe, deadPath, ctx.isInputExec(), iter, qos, optimizeLocally);
	}

	private static void sendDeadPath(String pid, PRTFragmentDef frag, String sid, PRTTransitionOutputDef t, QualityOfService qos,
			boolean optimizeLocally, boolean inputExec, Integer iter) throws ProcessException {
		if (t.deadPathTargets == null || t.deadPathTargets.length == 0) {
			send(pid, frag, sid, t.targetStepId, t.destination, null, true, inputExec, iter, qos, optimizeLocally);
			return;
		}
		for (PRTDeadPathTargetDef d : t.deadPathTargets) {
			send(pid, frag, d.getSourceStepId() != null ? d.getSourceStepId() : sid, d.getTargetStepId(), t.destination, null, true, inputExec, iter, qos,
					optimizeLocally);
		}
	}

	/**
	 * A transition to a step of the same fragment is dispatched in this thread when
	 * optimizeLocally is set (with its own copy of the pipeline); any other is sent as a
	 * transition event.
	 */
	private static void send(String pid, PRTFragmentDef frag, String source, String target, String destination, IData pipe, boolean deadPath,
			boolean inputExec, Integer iter, QualityOfService qos, boolean optimizeLocally) throws ProcessException {
		ModelIdentifier mid = frag.getModelIdentifier();
		if (optimizeLocally && frag.getStep(target) != null) {
			MessageLogger.logExecution(mid, pid, 5, deadPath ? 60 : 55, pid, source, target);
			TransitionEvent te = new TransitionEvent(pid, mid, target, source, pipe == null ? null : IDataUtil.deepClone(pipe), deadPath, inputExec);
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
		thread.start();
		IData out = thread.getOutput();
		StepInvoke.removeStepInvoke(ctx.getPid(), step, thread);
		return out;
	}

	/** Publishes the step's output documents (those going to subprocesses excepted) found in the pipeline by name. */
	private void publishOutputs(IData out) throws ProcessException {
		PRTStepOutputDef[] outputs = ctx.getStepDef().getOutputs();
		for (int i = 0; outputs != null && i < outputs.length; i++) {
			if (!(outputs[i] instanceof PRTPublishedDocOutputDef) || ((PRTPublishedDocOutputDef) outputs[i]).isSubprocessInvoke) {
				continue;
			}
			PRTPublishedDocOutputDef po = (PRTPublishedDocOutputDef) outputs[i];
			IDataCursor outCursor = out.getCursor();
			IData doc = IDataUtil.getIData(outCursor, po.docName);
			outCursor.destroy();
			if (doc == null || (!StringUtils.isBlank(po.condition) && !eval(po.condition, out))) {
				MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, 116, ctx.getPid(), ctx.getStepDef().getLogSid(), po.docName);
				continue;
			}
			EventPublish.publish(IDataUtil.deepClone(doc), po.docType, ctx.getFrag(), po);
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
		IData errPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, ExceptionTransition.STEP_ERROR, logSid, iter.intValue(), pex.getLocalizedMessage());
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
