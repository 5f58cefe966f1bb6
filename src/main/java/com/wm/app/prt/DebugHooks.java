package com.wm.app.prt;

import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStep;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.debugger.StepId;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ExclusiveGateway;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.resources.DebuggerMessageBundle;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

/**
 * The engine's calls into the debugger (debugger/) for an instance in debug mode
 * (ProcessData.isDebug): its debug run when it starts, each step added to its track when an event
 * reaches it, the stop before a step runs, the status of steps and instances, a finished step's
 * pipeline and a failed step's error, and the run of a stopped step from its stored context.
 * The steps of a container (X_Start to X_End, in the same instance) are kept under the container's
 * own debug process id, pid/containerId; the child instance of an inline subprocess step is a
 * container of its parent, and that of a call activity a process of its parent's run. A failure of
 * the debugger is logged and the instance runs on, as in the timers.
 */
public final class DebugHooks {

	/** What beforeStep decided: the step runs; it stopped, its event kept; the event waits in the queue of the stopped step. */
	static final int RUN = 0, STOPPED = 1, HELD = 2;

	private DebugHooks() {
	}

	/**
	 * Registers a starting debug instance: a run of its own, or a process of its parent's run when
	 * the parent is debugged; the child instance of an inline subprocess is a container of its
	 * parent (its steps kept with the parent's).
	 */
	static void processStarted(String pid, ModelIdentifier mid, ProcessData stack) {
		// Instances not in debug mode register nothing with the debugger.
		if (stack == null || !stack.isDebug()) {
			return;
		}
		try {
			DebugController dc = DebugController.getInstance();
			String parent = stack.getParentInstance();
			// A parent counts as debugged only while it still has a run id; otherwise the child
			// starts a run of its own.
			boolean debugged = parent != null && dc.getRunId(parent) != null;
			// Only an inline subprocess child becomes a container of its parent; any other child
			// of a debugged parent is a process under the parent's run.
			if (debugged && stack.getParentStepType() == ProcessData.STEP_TYPE_INLINE_SUBPROCESS) {
				dc.startDebugContainer(pid, parent);
			} else {
				dc.startDebugProcess(pid, mid.getModelId(), debugged ? parent : null);
			}
		} catch (RuntimeException e) {
			MessageLogger.exceptionDebugger(DebuggerMessageBundle.DEBUG_LOG_ERROR, e, pid, null);
		}
	}

	/** Records the end of a debug instance: 2 completed, 4 failed, 776 interrupted. */
	static void processEnded(String pid, ProcessData stack, int status) {
		if (stack != null && stack.isDebug()) {
			try {
				// The start time is passed as 0 and the end as now, as logStep does for a step's
				// end.
				DebugController.getInstance().logProcessStatus(pid, 0, System.currentTimeMillis(), status);
			} catch (RuntimeException e) {
				MessageLogger.exceptionDebugger(DebuggerMessageBundle.DEBUG_LOG_ERROR, e, pid, null);
			}
		}
	}

