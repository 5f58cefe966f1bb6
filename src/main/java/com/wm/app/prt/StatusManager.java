package com.wm.app.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Instance control: the change event (the document of wm.prt.status:ChangeCommand and
 * wm.prt.status:Restart) and its application to an instance, and the same for every instance of a
 * model (wm.prt.status:ChangeCommandBulk). The rules, by the status the instance has:
 * <ul>
 * <li>suspend (action 10): a running instance becomes suspended; the events that reach it are
 * queued and their steps parked in its suspension list (StepDispatcher), its tasks are suspended;</li>
 * <li>resume (11): a suspended instance, one marked to change version or a running one with parked
 * steps becomes running, moves to the model version recorded for it, resumes its tasks and
 * dispatches its parked steps again;</li>
 * <li>stop (Stop): an instance not yet completed becomes cancelled; its running step services are
 * stopped, its subprocesses stopped, its tasks cancelled and its parked steps dropped;</li>
 * <li>restart (12): a step of a running instance runs with the given pipeline, in place of the
 * events queued for it;</li>
 * <li>resubmit (12 with Resubmit): a step of an instance that has ended runs with the given
 * pipeline in a new iteration of the instance, to which its correlations move.</li>
 * </ul>
 * Each is audited (process status, and the action with the user who asked for it).
 */
public final class StatusManager {

	private static final String KEY_PID = "ProcessInstanceID";
	private static final String KEY_ITER = "ProcessIteration";
	private static final String KEY_MODEL = "ProcessModelID";
	private static final String KEY_VERSION = "ProcessModelVersion";
	private static final String KEY_ACTION = "Action";
	private static final String KEY_RESUBMIT = "Resubmit";
	private static final String KEY_USER = "User";
	private static final String KEY_PIPELINE = "Pipeline";
	private static final String KEY_TARGET = "TargetStepID";
	private static final String KEY_STOP = "Stop";

	private static final int SUSPEND = 10;
	private static final int RESUME = 11;
	private static final int RESTART = 12;

	private static final String UPD_XREF = "update WMPRTXREF set INSTANCEID = ? where INSTANCEID = ?";

	private StatusManager() {
	}

	/**
	 * The change event for an instance: pid without iteration, its iteration, its model, the action
	 * (PRTConstants.instanceAction), whether a restart resubmits the instance, the user asking for
	 * it (for the audit; null: none), the pipeline of a restart (IDataCodingUtil.binEncode), the step
	 * a restart runs, and whether the instance is stopped (then no action is needed). Null values are
	 * left out of the event.
	 */
	public static IData createChangeEvent(String pid, Integer iteration, ModelIdentifier modelIdentifier, Object action, Boolean resubmit,
			String user, byte[] pipeline, String targetStepId, Boolean stop) {
		IData evt = IDataFactory.create();
		IDataCursor c = evt.getCursor();
		Object[][] fields = { { KEY_PID, pid }, { KEY_ITER, iteration }, { KEY_MODEL, modelIdentifier == null ? null : modelIdentifier.getModelId() },
				{ KEY_VERSION, modelIdentifier == null ? null : modelIdentifier.getModelVersion() }, { KEY_ACTION, action }, { KEY_RESUBMIT, resubmit },
				{ KEY_USER, user }, { KEY_PIPELINE, pipeline }, { KEY_TARGET, targetStepId }, { KEY_STOP, stop } };
		for (Object[] f : fields) {
			if (f[1] != null) {
				c.insertAfter((String) f[0], f[1]);
			}
		}
		c.destroy();
		return evt;
	}

