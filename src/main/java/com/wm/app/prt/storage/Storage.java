package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage facade. Where a call carries the volatile-tracking flag, true keeps the data in
 * StorageMemory and false in the ProcessEngine database (StorageJDBC), with StorageMemory as the
 * cache of process stacks, model ids and step states that StorageMemory.cleanCache clears.
 * Timer entries, step queues and statuses of persistent instances are not cached, so the timer
 * thread never sees a persistent entry twice. Model flags are kept in memory and in
 * WMPROCESSDEFINITION; suspensions, step locks and activity-running markers are always stored in
 * the database, where every server sees them.
 */
public final class Storage
{
	/**
	 * Whether other servers share the ProcessEngine database; then a step's service run is marked
	 * in the database while it runs (StepInvoke).
	 */
	public static boolean isInCluster = false;

	/**
	 * Whether an audit record is written each time a process comes to rest (AuditProcess).
	 */
	public static boolean isAuditLogProcessAtRest = false;

	/**
	 * Step ids whose activity this server marked running, by pid; StorageMemory drops a pid's entry
	 * with the rest of its cache. A step is marked by its log step id, so a reference subprocess's
	 * hidden start and end steps share one mark.
	 */
	public static final Map<String, Set<String>> activityRunning = new ConcurrentHashMap<String, Set<String>>();

	/** Step ids this server holds a step lock on, by pid. */
	private static final Map<String, Set<String>> stepLocks = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * QoS by model. Only refreshQoSCache fills it, and only for a model with a fragment;
	 * setModelExists(false) removes a model's entry. A null model is never a key.
	 */
	private static final Map<ModelIdentifier, QualityOfService> qosCache = new ConcurrentHashMap<ModelIdentifier, QualityOfService>();

	/** Model flags read or set, by flag, model id and version. */
	private static final Map<String, Boolean> modelFlags = new ConcurrentHashMap<String, Boolean>();

	/** Custom ids saved before their process context exists; createProcessContext takes them. */
	private static final Map<String, String> pendingCustomIds = new ConcurrentHashMap<String, String>();

	/* not instantiable */
	private Storage()
	{
	}

	//
	//*** Process context ***
	//

	/**
	 * Creates the context of a new instance with status running. A null stack stands for an
	 * instance without parent; a custom id saved earlier for the pid is kept with it.
	 */
	public static void createProcessContext(String pid, ModelIdentifier modelIdentifier, ProcessData stack, boolean volatileTracking)
	{
		// An instance without parent still gets a ProcessData of its own, so the custom id below
		// and the memory cache always have an object to hold.
		if (stack == null) {
			stack = new ProcessData();
		}
		// A custom id saved before the instance existed is taken only once, and it yields to one
		// the stack already carries.
		String cid = pendingCustomIds.remove(pid);
		if (cid != null && stack.getCustomID() == null) {
			stack.setCustomID(cid);
		}
		// A persistent instance gets its row, with status running, before its stack is cached; if
		// the insert throws, none of it is kept in memory.
		if (volatileTracking) {
			StorageMemory.createProcessContext(pid, stack);
		} else {
			StorageJDBC.insertProcess(pid, modelIdentifier, stack, ProcessStatus.STAT_RUN);
			StorageMemory.setProcessStack(pid, stack);
		}
		// Caching the model by pid spares getModelId and isKnownVolatile a database read.
		if (modelIdentifier != null) {
			StorageMemory.addMidByPid(pid, modelIdentifier);
		}
	}

	/**
	 * Removes an instance from memory and from the database: context, status, step states and
	 * queues, suspensions, timers, track count and correlations.
	 */
	public static void deleteProcess(String pid)
	{
		// The pending custom id goes first, so a later context for the same pid cannot pick it up.
		// Memory is cleared before the rows, so a failing database delete still leaves the cache
		// empty.
		pendingCustomIds.remove(pid);
		StorageMemory.cacheCleanup(pid);
		StorageJDBC.deleteProcess(pid);
	}

