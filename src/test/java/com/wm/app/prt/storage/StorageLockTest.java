/*
 * Checks PRTPROCLOCK and PRTSTEPLOCK ownership by switching watt.prt.serverId to a or b before
 * each call and reading SERVERID back with holder(). Setup allows three immediate retries so that
 * a refused acquire throws quickly; tests that need waiting raise this to sixty one-second tries.
 * Teardown releases each server's locks in turn, deletes any lock rows whose id starts with pid,
 * restores the server id property and the default retry settings, and deletes the process.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.model.BaseStep;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Locks in PRTPROCLOCK and PRTSTEPLOCK between two servers sharing the ProcessEngine database. Both
 * servers are this JVM under two ids (watt.prt.serverId, read by StorageJDBC.getServerId at each call).
 */
class StorageLockTest {
	/**
	 * JUnit creates a fresh instance for each test method, so every test gets new server ids and a
	 * new pid.
	 */
	final String a = "srvA-" + UUID.randomUUID(), b = "srvB-" + UUID.randomUUID();
	/**
	 * Every lock id is built as pid + "||" + step, so restore can delete them all with a LIKE on
	 * pid.
	 */
	final String pid = Db.pid();
	String savedId;

	@BeforeEach
	void fewQuickRetries() {
		savedId = System.getProperty("watt.prt.serverId");
		// Three tries, so a refused acquisition throws without a long wait.
		retries(3, -1); // a negative interval retries at once
	}

	@AfterEach
	void restore() {
		// releaseAll only frees the calling server's locks (as the first test asserts), so both
		// ids take a turn.
		as(a);
		StorageProcLock.releaseAll();
		StorageStepLock.releaseAll();
		as(b);
		StorageProcLock.releaseAll();
		StorageStepLock.releaseAll();
		Db.exec("delete from PRTSTEPLOCK where LOCKID like ?", pid + "%");
		Db.exec("delete from PRTPROCLOCK where LOCKID like ?", pid + "%");
		if (savedId == null) System.clearProperty("watt.prt.serverId");
		else System.setProperty("watt.prt.serverId", savedId);
		StorageLock.init(new Properties()); // the defaults of prt.cnf
		Storage.deleteProcess(pid);
	}

	static void retries(int n, int seconds) {
		Properties p = new Properties();
		p.setProperty("watt.prt.maxdbretries", "" + n);
		p.setProperty("watt.prt.sleepInterval", "" + seconds);
		StorageLock.init(p);
	}

	static void as(String server) {
		System.setProperty("watt.prt.serverId", server);
	}

	/**
	 * Returns null when no row exists. The table name is concatenated in, since the tests pass
	 * only fixed table names.
	 */
	static String holder(String table, String lockId) {
		return Db.one("select SERVERID from " + table + " where LOCKID = ?", lockId);
	}

	@Test
	void processLockHeldByOneServerIsRefusedToTheOtherUntilReleased() throws Exception {
		String id = pid + "||(nostep)";
		as(a);
		StorageProcLock.acquire(id, null);
		assertTrue(StorageProcLock.isLocked(id));
		as(b);
		// b is refused once its three immediate tries are used up.
		assertThrows(ProcessException.class, () -> StorageProcLock.acquire(id, null));
		StorageProcLock.releaseAll(); // b's locks only
		// b's releaseAll left a's row in place.
		assertEquals(a, holder("PRTPROCLOCK", id));
		as(a);
		StorageProcLock.releaseAll();
		assertFalse(StorageProcLock.isLocked(id));
		as(b);
		StorageProcLock.acquire(id, null);
		assertEquals(b, holder("PRTPROCLOCK", id));
	}

	@Test
	void waitingServerGetsTheLockOnceTheHolderReleasesIt() throws Exception {
		String id = pid + "||S1";
		as(a);
		StorageStepLock.acquire(id);
		// Sixty tries one second apart, so b can wait for about a minute.
		retries(60, 1); // a try a second
		as(b);
		CompletableFuture<Void> waiter = CompletableFuture.runAsync(() -> {
			try {
				StorageStepLock.acquire(id);
			} catch (ProcessException e) {
				throw new RuntimeException(e);
			}
		});
		// After 300 ms the waiter is still blocked behind a's lock.
		assertThrows(TimeoutException.class, () -> waiter.get(300, TimeUnit.MILLISECONDS));
		StorageStepLock.release(id);
		// The waiter gets the lock on one of its next tries and finishes well within 10 s.
		waiter.get(10, TimeUnit.SECONDS);
		assertEquals(b, holder("PRTSTEPLOCK", id));
	}