	/**
	 * Called when an event reaches a step of a debug instance, before it is queued. The step is
	 * added to its track (the source's track, a copy of it after a split, else a new one). It
	 * stops when the run says so: the dispatch is kept as the step's context and the event is not
	 * queued; dispatching that event again (resume, step) lets it through once, by the go flag
	 * the stop left. Other events reaching a stopped step wait in its queue (HELD) and join it
	 * when it runs. Dead paths never stop.
	 */
	static int beforeStep(StepDispatcherContext ctx, Event evt, QualityOfService qos, boolean optimizeLocally) {
		if (!ctx.isDebug()) {
			return RUN;
		}
		String pid = ctx.getPid();
		String sid = ctx.getSid();
		BaseStep step = ctx.getStepDef();
		String dpid = debugPid(pid, step);
		try {
			DebugController dc = DebugController.getInstance();
			// The run was cleaned up while the instance ran on, so the step runs undebugged.
			if (dc.getRunId(pid) == null) {
				return RUN; // cleaned up: no longer debugged
			}
			// The first step reached in a container opens its run, under the debug pid of the
			// container's start step, so nested containers chain.
			if (step.getContainerId() != null && dc.getRunId(dpid) == null) {
				dc.startDebugContainer(dpid, debugPid(pid, step.getContainerStartStep()));
			}
			StepState state = Storage.getStepState(pid, sid, qos.isVolatileTracking());
			String loop = String.valueOf(state.getLoopCounter());
			String iter = String.valueOf(state.getTryCount());
			// Eligible means this step already stopped at this loop counter and try count.
			boolean stopped = dc.isStepEligible(dpid, sid, state.getLoopCounter(), state.getTryCount());
			if (stopped) {
				DebugStepContext kept = dc.getRun(dpid).getStep(dpid, StepId.make(sid, loop, iter)).getContext();
				Object kevt = kept == null ? null : kept.getEvent();
				// Only an event of the kept event's type goes through on re-dispatch; any other
				// event waits in the stopped step's queue.
				if (!(kevt instanceof Event) || !String.valueOf(((Event) kevt).getTypeId()).equals(evt.getTypeId())) {
					return HELD;
				}
			} else if (StepDispatcherContext.isDeadPathTransition(evt.getMetaData())) {
				return RUN;
			} else {
				addStep(dc, ctx, evt, dpid, loop, iter);
			}
			// When the run no longer wants the stop, a stopped step is cleared so its next arrival
			// is not taken as stopped.
			if (!dc.shouldInterrupt(dpid, sid, loop, iter, false)) {
				if (stopped) {
					DebugStorageJDBC.setIneligible(DebugStorageJDBC.getContainerProcess(dpid), dpid, StepId.make(sid).getBaseId(), loop, iter);
				}
				return RUN;
			}
			// A step that stopped earlier keeps its first stored context; only a new stop stores
			// one.
			if (!stopped) {
				ModelIdentifier mid = ctx.getModelIdentifier();
				DebugStepContext dctx = new DebugStepContext();
				dctx.setProcessId(pid);
				dctx.setModelId(mid.getModelId());
				dctx.setModelVersion(mid.getModelVersion());
				dctx.setTargetStepId(sid);
				dctx.setUseOptVolTracking(optimizeLocally);
				dctx.setInputExec(ctx.isInputExec());
				// The event is kept so resume can dispatch it again.
				dctx.setEvent(evt);
				dctx.setLoopIteration(loop);
				dctx.setStepIteration(iter);
				dc.markEligibleStep(dpid, sid, dctx, loop, iter);
			}
			return STOPPED;
		} catch (Exception e) {
			MessageLogger.exceptionDebugger(DebuggerMessageBundle.ERROR_STORING_DEBUGCONTEXT, e, pid, sid);
			return RUN;
		}
	}

	/** A step of a debug instance starts running (a container's start step opens the container's row). */
	static void stepStarted(StepDispatcherContext ctx) {
		// A container's end step opens no row of its own; it ends the row its start step opened.
		if (ctx.isDebug() && !ctx.getStepDef().isContainerEnd()) {
			logStep(ctx, System.currentTimeMillis(), 0, 1);
		}
	}

	/** A step of a debug instance ended: its output pipeline is kept and its row ends (a container's at its end step). */
	static void stepEnded(StepDispatcherContext ctx, IData out) {
		// A container start step's row stays open until the container's end step ends it.
		if (!ctx.isDebug() || ctx.getStepDef().isContainerStart()) {
			return;
		}
		try {
			String dpid = debugPid(ctx.getPid(), ctx.getStepDef());
			DebugController.getInstance().getRun(dpid).addStepPipeData(dpid, StepId.make(ctx.getSid()).getBaseId(), loopCounter(ctx),
					ctx.getStepIter(), out);
		} catch (Exception e) {
			MessageLogger.exceptionDebugger(DebuggerMessageBundle.DEBUG_LOG_ERROR, e, ctx.getPid(), ctx.getSid());
		}
		// The row ends with status 2 even when storing the pipeline failed.
		logStep(ctx, 0, System.currentTimeMillis(), 2);
	}

