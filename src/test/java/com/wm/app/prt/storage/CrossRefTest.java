/*
 * Checks CrossRef, which maps an external id within a group to a process instance id, both in
 * memory (volatile) and in the WMPRTXREF table. Each test instance uses a fresh external id and
 * records the instance ids it creates. Cleanup deletes those processes, then every WMPRTXREF row
 * whose external id starts with that id. The parameterized tests run once per store under the same
 * assertions, and the last two check how transmit-group mappings show up as custom ids.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.audit.AuditLogging;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** CrossRef correlations (external id of a group to an instance), in memory and in WMPRTXREF. */
class CrossRefTest {
	/**
	 * The random suffix keeps rows left by other runs out of reach of this test's like pattern.
	 */
	final String eid = "eid-" + UUID.randomUUID();
	final List<String> pids = new ArrayList<>();

	@AfterEach
	void cleanup() {
		pids.forEach(Storage::deleteProcess);
		// The pattern eid% also removes the suffixed ids a, b and c used by the unmap test.
		Db.exec("delete from WMPRTXREF where EXTERNALID like ?", eid + "%");
	}

	/** A new instance id with a (persistent) process row, so no cleaner takes its correlations for orphans. */
	String pid() {
		String pid = Db.pid();
		pids.add(pid);
		Storage.createProcessContext(pid, null, null, false);
		return pid;
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void mapLookupReplaceAndUnmap(boolean vol) throws Exception {
		String p1 = pid(), p2 = pid();
		// The fifth argument picks the volatile store. A first mapping reports isnewpid true for
		// the given pid.
		CrossRef.Result r = CrossRef.map(CrossRef.GROUP_IS, eid, p1, false, vol, null);
		assertEquals(p1 + " true", r.pid + " " + r.isnewpid);
		assertEquals(p1, CrossRef.lookup(CrossRef.GROUP_IS, eid, vol).pid);
		r = CrossRef.map(CrossRef.GROUP_IS, eid, p2, false, vol, null); // mapped already: kept
		assertEquals(p1 + " false", r.pid + " " + r.isnewpid);
		r = CrossRef.map(CrossRef.GROUP_IS, eid, p2, true, vol, null); // replaced, and committed
		assertEquals(p2 + " true", r.pid + " " + r.isnewpid);
		assertEquals(p2, CrossRef.lookup(CrossRef.GROUP_IS, eid, vol).pid);
		// Only the persistent store writes a WMPRTXREF row: the count is 1 when vol is false and 0
		// when it is true.
		assertEquals(vol ? 0 : 1, Db.rows("WMPRTXREF", p2));
		// unmap reports true when it removed a mapping, and the following lookup then returns null
		// rather than a result.
		assertTrue(CrossRef.unmap(p2, vol));
		assertNull(CrossRef.lookup(CrossRef.GROUP_IS, eid, vol));
		// A second unmap of the same instance must report false, checked here for the persistent
		// store.
		if (!vol)
			assertFalse(CrossRef.unmap(p2, false), "nothing left to remove");
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void mapWithoutPidCreatesANewInstanceId(boolean vol) throws Exception {
		// A null pid makes map create an instance id, which is registered for cleanup at once.
		CrossRef.Result r = CrossRef.map(CrossRef.GROUP_IS, eid, null, false, vol, null);
		pids.add(r.pid);
		assertTrue(r.isnewpid);
		// AuditLogging reads iteration 1 from the created id, matching the :1 form that Db.pid
		// gives.
		assertEquals(1, AuditLogging.getIteration(r.pid));
		assertEquals(r.pid, CrossRef.lookup(CrossRef.GROUP_IS, eid, vol).pid);
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void unmapRemovesEveryCorrelationOfExactlyThatInstance(boolean vol) throws Exception {
		// p1 is a leading part of p10, so unmapping p1 must match the whole id. p10's mapping must
		// survive while both of p1's go.
		String plain = UUID.randomUUID().toString(), p1 = plain + ":1", p10 = plain + ":10";
		for (String p : new String[] { p1, p10 }) {
			pids.add(p);
			Storage.createProcessContext(p, null, null, false);
		}
		CrossRef.map(CrossRef.GROUP_IS, eid + "a", p1, false, vol, null);
		CrossRef.map(CrossRef.GROUP_IS, eid + "b", p1, false, vol, null);
		CrossRef.map(CrossRef.GROUP_IS, eid + "c", p10, false, vol, null);
		assertTrue(CrossRef.unmap(p1, vol));
		assertNull(CrossRef.lookup(CrossRef.GROUP_IS, eid + "a", vol));
		assertNull(CrossRef.lookup(CrossRef.GROUP_IS, eid + "b", vol));
		assertEquals(p10, CrossRef.lookup(CrossRef.GROUP_IS, eid + "c", vol).pid);
	}

	@Test
	void groupsKeepTheirOwnCorrelationsAndTransmitIdsBecomeCustomIds() throws Exception {
		String isPid = pid(), tnPid = pid();
		CrossRef.map(CrossRef.GROUP_IS, eid, isPid, false, false, null);
		CrossRef.map(CrossRef.GROUP_TN, eid, tnPid, false, false, null);
		assertEquals(isPid, CrossRef.lookup(CrossRef.GROUP_IS, eid, false).pid);
		assertEquals(tnPid, CrossRef.lookup(CrossRef.GROUP_TN, eid, false).pid);
		// Only the transmit-group instance is returned for the external id, though the same id is
		// also mapped in the IS group.
		assertArrayEquals(new String[] { tnPid }, CrossRef.getPidFromCid(eid));
		// The memory cache of tnPid is cleared first, so the custom id below has to be found
		// without what map left in memory.
		StorageMemory.cleanCache(tnPid, false);
		assertEquals(eid, Storage.getCustomID(tnPid));
		// The same external id mapped in the IS group gives no custom id.
		assertNull(Storage.getCustomID(isPid));
	}

	@Test
	void transmitIdOfAVolatileInstanceIsItsCustomId() throws Exception {
		String pid = Db.pid();
		pids.add(pid);
		// The last argument makes this a volatile instance, paired below with a volatile mapping.
		Storage.createProcessContext(pid, null, null, true);
		CrossRef.map(CrossRef.GROUP_TN, eid, pid, false, true, null);
		assertEquals(eid, Storage.getCustomID(pid));
		// No table row is written, yet the custom id is still found.
		assertEquals(0, Db.rows("WMPRTXREF", pid));
	}
}