	/** The stack of an instance, or null when it has none. */
	public static ProcessData getProcessStack(String pid, boolean volatileTracking)
	{
		// Memory is read first even for a persistent instance, and a stack read from the database
		// is cached for the next call.
		ProcessData stack = StorageMemory.getProcessStack(pid);
		if (stack == null && !volatileTracking) {
			stack = StorageJDBC.getProcessStack(pid);
			if (stack != null) {
				StorageMemory.setProcessStack(pid, stack);
			}
		}
		return stack;
	}

	/**
	 * The status of an instance; status 0 (unknown) when it has none stored. With getLock the
	 * caller holds the instance's status lock (in the database for a persistent instance) until
	 * releaseStatus.
	 */
	public static ProcessStatus getStatus(String pid, boolean getLock, boolean volatileTracking)
	{
		if (volatileTracking) {
			return StorageMemory.getStatus(pid, getLock);
		}
		StorageProcLock lock = null;
		try {
			// lock is assigned only after acquire returns, so finally never releases a lock that
			// was not taken.
			if (getLock) {
				StorageProcLock acquired = new StorageProcLock(pid, null);
				acquired.acquire(null);
				lock = acquired;
			}
			Integer status = StorageJDBC.getProcessStatus(pid);
			// A pid without row reads as STAT_UNK, not null.
			ProcessStatus stat = new ProcessStatus(pid, status == null ? ProcessStatus.STAT_UNK : status.intValue());
			stat.setLock(lock);
			// From here the lock belongs to stat and is freed by releaseStatus. If reading the
			// status throws first, finally frees it instead.
			lock = null;
			return stat;
		} catch (ProcessException e) {
			throw new ISRuntimeException(e);
		} finally {
			if (lock != null) {
				lock.release();
			}
		}
	}

	/**
	 * Stores the status (with save) and releases the status lock taken by getStatus.
	 */
	public static void releaseStatus(ProcessStatus stat, boolean save, boolean volatileTracking)
	{
		if (volatileTracking) {
			StorageMemory.releaseStatus(stat, save);
			return;
		}
		try {
			if (save) {
				StorageJDBC.updateProcessStatus(stat.getPid(), stat.getStatus());
			}
		} finally {
			// The lock is released even when the update throws. It is cleared from stat first, so
			// a second releaseStatus finds none to release.
			if (stat.getLock() instanceof StorageLock lock) {
				stat.setLock(null);
				lock.release();
			}
		}
	}

	/** The model of an instance, or null when the instance is unknown. */
	public static ModelIdentifier getModelId(String pid)
	{
		ModelIdentifier mid = StorageMemory.getMidByPid(pid);
		// A null pid is never looked up in the database.
		if (mid == null && pid != null) {
			mid = StorageJDBC.getModelId(pid);
			if (mid != null) {
				StorageMemory.addMidByPid(pid, mid);
			}
		}
		return mid;
	}

	/** As getModelId(String), reading on the caller's connection, which stays open. */
	public static ModelIdentifier getModelId(String pid, Connection conn)
	{
		ModelIdentifier mid = StorageMemory.getMidByPid(pid);
		if (mid == null && pid != null) {
			try {
				mid = StorageJDBC.getModelId(pid, conn);
				if (mid != null) {
					StorageMemory.addMidByPid(pid, mid);
				}
			} catch (SQLException e) {
				// A database failure is logged and gives null, as an unknown instance does.
				StorageJDBC.wrapDBException(e);
			}
		}
		return mid;
	}

	/** The instances started by a step of an instance. */
	public static List<String> getSubprocesses(String pid, String sid, boolean volatileTracking)
	{
		List<String> subprocesses = StorageMemory.getSubprocesses(pid, sid);
		if (volatileTracking) {
			return subprocesses;
		}
		// Database rows come first, oldest first, then instances known only in memory; e.g.
		// database [a, b] and memory [b, c] give [a, b, c].
		List<String> all = new ArrayList<String>(StorageJDBC.getSubprocesses(pid, sid));
		for (String spid : subprocesses) {
			if (!all.contains(spid)) {
				all.add(spid);
			}
		}
		return all;
	}