	/** A step of a debug instance failed: status 4 and the error's stack trace on its row. */
	static void stepFailed(StepDispatcherContext ctx, Throwable error) {
		if (!ctx.isDebug()) {
			return;
		}
		// The failed status is logged first, so the row shows it even if storing the stack trace
		// fails.
		logStep(ctx, 0, System.currentTimeMillis(), 4);
		try {
			String dpid = debugPid(ctx.getPid(), ctx.getStepDef());
			DebugController.getInstance().addStepErrorStackTrace(dpid, StepId.make(ctx.getSid()).getBaseId(), String.valueOf(loopCounter(ctx)),
					String.valueOf(ctx.getStepIter()), error);
		} catch (Exception e) {
			MessageLogger.exceptionDebugger(DebuggerMessageBundle.DEBUG_LOG_ERROR, e, ctx.getPid(), ctx.getSid());
		}
	}

	/**
	 * Runs a stopped step from its stored context: its event is dispatched again (the go flag
	 * its stop left lets it through once); a timer's stop (step, join or process timeout, which
	 * waits while the step is stopped) ends and the timer is handled as its pop would have done,
	 * unless its entry is gone (handled meanwhile). False when the step has no stored context.
	 */
	public static boolean resume(DebugStep step) throws ProcessException {
		DebugStepContext c = step.getContext();
		if (c == null) {
			return false;
		}
		ModelIdentifier mid = new ModelIdentifier(c.getModelId(), c.getModelVersion());
		QualityOfService qos = Storage.getModelQoS(mid);
		String type = c.getTimeoutType();
		if (type == null) {
			// Without a timeout type only an Event can be dispatched again; anything else counts
			// as no stored context.
			if (!(c.getEvent() instanceof Event)) {
				return false;
			}
			StepDispatcher.dispatch((Event) c.getEvent(), ModelIndexer.getFragmentForStep(mid, c.getTargetStepId()), c.isUseOptVolTracking(), qos, null,
					c.isInputExec());
			return true;
		}
		String pid = c.getProcessId();
		boolean vol = qos.isVolatileTracking();
		// A process timeout belongs to no step; its entry is keyed by pid, iteration 0, as finish
		// removes it.
		String sid = "processTimeout".equals(type) ? null : c.getTargetStepId();
		BoundaryTimerEvent timer = c.getEvent() instanceof BoundaryTimerEvent ? (BoundaryTimerEvent) c.getEvent() : null;
		TimerEntry entry;
		if (sid == null) {
			entry = Storage.getTimerEntry(pid, null, Integer.valueOf(0), vol, Timeout.PROCESS_TIMEOUT_TYPE);
		} else if ("joinTimeout".equals(type)) {
			// A join timer is keyed by the step iteration of the stop.
			entry = Storage.getTimerEntry(pid, sid, Integer.valueOf(c.getStepIteration()), vol, Timeout.JOIN_TIMEOUT_TYPE);
		} else {
			// A boundary timer's entry is keyed by its own step and 1; otherwise by the current
			// try count less one, so try count 3 reads iteration 2.
			entry = timer != null ? Storage.getTimerEntry(pid, timer.getStepId(), Integer.valueOf(1), vol, Timeout.STEP_TIMEOUT_TYPE)
					: Storage.getTimerEntry(pid, sid, Integer.valueOf(Storage.getStepStateTryCount(pid, sid, vol) - 1), vol, Timeout.STEP_TIMEOUT_TYPE);
		}
		StepId id = step.getStepId();
		// The stop ends before the timeout is handled; the go flag is cleared because no event is
		// dispatched to use it.
		DebugStorageJDBC.setIneligible(step.getProcessId(), step.getContainerProcessId(), id.getBaseId(), id.getLoopIter(), id.getStepIter());
		DebugStorageJDBC.setGoFlag(step.getRunId(), step.getTrackId(), false);
		// A missing entry means the timer was handled meanwhile; the stop has still ended, so the
		// result is true.
		Timeout timeout = entry == null ? null : Timeout.getTimeout(entry);
		if (timeout != null) {
			// Only a step timeout gets the step's pipeline; other timeouts get null.
			IData pipe = "stepTimeout".equals(type)
					? StepDispatcherContext.getPipe(pid, sid, qos, Storage.getStepState(pid, sid, vol), ModelIndexer.getFragmentForStep(mid, sid)) : null;
			timeout.invokeHandleTimeout(pid, sid, timer, mid, type, pipe);
		}
		return true;
	}