	@Test
	void processLockExpiresAfterAnHour() throws Exception {
		String id = pid + "||old";
		as(a);
		StorageProcLock.acquire(id, null);
		assertFalse(StorageProcLock.isLockExpired(id));
		// Moves LOCKSTART back by 3,600,000 + 5,000 = 3,605,000 ms, just past one hour.
		Db.exec("update PRTPROCLOCK set LOCKSTART = ? where LOCKID = ?", new Timestamp(System.currentTimeMillis() - 3600_000L - 5000), id);
		assertTrue(StorageProcLock.isLockExpired(id));
		// A lock id with no row counts as not expired.
		assertFalse(StorageProcLock.isLockExpired(pid + "||none"));
	}

	@Test
	void stepLockOfAnotherServerIsNeitherTakenNorReleasedThroughStorage() throws Exception {
		as(a);
		StorageStepLock.acquire(pid + "||J1"); // the other server's Storage.setStepLocked
		as(b);
		// Through Storage, b is refused the step lock a holds.
		assertThrows(ProcessException.class, () -> Storage.setStepLocked(pid, "J1"));
		Storage.setStepUnlocked(pid, "J1");
		// Neither unlock nor cleanup removes a's row, as the next assertion confirms.
		Storage.cleanupStepLocks(pid);
		assertEquals(a, holder("PRTSTEPLOCK", pid + "||J1"));
		// b's own step lock is taken and released normally.
		Storage.setStepLocked(pid, "J2");
		Storage.setStepUnlocked(pid, "J2");
		assertFalse(StorageStepLock.isLocked(pid + "||J2"));
	}

	@Test
	void releaseAllOfAServerKeepsRunningMarkersWhichEveryServerSees() throws Exception {
		BaseStep step = new BaseStep();
		step.setStepId("S2");
		as(a);
		Storage.setActivityRunning(pid, step);
		Storage.setStepLocked(pid, "S3");
		// Frees a's step locks; the running marker for S2 set above is a separate record and
		// stays.
		StorageStepLock.releaseAll();
		assertFalse(StorageStepLock.isLocked(pid + "||S3"));
		as(b);
		assertTrue(Storage.isActivityRunning(pid, step));
		Storage.setActivityFinished(pid, step, true); // only the local record
		assertTrue(Storage.isActivityRunning(pid, step));
		// Passing false clears the marker that every server sees.
		Storage.setActivityFinished(pid, step, false);
		assertFalse(Storage.isActivityRunning(pid, step));
	}

	@Test
	void aStatusLockRefusedToOneServerLeavesTheHoldersRow() {
		Storage.createProcessContext(pid, null, null, false);
		as(a);
		// Passing true takes the status lock as a.
		ProcessStatus held = Storage.getStatus(pid, true, false);
		as(b);
		// Through getStatus a refusal surfaces as ISRuntimeException, not ProcessException, and
		// a's row stays.
		assertThrows(ISRuntimeException.class, () -> Storage.getStatus(pid, true, false));
		assertEquals(a, holder("PRTPROCLOCK", pid + "||(nostep)"));
		as(a);
		Storage.releaseStatus(held, false, false);
	}

	@Test
	void theEnginesStopAndStartReleaseTheLocksOfThisServerOnly() throws Exception {
		as(b);
		StorageStepLock.acquire(pid + "||S1");
		as(a);
		StorageProcLock.acquire(pid + "||(nostep)", null);
		// Shutdown frees a's process lock.
		EngineTestSupport.admin("shutdown");
		assertFalse(StorageProcLock.isLocked(pid + "||(nostep)"));
		StorageStepLock.acquire(pid + "||S2"); // left by this server when it died
		EngineTestSupport.admin("startup");
		// Startup frees the step lock a took while stopped, while b's lock survives both.
		assertFalse(StorageStepLock.isLocked(pid + "||S2"));
		assertEquals(b, holder("PRTSTEPLOCK", pid + "||S1"));
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void statusLockMakesASecondHolderWaitUntilReleased(boolean vol) throws Exception {
		Storage.createProcessContext(pid, null, null, vol);
		retries(60, 1); // a try a second
		ProcessStatus held = Storage.getStatus(pid, true, vol);
		// The second thread runs under the same server id, since the property is JVM-wide, yet it
		// must still wait for the status lock.
		CompletableFuture<Integer> second = CompletableFuture.supplyAsync(() -> {
			ProcessStatus st = Storage.getStatus(pid, true, vol);
			int seen = st.getStatus();
			Storage.releaseStatus(st, false, vol);
			return seen;
		});
		assertThrows(TimeoutException.class, () -> second.get(300, TimeUnit.MILLISECONDS));
		held.setStatus(ProcessStatus.STAT_SUSPD);
		// Passing true saves the changed status, so the waiting thread reads STAT_SUSPD.
		Storage.releaseStatus(held, true, vol);
		assertEquals(ProcessStatus.STAT_SUSPD, second.get(10, TimeUnit.SECONDS));
		// Once both holders have released, a non-locking read carries no lock and no row remains.
		assertNull(Storage.getStatus(pid, false, vol).getLock());
		assertFalse(StorageProcLock.isLocked(pid + "||(nostep)"));
	}
}