	/** Whether an instance runs under the debugger. */
	public static boolean isDebug(String pid, ModelIdentifier modelIdentifier)
	{
		try {
			ProcessData stack = getProcessStack(pid, getModelQoS(modelIdentifier).isVolatileTracking());
			return stack != null && stack.isDebug();
		} catch (ProcessException e) {
			// An instance whose QoS cannot be built counts as not under the debugger.
			return false;
		}
	}

	//
	//*** Custom ids ***
	//

	/**
	 * Saves the custom id of an instance: in its stack and, unless the instance is known to be
	 * volatile, in its database row; until the instance has either, it is kept for
	 * createProcessContext.
	 */
	public static void saveCustomID(String pid, String cid)
	{
		if (pid == null) {
			return;
		}
		ProcessData stack = StorageMemory.getProcessStack(pid);
		if (stack != null) {
			stack.setCustomID(cid);
		}
		// The custom id counts as saved when the stack in memory took it or the database row was
		// updated.
		boolean saved = stack != null;
		if (!isKnownVolatile(pid)) {
			// The database call stands before ||, so it runs even when the stack in memory already
			// took the id.
			saved = StorageJDBC.saveCustomId(pid, cid) || saved;
		}
		// Only when neither took it is the id kept for createProcessContext; a null id is never
		// kept.
		if (!saved && cid != null) {
			pendingCustomIds.put(pid, cid);
		}
	}

	/** The custom id of an instance, or null; a database failure also gives null. */
	public static String getCustomID(String pid)
	{
		if (pid == null) {
			return null;
		}
		ProcessData stack = StorageMemory.getProcessStack(pid);
		// With a stack in memory, its id is the answer, even when null; the pending map and the
		// database are then not consulted.
		String cid = stack != null ? stack.getCustomID() : pendingCustomIds.get(pid);
		if (cid == null && stack == null && !isKnownVolatile(pid)) {
			try {
				cid = StorageJDBC.getCustomId(pid);
			} catch (ISRuntimeException e) {
				return null;
			}
		}
		return cid;
	}

	/**
	 * Only the cached model is consulted. An instance whose model is not in memory, or whose QoS
	 * fails, is not known volatile.
	 */
	private static boolean isKnownVolatile(String pid)
	{
		ModelIdentifier mid = StorageMemory.getMidByPid(pid);
		try {
			return mid != null && getModelQoS(mid).isVolatileTracking();
		} catch (ProcessException e) {
			return false;
		}
	}

	//
	//*** Step states ***
	//

	/**
	 * The state of a step; a new one (try 1, loop 0) when none was saved. For a persistent
	 * instance the cached state is used while it has no unsaved changes.
	 */
	public static StepState getStepState(String pid, String sid, boolean volatileTracking)
	{
		StepState state = StorageMemory.getStepState(pid, sid);
		// For a persistent instance, a cached state with unsaved changes gives way to the saved
		// row, or to a new state when no row exists. That new state is not cached.
		if (volatileTracking || !state.isDirty()) {
			return state;
		}
		state = StorageJDBC.getStepState(pid, sid);
		if (state == null) {
			return new StepState(pid, sid);
		}
		// The row's state comes back not dirty, so the next call is served from memory.
		StorageMemory.saveStepState(state);
		return state;
	}

	/** Saves a step state; for a persistent instance it is written when it has changes. */
	public static void saveStepState(StepState state, boolean volatileTracking)
	{
		// dirty is cleared only after the write succeeds; when the write throws, the state stays
		// dirty and is not cached.
		if (!volatileTracking && state.isDirty()) {
			StorageJDBC.saveStepState(state);
			state.setDirty(false);
		}
		StorageMemory.saveStepState(state);
	}