	/**
	 * Applies a change event (fields as createChangeEvent writes them, or as text; the pipeline also
	 * as a document; a pid that carries its iteration needs no ProcessIteration) and returns the
	 * status the instance (after a resubmit: its new iteration) has afterwards.
	 */
	public static ProcessStatus applyChangeEvent(IData evt) throws ProcessException {
		IDataCursor c = evt.getCursor();
		String pid = pid(IDataUtil.get(c, KEY_PID), IDataUtil.get(c, KEY_ITER));
		String modelId = IDataUtil.getString(c, KEY_MODEL);
		String version = IDataUtil.getString(c, KEY_VERSION);
		Object action = IDataUtil.get(c, KEY_ACTION);
		boolean resubmit = isTrue(IDataUtil.get(c, KEY_RESUBMIT));
		boolean stop = isTrue(IDataUtil.get(c, KEY_STOP));
		String user = IDataUtil.getString(c, KEY_USER);
		Object pipeline = IDataUtil.get(c, KEY_PIPELINE);
		String target = IDataUtil.getString(c, KEY_TARGET);
		c.destroy();
		ModelIdentifier mid = modelId != null ? new ModelIdentifier(modelId, version) : Storage.getModelId(pid);
		if (mid == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_PROC_NOT_FOUND, new Object[] { pid });
		}
		if (stop) {
			return stop(pid, mid, user);
		}
		int act = code(action, KEY_ACTION);
		try {
			PRTConstants.instanceAction(act);
		} catch (IllegalArgumentException e) {
			throw new ProcessException(pid, e.getMessage());
		}
		if (act == SUSPEND) {
			return suspend(pid, mid, user);
		} else if (act == RESUME) {
			return resume(pid, mid, user);
		}
		if (target == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, new Object[] { KEY_TARGET });
		}
		IData pipe = pipeline instanceof byte[] ? IDataCodingUtil.binDecode((byte[]) pipeline)
				: pipeline instanceof IData ? IDataUtil.deepClone((IData) pipeline) : IDataFactory.create();
		return resubmit ? resubmit(pid, mid, target, pipe, user) : restart(pid, mid, target, pipe, user);
	}

	/**
	 * Suspends (action 10) or resumes (11) the instances of a model id ("All": of every model) that
	 * StorageMemory.getPidsForMidByStat selects, with the model's input triggers (suspended before
	 * the instances, resumed after them). Returns how many instances changed.
	 */
	public static int applyModelChange(String modelId, Object action, String user) throws ProcessException {
		int act = code(action, KEY_ACTION);
		if (act != SUSPEND && act != RESUME) {
			throw new IllegalArgumentException("Action " + act + " is neither suspend (10) nor resume (11)");
		}
		ModelIdentifier model = new ModelIdentifier(modelId, null);
		StorageMemory.setModeToAllOrPerModel(model, act);
		if (act == SUSPEND) {
			ModelManager.suspendOrResumeInputTrigger(model, true);
		}
		int changed = 0;
		for (Object pid : StorageMemory.getPidsForMidByStat(model, act)) {
			try {
				ModelIdentifier mid = Storage.getModelId((String) pid);
				if (act == SUSPEND) {
					suspend((String) pid, mid, user);
				} else {
					resume((String) pid, mid, user);
				}
				changed++;
			} catch (ProcessException | RuntimeException e) {
				MessageLogger.exceptionExecution((String) pid, 165, e, pid);
			}
		}
		if (act == RESUME) {
			ModelManager.suspendOrResumeInputTrigger(model, false);
		}
		return changed;
	}

	/** Removes the process timer of an instance (ProcessInstanceID, and ProcessIteration when the pid has none). */
	public static void cancelProcessTimer(IData evt) throws ProcessException {
		IDataCursor c = evt.getCursor();
		String pid = pid(IDataUtil.get(c, KEY_PID), IDataUtil.get(c, KEY_ITER));
		c.destroy();
		ModelIdentifier mid = Storage.getModelId(pid);
		boolean vol = mid == null || Storage.getModelQoS(mid).isVolatileTracking();
		Storage.removeTimerEntry(pid, null, Integer.valueOf(0), vol, Timeout.PROCESS_TIMEOUT_TYPE);
	}

	private static ProcessStatus suspend(String pid, ModelIdentifier mid, String user) throws ProcessException {
		QualityOfService qos = Storage.getModelQoS(mid);
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
		change(pid, qos, ProcessStatus.STAT_SUSPD, "suspended", st -> st.isRunning(frag == null || frag.isFailedNotEscalatedConsideredRunning()));
		if (frag != null) {
			TaskControl.stopTasks(frag, pid);
		}
		AuditProcess.logProcessSuspended(qos, pid, Storage.getProcessStack(pid, qos.isVolatileTracking()), mid);
		AuditLogging.logProcessAction(qos, pid, null, null, Integer.valueOf(SUSPEND), user);
		MessageLogger.logExecution(mid, pid, 4, 160, pid);
		return new ProcessStatus(pid, ProcessStatus.STAT_SUSPD);
	}

	private static ProcessStatus resume(String pid, ModelIdentifier mid, String user) throws ProcessException {
		QualityOfService qos = Storage.getModelQoS(mid);
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
		boolean failedNotEscalatedRunning = frag == null || frag.isFailedNotEscalatedConsideredRunning();
		change(pid, qos, ProcessStatus.STAT_RUN, "resumed", st -> st.getStatus() == ProcessStatus.STAT_SUSPD || st.isRunning(failedNotEscalatedRunning)
				&& (st.getStatus() == ProcessStatus.STAT_CHANGE_VERSION || !StorageJDBC.getSuspensionList(pid).isEmpty()));
		String version = StorageMemory.getVersionChange(pid);
		if (version != null && !version.equals(mid.getModelVersion())) {
			ModelIdentifier to = new ModelIdentifier(mid.getModelId(), version);
			PRTFragmentDef toFrag = ModelIndexer.getFirstFragforMid(to);
			if (toFrag != null) {
				InstanceManager.markInstanceChangeVersion(pid, toFrag, Storage.getModelQoS(to), true);
				mid = to;
				qos = Storage.getModelQoS(to);
				frag = toFrag;
			}
		}
		if (frag != null) {
			TaskControl.restartTasks(frag, pid);
		}
		AuditProcess.logProcessResumed(qos, pid, Storage.getProcessStack(pid, qos.isVolatileTracking()), mid);
		AuditLogging.logProcessAction(qos, pid, null, null, Integer.valueOf(RESUME), user);
		int parked = 0;
		// each entry stands for one event parked at its step: it is taken off the head of the
		// step's queue and dispatched again, as when it arrived
		for (List<StepSuspension> list; (list = Storage.getSuspensionList(pid)) != null;) {
			for (StepSuspension s : list) {
				PRTFragmentDef sfrag = ModelIndexer.getFragmentForStep(mid, s.getStepId());
				BaseStep step = sfrag == null ? null : sfrag.getStep(s.getStepId());
				boolean vol = step != null && qos.optimizeVolatileTracking(step);
				List events = step == null ? Collections.EMPTY_LIST : Storage.getStepEventData(pid, s.getStepId(), null, null, vol);
				if (!events.isEmpty()) {
					Event evt = (Event) events.get(0);
					Storage.dequeueStepEvents(pid, s.getStepId(), Collections.singleton(EventIdentifier.createEventIdentifier(evt)), vol);
					StepDispatcher.dispatch(evt, sfrag, qos.isOptimizeLocally(), qos, null, true);
					parked++;
				}
			}
		}
		MessageLogger.logExecution(mid, pid, 4, 161, pid, Integer.valueOf(parked));
		return new ProcessStatus(pid, ProcessStatus.STAT_RUN);
	}

	private static ProcessStatus stop(String pid, ModelIdentifier mid, String user) throws ProcessException {
		QualityOfService qos = Storage.getModelQoS(mid);
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
		boolean vol = qos.isVolatileTracking();
		change(pid, qos, ProcessStatus.STAT_CANCD, "stopped",
				st -> !st.isUknown() && !st.isCompleted(frag != null && frag.isFailedNotEscalatedConsideredComplete()));
		for (Object o : ModelIndexer.getSteps(mid)) {
			BaseStep step = (BaseStep) o;
			StepInvoke.killStep(pid, step);
			for (String spid : Storage.getSubprocesses(pid, step.getStepId(), vol)) {
				ModelIdentifier smid = Storage.getModelId(spid);
				try {
					if (smid != null) {
						stop(spid, smid, user);
					}
				} catch (ProcessException e) {
					// a subprocess that has ended stays as it is
				}
			}
		}
		StorageJDBC.deleteSuspensions(pid, null);
		if (frag != null) {
			TaskControl.cancelTasks(frag, pid);
		}
		AuditProcess.logProcessCanceled(qos, pid, Storage.getProcessStack(pid, vol), mid);
		MessageLogger.logExecution(mid, pid, 4, 162, pid);
		// ends the instance's life here, as InstanceManager does for a completed one
		Storage.removeTimerEntry(pid, null, Integer.valueOf(0), vol, Timeout.PROCESS_TIMEOUT_TYPE);
		InstanceLogger.closeLogFile(mid, pid);
		StorageMemory.cleanCache(pid, vol);
		return new ProcessStatus(pid, ProcessStatus.STAT_CANCD);
	}

	private static ProcessStatus restart(String pid, ModelIdentifier mid, String sid, IData pipe, String user) throws ProcessException {
		QualityOfService qos = Storage.getModelQoS(mid);
		PRTFragmentDef frag = fragment(mid, sid);
		PRTFragmentDef first = ModelIndexer.getFirstFragforMid(mid);
		boolean vol = qos.isVolatileTracking();
		BaseStep step = frag.getStep(sid);
		change(pid, qos, ProcessStatus.STAT_RUN, "restarted", st -> st.isRunning(first == null || first.isFailedNotEscalatedConsideredRunning())
				|| st.getStatus() == ProcessStatus.STAT_FAILD_NOT_ESCALATED && !st.isCompleted(first != null && first.isFailedNotEscalatedConsideredComplete()));
		// the restart takes the place of the events queued for the step, and of their live tracks
		boolean qvol = qos.optimizeVolatileTracking(step);
		int tracks = Math.max(StepDispatcher.liveTracks(pid, sid, null, qvol), 0);
		Storage.dequeueStepEvents(pid, sid, qvol);
		InstanceManager.updateTrack(pid, 1 - tracks, vol, frag, qos, null);
		MessageLogger.logExecution(mid, pid, 4, 163, pid, step.getLogSid());
		runStep(pid, frag, step, qos, pipe, user);
		return Storage.getStatus(pid, false, vol);
	}

	private static ProcessStatus resubmit(String pid, ModelIdentifier mid, String sid, IData pipe, String user) throws ProcessException {
		QualityOfService qos = Storage.getModelQoS(mid);
		PRTFragmentDef frag = fragment(mid, sid);
		PRTFragmentDef first = ModelIndexer.getFirstFragforMid(mid);
		boolean vol = qos.isVolatileTracking();
		ProcessStatus old = status(pid, vol);
		if (!old.isUknown() && !old.isCompleted(first != null && first.isFailedNotEscalatedConsideredComplete())) {
			throw new ProcessException(pid, "the process is " + old + ", so it is restarted, not resubmitted");
		}
		String id = AuditLogging.getProcessID(pid);
		int iter = Math.max(AuditLogging.getIteration(pid).intValue(), StorageMemory.getLastIter(id));
		Integer stored = vol ? null : StorageJDBC.getLastIteration(id);
		iter = 1 + Math.max(iter, stored == null ? 0 : stored.intValue());
		String npid = AuditLogging.combineIds(id, Integer.valueOf(iter));
		ProcessData stack = Storage.getProcessStack(pid, vol);
		// the old iteration has ended: drop what reading it cached (not its correlations)
		StorageMemory.cleanCache(pid, vol);
		if (InstanceManager.requestStart(frag, frag.getStep(sid), stack, npid, qos) == null) {
			throw new ProcessException(npid, "model " + mid.getModelId() + " is disabled, so the process is not resubmitted");
		}
		StorageMemory.updateCorrelation(id, pid, iter);
		if (!vol) {
			moveCorrelations(pid, npid);
		}
		AuditProcess.logProcessResubmitted(qos, npid, stack, mid);
		MessageLogger.logExecution(mid, npid, 4, 164, pid, npid, frag.getStep(sid).getLogSid());
		runStep(npid, frag, frag.getStep(sid), qos, pipe, user);
		return Storage.getStatus(npid, false, vol);
	}

	/** Runs a step on the given pipeline (its ProcessData set as for a dispatched step) and audits the restart. */
	private static void runStep(String pid, PRTFragmentDef frag, BaseStep step, QualityOfService qos, IData pipe, String user) throws ProcessException {
		StepDispatcherContext ctx = new StepDispatcherContext(pid, frag, step, step.getStepId(), qos.optimizeVolatileTracking(step), null, qos, true);
		StepState state = ctx.getStepState();
		int tryCount = state.getTryCount();
		state.setTryCount(tryCount + 1);
		ctx.setStepIter(Integer.valueOf(tryCount));
		ctx.saveStepState();
		StepPipeline stepPipe = new StepPipeline(pipe);
		stepPipe.setProcessData(ctx.getRootInstance(), step.getStepId(), tryCount, state.getLoopCounter(), frag);
		AuditLogging.logProcessAction(qos, pid, step.getLogSid(), Integer.valueOf(tryCount), Integer.valueOf(RESTART), user);
		new StepDispatcherAgent(ctx, qos, qos.isOptimizeLocally()).run(stepPipe.getPipe());
	}

	/**
	 * Sets the status of an instance to the one given when its present status passes the test,
	 * under its status sync variable and status lock; else throws, naming what was asked.
	 */
	private static void change(String pid, QualityOfService qos, int to, String what, Predicate<ProcessStatus> from) throws ProcessException {
		boolean vol = qos.isVolatileTracking();
		String was;
		synchronized (InstanceManager.getStatusSyncVar(pid)) {
			ProcessStatus stat = Storage.getStatus(pid, true, vol);
			boolean ok = from.test(stat);
			try {
				if (ok) {
					stat.setStatus(to);
					return;
				}
				was = stat.toString();
			} finally {
				Storage.releaseStatus(stat, ok, vol);
			}
			if (stat.isUknown() && vol) {
				// reading an unknown instance's status stored a dummy one
				StorageMemory.cleanCache(pid, true);
			}
		}
		MessageLogger.logExecution(pid, 3, 166, pid, was, what);
		throw new ProcessException(pid, "the process is " + was + ", so it is not " + what);
	}

	private static ProcessStatus status(String pid, boolean vol) {
		ProcessStatus stat = Storage.getStatus(pid, false, vol);
		if (stat.isUknown() && vol) {
			StorageMemory.cleanCache(pid, true);
		}
		return stat;
	}

	private static PRTFragmentDef fragment(ModelIdentifier mid, String sid) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, sid);
		if (frag == null || frag.getStep(sid) == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOSTEP, mid.getModelId(), null, sid);
		}
		return frag;
	}

	/** Points the stored correlations of an instance at its new iteration. */
	private static void moveCorrelations(String from, String to) {
		Connection conn = null;
		try {
			conn = StorageJDBC.connectToProcessEngine();
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, UPD_XREF, "UPD_XREF_INSTANCE");
			stmt.setString(1, to);
			stmt.setString(2, from);
			StorageJDBC.executeUpdate(conn, stmt, true, "WMPRTXREF", 1);
		} catch (SQLException e) {
			throw new ISRuntimeException(e);
		} finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/** The combined pid: the id as given when it carries its iteration, else with the iteration (1 when none). */
	private static String pid(Object id, Object iter) throws ProcessException {
		if (id == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, new Object[] { KEY_PID });
		}
		String pid = id.toString().trim();
		return AuditLogging.hasIteration(pid) ? pid : AuditLogging.combineIds(pid, Integer.valueOf(iter == null ? 1 : code(iter, KEY_ITER)));
	}

	private static int code(Object value, String key) throws ProcessException {
		if (value == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, new Object[] { key });
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, key, value);
		}
	}

	private static boolean isTrue(Object value) {
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}
}
