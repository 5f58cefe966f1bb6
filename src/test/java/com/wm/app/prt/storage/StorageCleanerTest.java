/*
 * Checks which instances StorageCleaner.run removes, and that it removes each one from every
 * engine table at once or leaves it untouched. Before each test both retention fields are set to
 * one hour through reflection, and after each test they are put back. Each test builds instances
 * with instance(), which records them in pids, ages them by rewriting CURRENTTIME, runs the
 * cleaner and checks the survivors with kept(). Cleanup then deletes every recorded pid, whether
 * or not the cleaner already did.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.data.IDataFactory;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** StorageCleaner.run over persistent instances of each status (retention one hour, failed ones too). */
class StorageCleanerTest {
	/**
	 * instance() writes one row keyed by the pid into each of these tables. kept() also checks
	 * PRTINSTANCEITER, keyed by the audit process id, so a whole instance spans TABLES.length + 1
	 * = 7 tables.
	 */
	static final String[] TABLES = { "PRTPROCESS", "PRTSTEPSTATE", "PRTSTEPSUSPENSION", "WMPRTSTORE", "PRTTIMERENTRY", "WMPRTXREF" };
	/**
	 * Two days in milliseconds (2 × 86,400,000 = 172,800,000), far past the one-hour retention.
	 */
	static final long OLD = 2 * 86400_000L;
	/**
	 * Maps a name to its pid in insertion order. The survivors string in the first test follows
	 * this order.
	 */
	final Map<String, String> pids = new LinkedHashMap<>();
	long savedExpire, savedFailedExpire;

	@BeforeEach
	void oneHourRetention() throws Exception {
		// The old values are returned and kept, because the fields are static and would otherwise
		// stay at one hour for later tests in the same JVM.
		savedExpire = expire("processExpire", 3600_000L);
		savedFailedExpire = expire("failedProcessExpire", 3600_000L);
	}

	@AfterEach
	void cleanup() throws Exception {
		expire("processExpire", savedExpire);
		expire("failedProcessExpire", savedFailedExpire);
		pids.values().forEach(Storage::deleteProcess);
		// PRTINSTANCEITER rows are keyed by the audit process id rather than the pid, so they are
		// deleted by that key.
		pids.values().forEach(p -> Db.exec("delete from PRTINSTANCEITER where INSTANCEID = ?", AuditLogging.getProcessID(p)));
	}

	/**
	 * Swaps a private static long of StorageCleaner and returns its previous value; the null
	 * target is valid only because the field is static.
	 */
	static long expire(String field, long ms) throws Exception {
		Field f = StorageCleaner.class.getDeclaredField(field);
		f.setAccessible(true);
		long old = f.getLong(null);
		f.setLong(null, ms);
		return old;
	}

	/** A persistent instance with a row in each engine table, last changed age ms ago. */
	String instance(String name, int status, long age) {
		String pid = Db.pid();
		pids.put(name, pid);
		Storage.createProcessContext(pid, new ModelIdentifier("cleanModel", "1"), null, false);
		Storage.saveStepState(new StepState(pid, "S1"), false);
		Storage.pushSuspensionList(pid, null, "S1");
		StorageJDBC.updateTrack(pid, 1);
		// The iteration row uses the audit process id, matching what kept() and cleanup look up.
		StorageJDBC.saveIteration(AuditLogging.getProcessID(pid), 1);
		// The timer's expiry is an hour in the future.
		Storage.setTimerEntry(new TimerEntry(pid, "S1", 1, null, new Date(System.currentTimeMillis() + 3600_000L), Timeout.STEP_TIMEOUT_TYPE), false);
		Db.exec("insert into WMPRTXREF (EXTERNALID,XREFGROUP,INSTANCEID) values (?,0,?)", "cid-" + pid, pid);
		StorageJDBC.updateProcessStatus(pid, status);
		// Backdated after every other write. With age 60,000 the row is one minute old, under the
		// 3,600,000 ms retention, while OLD makes it two days old.
		Db.exec("update PRTPROCESS set CURRENTTIME = ? where INSTANCEID = ?", new Timestamp(System.currentTimeMillis() - age), pid);
		return pid;
	}

	static boolean kept(String pid) {
		int tables = 0;
		// signum turns each row count into 0 or 1, so a table counts once however many rows it
		// holds.
		for (String table : TABLES)
			tables += Integer.signum(Db.rows(table, pid));
		tables += Integer.signum(Db.rows("PRTINSTANCEITER", AuditLogging.getProcessID(pid)));
		// A sum other than 0 or 7 means a partial delete. For example, if PRTPROCESS were gone but
		// WMPRTXREF remained, the sum would be 6 and the assertion would fail.
		assertTrue(tables == 0 || tables == TABLES.length + 1, pid + " partly removed: " + tables);
		return tables > 0;
	}