	public static int getStepStateTryCount(String pid, String sid, boolean volatileTracking)
	{
		return getStepState(pid, sid, volatileTracking).getTryCount();
	}

	//
	//*** Step events ***
	//

	/** Queues an event for a step (the first position of its queue not holding the event's identifier). */
	public static void enqueueStepEvent(String pid, String sid, Event evt, boolean volatileTracking)
	{
		if (volatileTracking) {
			StorageMemory.enqueueStepEvent(pid, sid, evt);
		} else {
			StorageJDBC.enqueueStepEvent(pid, sid, evt);
		}
	}

	/**
	 * The identifiers (with their metadata) of the events at the head of a step's queue, every
	 * iteration included; the join expression picks the ones it names, so evt is not needed.
	 */
	public static Map getStepEventTypes(String pid, String sid, Event evt, boolean volatileTracking)
	{
		return volatileTracking ? StorageMemory.getStepEventTypes(pid, sid) : StorageJDBC.getStepEventTypes(pid, sid);
	}

	/**
	 * The events at the head of a step's queue: all of them without matches, else those matched
	 * (a set of EventIdentifier) and evt, the event that completed the match.
	 */
	public static List getStepEventData(String pid, String sid, Event evt, Set matches, boolean volatileTracking) throws ProcessException
	{
		Set eventSet = matches;
		// The caller's set is copied, not changed, before evt's identifier is added. Without
		// matches, evt is not used and every head event is returned.
		if (matches != null && evt != null) {
			eventSet = new HashSet(matches);
			eventSet.add(EventIdentifier.createEventIdentifier(evt));
		}
		return volatileTracking ? StorageMemory.getStepEventData(pid, sid, eventSet) : StorageJDBC.getStepEventData(pid, sid, eventSet);
	}

	/** Removes the head of a step's queue. */
	public static void dequeueStepEvents(String pid, String sid, boolean volatileTracking)
	{
		if (volatileTracking) {
			StorageMemory.dequeueStepEvents(pid, sid);
		} else {
			StorageJDBC.dequeueStepEvents(pid, sid);
		}
	}

	/** Removes the events matching the identifiers (EventIdentifier) from the head of a step's queue. */
	public static void dequeueStepEvents(String pid, String sid, Set eventSet, boolean volatileTracking)
	{
		if (volatileTracking) {
			StorageMemory.dequeueStepEvents(pid, sid, eventSet);
		} else {
			StorageJDBC.dequeueStepEvents(pid, sid, eventSet);
		}
	}

	//
	//*** Timer entries ***
	//

	public static TimerEntry getTimerEntry(String pid, String sid, Integer stepIter, boolean volatileTracking, Integer timeoutType)
	{
		// timeoutType must not be null; it is unboxed for both stores.
		return volatileTracking ? StorageMemory.getTimerEntry(pid, sid, stepIter, timeoutType.intValue())
				: StorageJDBC.getTimerEntry(pid, sid, stepIter, timeoutType.intValue());
	}

	public static boolean hasTimerEntry(String pid, String sid, Integer stepIter, boolean volatileTracking, Integer timeoutType)
	{
		return getTimerEntry(pid, sid, stepIter, volatileTracking, timeoutType) != null;
	}

	/** Stores a timer entry; one without expiry could never fire and is not stored. */
	public static void setTimerEntry(TimerEntry entry, boolean volatileTracking)
	{
		if (entry.getExpires() == null) {
			return;
		}
		if (volatileTracking) {
			StorageMemory.setTimerEntry(entry);
		} else {
			StorageJDBC.setTimerEntry(entry);
		}
	}

	public static void removeTimerEntry(String pid, String sid, Integer stepIter, boolean volatileTracking, Integer timeoutType)
	{
		if (volatileTracking) {
			StorageMemory.removeTimerEntry(pid, sid, stepIter, timeoutType.intValue());
		} else {
			StorageJDBC.removeTimerEntry(pid, sid, stepIter, timeoutType.intValue());
		}
	}

