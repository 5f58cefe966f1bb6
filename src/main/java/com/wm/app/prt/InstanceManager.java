package com.wm.app.prt;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Life cycle of process instances: start, live-track counting, completion, failure and the marks
 * other parts set on an instance. The track count of an instance is the number of its live paths
 * (a started instance has 1, each live transition sent adds one, each step that joins n live
 * paths takes n-1 away, each path that ends takes one away); the instance completes when it
 * reaches 0. Status changes of an instance are made while holding its status sync variable.
 * Completion and failure complete or fail the instance's user tasks (TaskControl).
 */
public final class InstanceManager {

	/** Status sync variables by pid; StorageMemory drops them with the rest of an instance's cache. */
	private static final ConcurrentMap<String, Object> statusSyncVars = new ConcurrentHashMap<String, Object>();

	/** Whether monitoring events are published: decided once, by the host offering the event routing service. */
	private static Boolean publishEDAEvents;

	private InstanceManager() {
	}

	/**
	 * Creates the context of a new instance (status running, stack, one live track), its process
	 * timer when the model has a process timeout, and its start audit. Returns the pid, or null
	 * when the model is disabled.
	 */
	public static String requestStart(PRTFragmentDef frag, BaseStep step, ProcessData stack, String pid, QualityOfService qos)
			throws ProcessException {
		ModelIdentifier mid = frag.getModelIdentifier();
		if (!Storage.isModelEnabled(mid)) {
			// A disabled model gets no context, timer or audit.
			MessageLogger.logExecution(mid, pid, 3, 113, pid, mid.getModelId());
			return null;
		}
		boolean vol = qos.isVolatileTracking();
		// Context, iteration and the first track are created under the status lock, so no status
		// change of this pid interleaves with them.
		synchronized (getStatusSyncVar(pid)) {
			Storage.createProcessContext(pid, mid, stack, vol);
			StorageMemory.addNewIter(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid));
			// The iteration is saved to the database only for non-volatile tracking.
			if (!vol) {
				StorageJDBC.saveIteration(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid));
			}
			addTrack(pid, 1, vol);
		}
		if (PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addInstanceStartTime(pid, mid, new Date());
		}
		if (frag.getProcessTimeoutType() != null) {
			ProcessTimeout.createProcessTimer(pid, frag, qos);
		}
		ProcessData started = Storage.getProcessStack(pid, vol);
		// An instance with a parent is audited as a started subprocess.
		if (started != null && started.getParentInstance() != null) {
			AuditProcess.logSubProcessStarted(qos, pid, started, mid);
		} else {
			AuditProcess.logProcessStarted(qos, pid, started, mid, false, false);
		}
		DebugHooks.processStarted(pid, mid, started);
		MessageLogger.logExecution(mid, pid, 4, 100, pid, mid.getModelId(), mid.getModelVersion(), step == null ? null : step.getLogSid());
		return pid;
	}

	/**
	 * Adds delta to the live-track count of an instance and completes the instance when the count
	 * comes down to 0: status done, end audit, process timer removed, instance log closed, cache
	 * cleaned. pipe is the pipeline of the path that ends, when known.
	 */
	public static void updateTrack(String pid, int delta, boolean volatileTracking, PRTFragmentDef frag, QualityOfService qos, IData pipe)
			throws ProcessException {
		// A delta of 0 changes nothing and logs nothing.
		if (delta == 0) {
			return;
		}
		ModelIdentifier mid = frag != null ? frag.getModelIdentifier() : Storage.getModelId(pid);
		int count;
		synchronized (getStatusSyncVar(pid)) {
			// For example a count of 2 with delta -1 gives 1 and returns; a count of 1 with delta
			// -1 gives 0 and completes the instance.
			count = addTrack(pid, delta, volatileTracking);
			MessageLogger.logExecution(mid, pid, 5, 101, pid, Integer.valueOf(delta), Integer.valueOf(count));
			if (count > 0) {
				return;
			}
			// Only a running instance becomes done, so a second caller reaching 0, or an instance
			// failed meanwhile, stops here and completion happens once.
			if (!setStatus(pid, ProcessStatus.STAT_DONE, volatileTracking, frag, true)) {
				return;
			}
		}
		ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
		AuditProcess.logProcessEnded(qos, pid, stack, mid);
		// Without a fragment, the tasks are completed through the model's first fragment; with
		// neither, none are completed.
		PRTFragmentDef taskFrag = frag != null ? frag : mid == null ? null : ModelIndexer.getFirstFragforMid(mid);
		if (taskFrag != null) {
			TaskControl.completeTasks(taskFrag, pid);
		}
		DebugHooks.processEnded(pid, stack, 2);
		MessageLogger.logExecution(mid, pid, 4, 102, pid, mid == null ? null : mid.getModelId());
		// Returns to the parent before finish, which cleans the cached state.
		StepDispatcherAgent.returnToParent(pid, mid, stack, pipe, false);
		finish(pid, mid, volatileTracking);
	}

	/**
	 * Fails an instance as the first fragment of its model says (escalated or not).
	 */
	public static void requestFail(String pid, ModelIdentifier modelIdentifier) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFirstFragforPidAndMid(pid, modelIdentifier);
		// Without a fragment the failure is escalated.
		requestFail(pid, modelIdentifier, frag == null || frag.escalateUnhandledFailures(), null);
	}

	/**
	 * Fails an instance: status failed (escalated) or failed-not-escalated, failure audit, and,
	 * when the model counts the new status as completed, the same clean-up as a completion. pipe
	 * is the pipeline of the path that failed, when known.
	 */
	public static void requestFail(String pid, ModelIdentifier modelIdentifier, boolean escalate, IData pipe) throws ProcessException {
		ModelIdentifier mid = modelIdentifier != null ? modelIdentifier : Storage.getModelId(pid);
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		PRTFragmentDef frag = ModelIndexer.getFirstFragforPidAndMid(pid, mid);
		int status = escalate ? ProcessStatus.STAT_FAILD : ProcessStatus.STAT_FAILD_NOT_ESCALATED;
		synchronized (getStatusSyncVar(pid)) {
			// Fails any known instance not yet completed, not only a running one; an unknown or
			// completed instance is left as it is.
			if (!setStatus(pid, status, vol, frag, false)) {
				return;
			}
		}
		ProcessData stack = Storage.getProcessStack(pid, vol);
		AuditProcess.logProcessFailed(qos, pid, stack, mid);
		if (frag != null) {
			TaskControl.failTasks(frag, pid);
		}
		DebugHooks.processEnded(pid, stack, 4);
		MessageLogger.logExecution(mid, pid, 2, 103, pid, mid.getModelId(), new ProcessStatus(pid, status));
		StepDispatcherAgent.returnToParent(pid, mid, stack, pipe, true);
		// Only when the failed status counts as completed are the timer, instance log and cache
		// ended; otherwise they stay.
		if (new ProcessStatus(pid, status).isCompleted(frag != null && frag.isFailedNotEscalatedConsideredComplete())) {
			finish(pid, mid, vol);
		}
	}

	/**
	 * Whether monitoring (EDA) events are published: only when the host offers the event routing
	 * service they are sent through (Transport_EDA).
	 */
	public static boolean isPublishEDAEvents() {
		// Checked once; later calls keep that answer even if the service appears afterwards.
		if (publishEDAEvents == null) {
			publishEDAEvents = Boolean.valueOf(Namespace.current().nodeExists(NSName.create("pub.event.routing:send")));
		}
		return publishEDAEvents.booleanValue();
	}

	/** The status sync variable of an instance, created on first use. */
	public static Object getStatusSyncVar(String pid) {
		// Concurrent callers for the same pid get the same object.
		return statusSyncVars.computeIfAbsent(pid, p -> new Object());
	}

	/** The pids that have a status sync variable. */
	public static Set getStatusSyncVarPids() {
		// A live view of the map's keys.
		return statusSyncVars.keySet();
	}

	public static void removeStatusSyncVar(String pid) {
		statusSyncVars.remove(pid);
	}

	/**
	 * Marks a running subprocess instance interrupted by a boundary event of its parent (whose
	 * fragment and QoS are given): status interrupted, interrupt audit, its running steps stopped
	 * and its state cleaned up.
	 */
	public static void markSubprocessInterrupted(String pid, PRTFragmentDef frag, QualityOfService qos) throws ProcessException {
		ModelIdentifier mid = Storage.getModelId(pid);
		QualityOfService subQos = mid != null ? Storage.getModelQoS(mid) : qos;
		PRTFragmentDef subFrag = mid != null ? ModelIndexer.getFirstFragforMid(mid) : null;
		boolean vol = subQos.isVolatileTracking();
		synchronized (getStatusSyncVar(pid)) {
			// Only a running instance is interrupted; otherwise nothing is killed or audited.
			if (!setStatus(pid, ProcessStatus.STAT_INTERRUPTED, vol, subFrag, true)) {
				return;
			}
		}
		if (subFrag != null) {
			for (Object step : subFrag.getSteps()) {
				StepInvoke.killStep(pid, (BaseStep) step);
			}
		}
		ProcessData stack = Storage.getProcessStack(pid, vol);
		// Without a stored model id, the audit uses the parent fragment's model.
		AuditProcess.logProcessInterrupted(subQos, pid, stack, mid != null ? mid : frag.getModelIdentifier());
		DebugHooks.processEnded(pid, stack, 776);
		MessageLogger.logExecution(mid, pid, 4, 114, pid);
		finish(pid, mid, vol);
	}

	/**
	 * Marks an instance to change to the version of the given fragment's model: the change is
	 * recorded for the instance and its status becomes change-version (still running). With now
	 * the instance is moved to the new version at once and runs on.
	 */
	public static void markInstanceChangeVersion(String pid, PRTFragmentDef frag, QualityOfService qos, boolean now) throws ProcessException {
		ModelIdentifier oldMid = Storage.getModelId(pid);
		if (frag == null || oldMid == null) {
			return;
		}
		boolean vol = Storage.getModelQoS(oldMid).isVolatileTracking();
		synchronized (getStatusSyncVar(pid)) {
			// The running check uses the old model's fragment; with now the status becomes
			// running, else change-version.
			if (!setStatus(pid, now ? ProcessStatus.STAT_RUN : ProcessStatus.STAT_CHANGE_VERSION, vol, ModelIndexer.getFirstFragforMid(oldMid), true)) {
				return;
			}
			StorageMemory.addVersionChange(pid, frag.getModelVersion());
			if (now) {
				// With now the pid maps to the new version at once.
				StorageMemory.addMidByPid(pid, frag.getModelIdentifier());
			}
		}
		AuditProcess.logProcessChangeVersion(qos, pid, Storage.getProcessStack(pid, vol), frag.getModelIdentifier());
		MessageLogger.logExecution(oldMid, pid, 4, 115, pid, frag.getModelVersion());
	}

	/** Adds delta to the stored track count and returns the new count. */
	private static int addTrack(String pid, int delta, boolean vol) {
		return vol ? StorageMemory.updateTrack(pid, delta) : StorageJDBC.updateTrack(pid, delta);
	}

	/**
	 * Sets the status of a running instance (without onlyRunning: of any known instance not yet
	 * completed); false when the instance is not in such a state, and nothing changes.
	 */
	private static boolean setStatus(String pid, int status, boolean vol, PRTFragmentDef frag, boolean onlyRunning) {
		ProcessStatus stat = Storage.getStatus(pid, true, vol);
		// With onlyRunning, failed-not-escalated counts as running when the model says so (or
		// there is no fragment); without it, as completed when the model says so.
		boolean change = onlyRunning ? stat.isRunning(frag == null || frag.isFailedNotEscalatedConsideredRunning())
				: !stat.isUknown() && !stat.isCompleted(frag != null && frag.isFailedNotEscalatedConsideredComplete());
		try {
			if (change) {
				stat.setStatus(status);
			}
		} finally {
			// The status is always released, even if setStatus throws; change tells whether to
			// store it.
			Storage.releaseStatus(stat, change, vol);
		}
		return change;
	}

	/** Ends an instance's life here: process timer, running-step marks, instance log, cached state. */
	private static void finish(String pid, ModelIdentifier mid, boolean vol) {
		if (PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addInstanceEndTime(pid, mid, new Date());
		}
		// The process timer is keyed by pid, no step, iteration 0, as created.
		Storage.removeTimerEntry(pid, null, Integer.valueOf(0), vol, Timeout.PROCESS_TIMEOUT_TYPE);
		InstanceLogger.closeLogFile(mid, pid);
		// Cleaning the cache also drops the instance's status sync variable.
		StorageMemory.cleanCache(pid, vol);
	}
}
