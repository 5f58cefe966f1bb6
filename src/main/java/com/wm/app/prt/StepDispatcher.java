package com.wm.app.prt;

import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.data.IData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Hands an event to the step it targets: queues it, evaluates the step's join, and when the join
 * is satisfied builds the step's pipeline and runs the step (StepDispatcherAgent). Queueing and
 * join evaluation of a step are serialised: in this server by a monitor per step, and between
 * servers by the step lock of steps that need one (joins, parallel execution). The step itself
 * runs after both are released.
 */
public final class StepDispatcher {

	/** Monitors serialising the queue and join work of a step in this server, chosen by pid and sid. */
	private static final Object[] monitors = new Object[256];

	static {
		for (int i = 0; i < monitors.length; i++) {
			monitors[i] = new Object();
		}
	}

	private StepDispatcher() {
	}

	/**
	 * Dispatches an event to its target step. optimizeLocally lets the step hand its transitions to
	 * steps of the same fragment in this thread; basePipe and inputExec go to the step's context.
	 * Returns the pipeline the step ended with when it ran here, else null.
	 */
	public static IData dispatch(Event evt, PRTFragmentDef frag, boolean optimizeLocally, QualityOfService qos, IData basePipe, boolean inputExec)
			throws ProcessException {
		String pid = evt.getInstanceId();
		String sid = evt.getTargetStepId();
		ModelIdentifier mid = frag != null ? frag.getModelIdentifier() : new ModelIdentifier(evt.getModelId(), evt.getModelVersion());
		if (frag == null) {
			frag = ModelIndexer.getFragmentForStep(mid, sid);
		}
		BaseStep step = frag == null ? null : frag.getStep(sid);
		if (step == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOSTEP, mid.getModelId(), frag == null ? null : frag.fragmentId, sid);
		}
		ProcessStatus stat = Storage.getStatus(pid, false, qos.isVolatileTracking());
		boolean suspended = stat.getStatus() == ProcessStatus.STAT_SUSPD;
		if (!suspended && !stat.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
			MessageLogger.logExecution(mid, pid, 3, 110, pid, stat, sid, evt.getTypeId());
			return null;
		}

		boolean vol = qos.optimizeVolatileTracking(step);
		StepDispatcherContext ctx = new StepDispatcherContext(pid, frag, step, sid, vol, basePipe, qos, inputExec);
		IData pipe = null;
		int status;
		int liveTracks = 0;
		boolean deadPath = false;
		synchronized (monitor(pid, sid)) {
			boolean locked = step.stepRequiresLock();
			if (locked) {
				Storage.setStepLocked(pid, sid);
			}
			try {
				// a debug instance may stop before the step; events reaching a stopped step wait in its queue
				int debug = suspended ? DebugHooks.RUN : DebugHooks.beforeStep(ctx, evt, qos, optimizeLocally);
				if (debug == DebugHooks.STOPPED) {
					return null;
				}
				Storage.enqueueStepEvent(pid, sid, evt, vol);
				if (evt instanceof PublishedDocEvent && !qos.isVolatileTracking()) {
					wm.prt.duplicate.taken(pid, mid, sid, ((PublishedDocEvent) evt).getContent());
				}
				if (suspended) {
					// a suspended instance keeps its events; the step is evaluated again on resume, which
					// changes the status under the status lock before it takes the parked steps
					synchronized (InstanceManager.getStatusSyncVar(pid)) {
						stat = Storage.getStatus(pid, false, qos.isVolatileTracking());
						if (stat.getStatus() == ProcessStatus.STAT_SUSPD) {
							Storage.pushSuspensionList(pid, null, sid);
							MessageLogger.logExecution(mid, pid, 5, 110, pid, stat, sid, evt.getTypeId());
							return null;
						}
					}
					if (!stat.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
						MessageLogger.logExecution(mid, pid, 3, 110, pid, stat, sid, evt.getTypeId());
						return null;
					}
				}
				if (debug == DebugHooks.HELD) {
					return null;
				}
				status = ctx.getNextEventSet(evt);
				StepState state = ctx.getStepState();
				int tryCount = state.getTryCount();
				if (status == 0 || status == 3) {
					Set matches = ctx.getSubprocessParallelMatches();
					if (matches != null) {
						matches = new HashSet(matches);
						matches.add(EventIdentifier.createEventIdentifier(evt));
					}
					liveTracks = liveTracks(pid, sid, matches, vol);
					if (status == 0 && liveTracks < 0) {
						// only dead paths arrived: the step does not run, its head of queue is consumed
						MessageLogger.logExecution(mid, pid, 5, 108, pid, sid);
						status = 1;
						deadPath = true;
					} else {
						pipe = StepDispatcherContext.createStepPipe(evt, status == 0, qos, pid, sid, frag, tryCount,
								state.getLoopCounter(), vol, ctx.getSubprocessParallelMatches());
						state.setTryCount(tryCount + 1);
						ctx.setStepIter(Integer.valueOf(tryCount));
					}
					if (matches != null) {
						Storage.dequeueStepEvents(pid, sid, matches, vol);
					} else {
						Storage.dequeueStepEvents(pid, sid, vol);
					}
					if (step.hasJoinTimeout()) {
						Storage.removeTimerEntry(pid, sid, Integer.valueOf(tryCount), qos.isVolatileTracking(), Timeout.JOIN_TIMEOUT_TYPE);
					}
				} else if (status == 2 && step.hasJoinTimeout()) {
					IData joinPipe = StepDispatcherContext.createStepPipe(evt, false, qos, pid, sid, frag, tryCount, state.getLoopCounter(), vol, null);
					JoinTimeout.createJoinTimer(pid, frag, step, Integer.valueOf(tryCount), joinPipe, qos);
				}
				ctx.saveStepState();
			} finally {
				if (locked) {
					Storage.setStepUnlocked(pid, sid);
				}
			}
		}