	/**
	 * The earliest expiry at or after now of the entries in memory and in the database, or null;
	 * when the database cannot be read, that of the entries in memory.
	 */
	public static Date getNextExpiry(long now)
	{
		Date next = StorageMemory.getNextExpiry(now);
		try {
			Date stored = StorageJDBC.getNextExpiry(now);
			// The stored expiry wins when memory has none or when it is earlier; e.g. memory at
			// now+50 s and database at now+20 s give now+20 s. Equal times keep memory's.
			if (next == null || (stored != null && stored.before(next))) {
				next = stored;
			}
		} catch (ISRuntimeException e) {
			// the timer thread goes on with the entries in memory
		}
		return next;
	}

	//
	//*** Suspensions ***
	//

	/**
	 * Adds a step to the suspension list of an instance, on the caller's connection (not
	 * committed here) when one is given.
	 */
	public static void pushSuspensionList(String pid, Connection conn, String sid)
	{
		// Without a connection the insert runs on its own and is committed; with one, committing
		// is the caller's.
		if (conn == null) {
			StorageJDBC.insertSuspension(pid, sid);
			return;
		}
		try {
			StorageJDBC.insertSuspension(conn, pid, sid);
		} catch (SQLException e) {
			throw new ISRuntimeException(e);
		}
	}

	/**
	 * Pops the oldest entry of an instance's suspension list: a list holding that one entry, or null
	 * when none is left.
	 */
	public static List<StepSuspension> getSuspensionList(String pid)
	{
		StepSuspension suspension = StorageJDBC.popSuspension(pid);
		if (suspension == null) {
			return null;
		}
		List<StepSuspension> list = new ArrayList<StepSuspension>();
		list.add(suspension);
		return list;
	}

	//
	//*** Step locks and running activities (rows of PRTSTEPLOCK) ***
	//

	/** Takes the lock of a step, waiting (StorageLock's retries) while another holds it. */
	public static void setStepLocked(String pid, String sid) throws ProcessException
	{
		// The step is recorded only after acquire returns, so cleanupStepLocks never releases a
		// lock this server did not take.
		StorageStepLock.acquire(StorageLock.createLockId(pid, sid));
		stepLocks.computeIfAbsent(pid, p -> ConcurrentHashMap.newKeySet()).add(sid);
	}

	/** Releases a step lock this server holds; one it does not hold is left alone. */
	public static void setStepUnlocked(String pid, String sid)
	{
		Set<String> sids = stepLocks.get(pid);
		// The lock is released only when this call removed the step, so a repeated unlock releases
		// once.
		if (sids != null && sids.remove(sid)) {
			StorageStepLock.release(StorageLock.createLockId(pid, sid));
		}
	}

	/** Releases the step locks and running markers this server holds for an instance. */
	public static void cleanupStepLocks(String pid)
	{
		// The pid's lock set is removed whole; its running set is left for StorageMemory to drop
		// with the rest of the cache.
		Set<String> sids = stepLocks.remove(pid);
		if (sids != null) {
			for (String sid : sids) {
				StorageStepLock.release(StorageLock.createLockId(pid, sid));
			}
		}
		Set<String> running = activityRunning.get(pid);
		if (running != null) {
			for (String sid : running) {
				StorageStepLock.release(runningLockId(pid, sid));
			}
		}
	}

	/** Whether a step's activity is marked running, by any server. */
	public static boolean isActivityRunning(String pid, BaseStep stepDef)
	{
		return StorageStepLock.isLocked(runningLockId(pid, BaseStep.getLogSid(stepDef.getStepId())));
	}

	public static void setActivityRunning(String pid, BaseStep stepDef)
	{
		// The marker is a step lock, so acquire waits while another server holds it; a failure
		// surfaces as ISRuntimeException and nothing is recorded.
		String sid = BaseStep.getLogSid(stepDef.getStepId());
		try {
			StorageStepLock.acquire(runningLockId(pid, sid));
		} catch (ProcessException e) {
			throw new ISRuntimeException(e);
		}
		activityRunning.computeIfAbsent(pid, p -> ConcurrentHashMap.newKeySet()).add(sid);
	}