	/** The debug process id of a step: the instance's, or for a step inside a container pid/containerId. */
	static String debugPid(String pid, BaseStep step) {
		// For example pid "p1" and container "c" give "p1/c".
		return step == null || step.getContainerId() == null ? pid : pid + '/' + step.getContainerId();
	}

	/**
	 * Adds a step reached by evt to the run, on its source's track (a copy of it after a split, a
	 * new track without a source): a step inside a container under the container's step; a step of
	 * a child instance under its parent's step, whose track the child's first step copies.
	 */
	private static void addStep(DebugController dc, StepDispatcherContext ctx, Event evt, String dpid, String loop, String iter) {
		String pid = ctx.getPid();
		String sid = ctx.getSid();
		BaseStep step = ctx.getStepDef();
		String mid = ctx.getModelIdentifier().getModelId();
		String parentPid = null;
		String parentSid = null;
		if (step.getContainerId() != null) {
			parentPid = debugPid(pid, step.getContainerStartStep());
			parentSid = step.getContainerId();
		} else {
			ProcessData stack = ctx.getProcessStack();
			String[] parentSteps = stack == null ? null : stack.getParentStepStack();
			// A child's steps hang under its parent's step only while the parent is debugged; that
			// step is the first of the parent step stack.
			if (stack != null && stack.getParentInstance() != null && parentSteps != null && parentSteps.length > 0
					&& dc.getRunId(stack.getParentInstance()) != null) {
				parentPid = stack.getParentInstance();
				parentSid = StepId.make(parentSteps[0]).getBaseId();
			}
		}
		boolean loops = step.getLoopCharacteristic() != null;
		String source = evt instanceof TransitionEvent ? ((TransitionEvent) evt).getSourceStepId() : null;
		PRTFragmentDef frag = source == null ? null
				: ctx.getFrag().getStep(source) != null ? ctx.getFrag() : ModelIndexer.getFragmentForStep(ctx.getModelIdentifier(), source);
		BaseStep src = frag == null ? null : frag.getStep(source);
		if (src == null) {
			// a document, or a return from a child instance; the first step of a child instance copies
			// the track of its parent's step
			boolean child = parentSid != null && step.getContainerId() == null;
			dc.addStepInNewTrack(dpid, mid, sid, loop, iter, parentPid, parentSid, child ? parentPid : null, child ? parentSid : null, loops);
			return;
		}
		String srcPid = debugPid(pid, src);
		// A source with more than one output that is not an exclusive gateway splits, so each
		// target copies its track; an exclusive gateway takes one path and stays on its track.
		if (src.getOutputTransitions().size() > 1 && !(src instanceof ExclusiveGateway)) {
			dc.addStepInNewTrack(dpid, mid, sid, loop, iter, parentPid, parentSid, srcPid, source, loops);
		} else {
			dc.addStepInCurrentTrack(dpid, mid, sid, loop, iter, parentPid, parentSid, srcPid, source, loops);
		}
	}

	private static void logStep(StepDispatcherContext ctx, long start, long end, int status) {
		try {
			DebugController.getInstance().logStepStatus(debugPid(ctx.getPid(), ctx.getStepDef()), ctx.getSid(), String.valueOf(loopCounter(ctx)),
					String.valueOf(ctx.getStepIter()), ctx.getStepDef() instanceof UserTask, start, end, status);
		} catch (Exception e) {
			MessageLogger.exceptionDebugger(DebuggerMessageBundle.DEBUG_LOG_ERROR, e, ctx.getPid(), ctx.getSid());
		}
	}

	/** The step's loop counter, as beforeStep read it (the context's own state is the dispatcher's). */
	private static int loopCounter(StepDispatcherContext ctx) {
		// Read from storage, the same way beforeStep reads it, so a step's rows carry the same
		// loop counter.
		return Storage.getStepState(ctx.getPid(), ctx.getSid(), ctx.isUseVolatileTracking()).getLoopCounter();
	}
}
