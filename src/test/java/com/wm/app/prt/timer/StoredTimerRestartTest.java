package com.wm.app.prt.timer;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Db;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.timer.TimerThread;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A process timer entry stored in PRTTIMERENTRY fires after a restart: the start's wake-up
 * (Storage.getNextExpiry + TimerThread.schedule, as wm.prt.admin:startup) lets the timer thread find
 * it, pop it and hand it to wm.prt.dispatch:handleTimeout. That service is replaced here by a probe
 * that records what it got and hands it on as the service does, to ProcessTimeout.handle, which
 * removes the entry.
 */
public class StoredTimerRestartTest {
	static final NSName HANDLER = NSName.create("wm.prt.dispatch:handleTimeout");
	/**
	 * Static because the probe is called as a static service method; each test clears it.
	 */
	static final BlockingQueue<String> handed = new LinkedBlockingQueue<>();
	/**
	 * The pid of the running test; entries of any other pid go to the replaced service, or are
	 * dropped when there was none.
	 */
	static volatile String watched;
	static volatile NSNode replaced;
	final String pid = Db.pid();
	PRTFragmentDef frag;
	ModelIdentifier mid;
	boolean ownTimerThread = TimerThread.getInProcess() == null;

	/** The probe standing in for wm.prt.dispatch:handleTimeout; another test's entries go to the service it replaced. */
	public static void handleTimeout(IData pipe) throws Exception {
		String pid = IDataUtil.getString(pipe.getCursor(), "ProcessInstanceID");
		if (!pid.equals(watched)) {
			if (replaced instanceof NSService svc) svc.invoke(pipe);
			return;
		}
		ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(pipe.getCursor(), "ProcessModelID"), IDataUtil.getString(pipe.getCursor(), "ProcessModelVersion"));
		try {
			ProcessTimeout.handle(mid, pid);
		} catch (Exception e) {
			// what the handling does after removing the entry belongs to the engine, not to the timer side
		} finally {
			// Recorded in the finally, so the hand-off is seen even when handle throws.
			handed.add(pid + " " + mid.getModelId() + " " + IDataUtil.getString(pipe.getCursor(), "Classification"));
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, NSNode> nodes() throws Exception {
		// Namespace's private node map is changed through reflection, putting the probe in the
		// service's place without deploying anything.
		Field f = Namespace.class.getDeclaredField("nodes");
		f.setAccessible(true);
		return (Map<String, NSNode>) f.get(Namespace.current());
	}

	@BeforeEach
	void persistentModelAndProbe() throws Exception {
		frag = new PRTFragmentDef();
		frag.setModelId("timerModel-" + UUID.randomUUID());
		frag.fragmentId = "F";
		// The model is not volatile, as the instance of a stored timer entry is.
		frag.volatileTracking = false;
		BaseStep start = new BaseStep();
		start.setStepId("A");
		start.setIsStart(true);
		frag.addStep(start);
		ModelIndexer.add(frag);
		mid = frag.getModelIdentifier();
		// Refreshed after the model is indexed, so the cache holds this model's settings.
		Storage.refreshQoSCache(mid);
		Storage.createProcessContext(pid, mid, null, false);
		handed.clear();
		watched = pid;
		// The lookup brings the service into the node map first, so put returns it and cleanup can
		// restore it.
		Namespace.current().findService(HANDLER); // the service, when there is one, is in the namespace
		replaced = nodes().put(HANDLER.getFullName(), new NSService(HANDLER, getClass().getMethod("handleTimeout", IData.class)));
	}

	@AfterEach
	void cleanup() throws Exception {
		// With no earlier service, the probe is removed; otherwise the earlier service is put
		// back.
		if (replaced == null) nodes().remove(HANDLER.getFullName());
		else nodes().put(HANDLER.getFullName(), replaced);
		Storage.deleteProcess(pid);
		Db.deleteAudit(pid); // of the failure ProcessTimeout.handle leads to
		ModelIndexer.remove(new FragmentIdentifier(mid, "F"));
		// Only a timer thread this test started is shut down.
		if (ownTimerThread && TimerThread.getInProcess() != null)
			TimerThread.getInProcess().shutdown();
	}

	TimerEntry storedEntry(long expires) {
		TimerEntry entry = new TimerEntry(pid, null, 0, mid, new Date(expires), Timeout.PROCESS_TIMEOUT_TYPE);
		StorageJDBC.setTimerEntry(entry);
		return entry;
	}

	@Test
	void storedEntryFiresAfterRestartOnceAndIsRemoved() throws Exception {
		// The expiry lies a minute in the past, so the entry is overdue at start.
		long expires = System.currentTimeMillis() - 60_000L; // ran out while the server was down
		storedEntry(expires);
		// Only the database copy is left, as after a restart.
		StorageMemory.cleanCache(pid, false); // nothing of the instance in memory after the restart
		TimerThread.initialiseInProcess(new Properties());
		Date next = Storage.getNextExpiry(0);
		// A wake-up later than the entry would let the thread sleep past it.
		assertTrue(next.getTime() <= expires, "the wake-up time covers the stored entry");
		TimerThread.getInProcess().schedule(next);

		assertEquals(pid + " " + mid.getModelId() + " processTimeout", handed.poll(10, TimeUnit.SECONDS));
		// ProcessTimeout.handle removed the stored row.
		assertEquals(0, Db.rows("PRTTIMERENTRY", pid));
		// A second wake-up now must not hand the removed entry on again.
		TimerThread.getInProcess().schedule(new Date());
		assertNull(handed.poll(500, TimeUnit.MILLISECONDS), "handed on once");
	}

	@Test
	void popHandsOnOnlyAStoredEntryOfAnInstanceStillRunning() throws Exception {
		// An hour ahead, so the timer thread never fires it; pop is called directly.
		long later = System.currentTimeMillis() + 3600_000L; // not due: popped here only
		TimerEntry entry = storedEntry(later);
		// With the entry removed, pop hands nothing on.
		Storage.removeTimerEntry(pid, null, 0, false, Timeout.PROCESS_TIMEOUT_TYPE); // cancelled before it fired
		Timeout.getTimeout(entry).pop();
		assertNull(handed.poll(300, TimeUnit.MILLISECONDS));

		storedEntry(later);
		StorageJDBC.updateProcessStatus(pid, ProcessStatus.STAT_DONE);
		Timeout.getTimeout(entry).pop();
		assertNull(handed.poll(300, TimeUnit.MILLISECONDS), "a completed instance ignores its timers");

		// Back to running: the same pop is now handed on.
		StorageJDBC.updateProcessStatus(pid, ProcessStatus.STAT_RUN);
		Timeout.getTimeout(entry).pop();
		assertEquals(pid + " " + mid.getModelId() + " processTimeout", handed.poll(10, TimeUnit.SECONDS));
	}
}