	/** Clears a running marker; with localOnly only this server's record of it. */
	public static void setActivityFinished(String pid, BaseStep stepDef, boolean localOnly)
	{
		String sid = BaseStep.getLogSid(stepDef.getStepId());
		Set<String> running = activityRunning.get(pid);
		if (running != null) {
			running.remove(sid);
		}
		// With localOnly the database marker stays, and isActivityRunning keeps reporting it.
		if (!localOnly) {
			StorageStepLock.release(runningLockId(pid, sid));
		}
	}

	/** "pid||sid||Running", the form StorageStepLock.releaseAll keeps. */
	private static String runningLockId(String pid, String sid)
	{
		return StorageLock.createLockId(pid, sid) + "||Running";
	}

	//
	//*** Quality of service ***
	//

	/**
	 * Builds the QoS of a model from its first fragment and caches it. Without a fragment the
	 * default QoS is returned (and nothing cached).
	 */
	public static QualityOfService refreshQoSCache(ModelIdentifier modelIdentifier)
	{
		// A missing fragment is not cached, so the next call looks again, e.g. once the model is
		// deployed.
		PRTFragmentDef frag = modelIdentifier == null ? null : ModelIndexer.getFirstFragforMid(modelIdentifier);
		if (frag == null) {
			QualityOfService qos = modelIdentifier == null ? new QualityOfService() : new QualityOfService(modelIdentifier);
			qos.setDefaultValues(true);
			return qos;
		}
		QualityOfService qos = QualityOfService.getQoSFromFrag(frag);
		// A rebuilt QoS replaces any cached one.
		qosCache.put(modelIdentifier, qos);
		return qos;
	}