	@Test
	void removesOldCompletedAndFailedInstancesAndKeepsTheOthers() {
		instance("done", ProcessStatus.STAT_DONE, OLD);
		instance("cancelled", ProcessStatus.STAT_CANCD, OLD);
		instance("failed", ProcessStatus.STAT_FAILD, OLD);
		// Running and suspended instances are as old as the removed ones, so only their status
		// keeps them.
		instance("running", ProcessStatus.STAT_RUN, OLD);
		instance("suspended", ProcessStatus.STAT_SUSPD, OLD);
		instance("recently done", ProcessStatus.STAT_DONE, 60_000L);
		// a cleaner lock that a dead server left over an hour ago does not stop the run
		Db.exec("insert ignore into PRTPROCLOCK (LOCKID,LOCKSTART,SERVERID) values (?,?,'dead')", StorageCleaner.LOCK_ID,
				new Timestamp(System.currentTimeMillis() - 2 * 3600_000L));
		new StorageCleaner().run();
		StringBuilder left = new StringBuilder();
		pids.forEach((name, pid) -> left.append(kept(pid) ? name + "," : ""));
		assertEquals("running,suspended,recently done,", left.toString());
		// After the run no lock is held under the cleaner's id, including the row planted for the
		// dead server.
		assertFalse(StorageProcLock.isLocked(StorageCleaner.LOCK_ID));
	}

	@Test
	void theIterationRowOfAnEngineInstanceGoesWithItWhenItIsOldAndDoneOnly() throws Exception {
		PRTFragmentDef m = EngineTestSupport.model("CleanerTest", false);
		BaseStep a = EngineTestSupport.step("A", "EngineTest.Steps:Record");
		a.setIsStart(true);
		a.addInputPublish("Doc", "CleanerTest:Doc", false);
		m.addStep(a);
		EngineTestSupport.start();
		EngineTestSupport.deploy(m);
		for (String name : new String[] { "done", "running" }) {
			String key = UUID.randomUUID().toString();
			EngineTestSupport.publish("CleanerTest:Doc", IDataFactory.create(new Object[][] { { "key", key } }));
			String inst = EngineTestSupport.awaitRun("CleanerTest", "A", key);
			EngineTestSupport.awaitStatus(inst, EngineTestSupport.COMPLETED);
			// The engine's PRTPROCESS row for this instance is keyed by the instance id plus ":1",
			// the same key the backdating update uses.
			pids.put(name, inst + ":1");
			Db.exec("update PRTPROCESS set CURRENTTIME = ? where INSTANCEID = ?", new Timestamp(System.currentTimeMillis() - OLD), inst + ":1");
		}
		// Switches the second completed instance back to running, so that age alone does not make
		// it removable.
		StorageJDBC.updateProcessStatus(pids.get("running"), ProcessStatus.STAT_RUN);
		new StorageCleaner().run();
		assertEquals(0, Db.rows("PRTPROCESS", pids.get("done")));
		assertEquals(0, Db.rows("PRTINSTANCEITER", AuditLogging.getProcessID(pids.get("done"))));
		assertEquals(1, Db.rows("PRTINSTANCEITER", AuditLogging.getProcessID(pids.get("running"))));
	}

	@Test
	void failedInstancesStayWhenTheirExpiryIsZero() throws Exception {
		// With a zero failed expiry the test expects failed instances to stay, while done ones of
		// the same age go.
		expire("failedProcessExpire", 0);
		String failed = instance("failed", ProcessStatus.STAT_FAILD, OLD);
		String done = instance("done", ProcessStatus.STAT_DONE, OLD);
		new StorageCleaner().run();
		assertTrue(kept(failed));
		assertFalse(kept(done));
	}

	@Test
	void volatileCorrelationsOfLiveInstancesSurviveTheRun() throws Exception {
		String live = Db.pid(), gone = Db.pid();
		pids.put("live", live);
		pids.put("gone", gone);
		// Only the live pid gets a volatile context. The gone pid has a mapping but no instance.
		Storage.createProcessContext(live, null, null, true);
		CrossRef.map(CrossRef.GROUP_IS, "vc-" + live, live, false, true, null);
		CrossRef.map(CrossRef.GROUP_IS, "vc-" + gone, gone, false, true, null); // an instance no longer in memory
		new StorageCleaner().run();
		// The live instance's correlation still resolves to its pid, while the orphan's lookup
		// returns null.
		assertEquals(live, CrossRef.lookup(CrossRef.GROUP_IS, "vc-" + live, true).pid);
		assertNull(CrossRef.lookup(CrossRef.GROUP_IS, "vc-" + gone, true));
	}
}