		if (status == 2) {
			MessageLogger.logExecution(mid, pid, 5, 104, pid, sid);
			AuditStep.logStepWait(qos, mid, pid, step.getLogSid(), Integer.valueOf(ctx.getStepState().getTryCount()), step.isISStep(), step.getIsStart(), null);
		}
		if (status == 3) {
			unsatisfiedJoin(ctx, qos, optimizeLocally, pipe, Math.max(liveTracks, 0));
		}
		if (deadPath) {
			StepDispatcherAgent.handleDeadPath(false, false, false, true, null, pid, step, qos, ctx.isDebug());
		}
		if (status != 0) {
			return null;
		}
		return new StepDispatcherAgent(ctx, qos, optimizeLocally).run(pipe);
	}

	/** The monitor serialising the queue and join work of a step in this server (also StepDispatcherAgent.childReturned). */
	static Object monitor(String pid, String sid) {
		return monitors[Math.floorMod((pid + '\n' + sid).hashCode(), monitors.length)];
	}

	/**
	 * A join that cannot be satisfied any more: the live paths that reached the step continue on
	 * its unsatisfied-join transition if it has one, else they end here; the step's other
	 * transitions are dead paths.
	 */
	private static void unsatisfiedJoin(StepDispatcherContext ctx, QualityOfService qos, boolean optimizeLocally, IData pipe, int liveTracks)
			throws ProcessException {
		String pid = ctx.getPid();
		BaseStep step = ctx.getStepDef();
		ModelIdentifier mid = ctx.getModelIdentifier();
		int iter = ctx.getStepIter().intValue();
		PRTTransitionOutputDef trans = step.getUnsatisfiedJoinTransition();
		MessageLogger.logExecution(mid, pid, 4, 109, pid, ctx.getSid());
		AuditStep.logStepUnsatisfiedJoin(qos, mid, pid, step.getLogSid(), Integer.valueOf(iter), pipe, true, step.getIsStart());
		StepDispatcherAgent.handleDeadPath(false, false, false, true, null, pid, step, qos, ctx.isDebug());
		if (trans == null) {
			InstanceManager.updateTrack(pid, -liveTracks, qos.isVolatileTracking(), ctx.getFrag(), qos, pipe);
			return;
		}
		InstanceManager.updateTrack(pid, 1 - liveTracks, qos.isVolatileTracking(), ctx.getFrag(), qos, pipe);
		IData errPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, ExceptionTransition.UNSATISFIED_JOIN, step.getLogSid(), iter, null);
		new StepDispatcherAgent(ctx, qos, optimizeLocally).sendTransition(trans, errPipe, false, true);
	}

	/**
	 * The track count of the live events at the head of a step's queue (of the matched ones when
	 * matches is given), or -1 when the head holds no live event (also JoinTimeout and
	 * StatusManager, which take the paths waiting at a step on).
	 */
	public static int liveTracks(String pid, String sid, Set matches, boolean vol) throws ProcessException {
		int tracks = -1;
		for (Iterator iter = Storage.getStepEventData(pid, sid, null, matches, vol).iterator(); iter.hasNext();) {
			Event event = (Event) iter.next();
			if (!StepDispatcherContext.isDeadPathTransition(event.getMetaData())) {
				tracks = Math.max(tracks, 0) + event.getTrackCount();
			}
		}
		return tracks;
	}
}