	public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) throws ProcessException
	{
		// A null model skips the cache and gets a default QoS without model.
		QualityOfService qos = modelIdentifier == null ? null : qosCache.get(modelIdentifier);
		return qos != null ? qos : refreshQoSCache(modelIdentifier);
	}

	/** The QoS of an instance's model; throws when the instance is unknown. */
	public static QualityOfService getModelQoS(String pid) throws ProcessException
	{
		ModelIdentifier mid = getModelId(pid);
		if (mid == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_PROC_NOT_FOUND, new Object[] { pid });
		}
		return getModelQoS(mid);
	}

	//
	//*** Model flags (memory and WMPROCESSDEFINITION) ***
	//

	/** Records that a model is deployed here (true) or was removed (false). */
	public static void setModelExists(ModelIdentifier modelIdentifier, boolean exists)
	{
		// Dropping the cached QoS makes a redeployed model's QoS be rebuilt from its new fragment;
		// a deployed model keeps its cache.
		if (!exists && modelIdentifier != null) {
			qosCache.remove(modelIdentifier);
		}
		setModelFlag(StorageJDBC.MODEL_EXISTS, modelIdentifier, exists);
	}

	/** Keeps a model's definition, the fragment file read or deployed, where DiagnosticData reads it; a failure is logged. */
	public static void setModelDefinition(ModelIdentifier modelIdentifier, File file)
	{
		try {
			// The whole file is read into memory. A read or database failure is logged, not
			// thrown.
			StorageJDBC.setProcessFile(modelIdentifier, Files.readAllBytes(file.toPath()));
		} catch (IOException | ISRuntimeException e) {
			MessageLogger.exceptionGeneral(92, e, false, new Object[] { modelIdentifier.getModelId(), modelIdentifier.getModelVersion() });
		}
	}

	/** Enables one model and disables another; either may be a null identifier. */
	public static void setModelEnabled(ModelIdentifier enable, ModelIdentifier disable)
	{
		// Enable runs before disable, so the same model passed as both ends up disabled.
		setModelFlag(StorageJDBC.MODEL_ENABLED, enable, true);
		setModelFlag(StorageJDBC.MODEL_ENABLED, disable, false);
	}

	/** Whether a model starts and runs instances; true until disabled. */
	public static boolean isModelEnabled(ModelIdentifier modelIdentifier) throws ProcessException
	{
		return getModelFlag(StorageJDBC.MODEL_ENABLED, modelIdentifier, true);
	}

	public static void setModelTrackingEnabled(ModelIdentifier enable, ModelIdentifier disable)
	{
		setModelFlag(StorageJDBC.MODEL_TRACKING, enable, true);
		setModelFlag(StorageJDBC.MODEL_TRACKING, disable, false);
	}

	/** Whether a model's instances are audited; true until disabled. */
	public static boolean isModelTrackingEnabled(ModelIdentifier modelIdentifier)
	{
		return getModelFlag(StorageJDBC.MODEL_TRACKING, modelIdentifier, true);
	}

	/** Instance logging is set per model id (every version); the identifiers carry no version. */
	public static void setModelInstanceLoggingEnabled(ModelIdentifier enable, ModelIdentifier disable)
	{
		setModelFlag(StorageJDBC.MODEL_INSTANCE_LOGGING, enable, true);
		setModelFlag(StorageJDBC.MODEL_INSTANCE_LOGGING, disable, false);
	}

	/** Whether the instances of a model id write their own log files; false until enabled. */
	public static boolean isModelInstanceLoggingEnabled(String modelId) throws ProcessException
	{
		// The version is null, so the database gives the newest row of the model, and the cache
		// key ends in |null.
		return getModelFlag(StorageJDBC.MODEL_INSTANCE_LOGGING, new ModelIdentifier(modelId, null), false);
	}

	/**
	 * A flag from memory, else from the database (then kept in memory), else the default; the
	 * default also when the database cannot be read.
	 */
	private static boolean getModelFlag(String flag, ModelIdentifier mid, boolean dflt)
	{
		// A missing or empty model id gives the default without touching memory or the database.
		if (mid == null || mid.getModelId() == null || mid.getModelId().isEmpty()) {
			return dflt;
		}
		// Key e.g. ENABLED|m1|2; a null version makes ENABLED|m1|null.
		String key = flag + '|' + mid.getModelId() + '|' + mid.getModelVersion();
		Boolean on = modelFlags.get(key);
		if (on == null) {
			try {
				on = StorageJDBC.getModelFlag(flag, mid);
			} catch (ISRuntimeException e) {
				// A failed read is not cached, so the next call tries the database again.
				return dflt;
			}
			// A model without row caches the default, so it is not read again until the flag is
			// set.
			on = on == null ? Boolean.valueOf(dflt) : on;
			modelFlags.put(key, on);
		}
		return on.booleanValue();
	}

	/**
	 * Sets a flag in memory and in the database; without version, for every version of the model.
	 * A database failure is logged and the flag kept in memory.
	 */
	private static void setModelFlag(String flag, ModelIdentifier mid, boolean on)
	{
		if (mid == null || mid.getModelId() == null || mid.getModelId().isEmpty()) {
			return;
		}
		// The prefix ends in |, so model m1 does not match the keys of m10.
		String prefix = flag + '|' + mid.getModelId() + '|';
		if (mid.getModelVersion() == null) {
			// A versionless set reaches every version in the database, so their cached entries are
			// removed and read again; e.g. TRACKING|m1|1 and TRACKING|m1|2 go and TRACKING|m1|null
			// is set.
			modelFlags.keySet().removeIf(key -> key.startsWith(prefix));
		}
		// Memory is set before the database, so after a failed write the flag still holds in
		// memory.
		modelFlags.put(prefix + mid.getModelVersion(), Boolean.valueOf(on));
		try {
			StorageJDBC.setModelFlag(flag, mid, on);
		} catch (ISRuntimeException e) {
			MessageLogger.exceptionGeneral(512, e, false, new Object[0]);
		}
	}
}
