/*
 * Writes each part of an instance through Storage and reads it back. The parameterized tests run
 * once volatile and once persistent. decache() drops the memory copy of a persistent instance, so
 * reads after it come from the database. Other tests cover how timer entries are keyed, the next
 * expiry taken across memory and database, and whether deleteProcess removes every persistent row.
 * Each test deletes its pids in finally.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Process context, step state, queued events and timer entries through Storage, volatile (memory) and persistent (ProcessEngine). */
class StorageRoundTripTest {
	static final ModelIdentifier MID = new ModelIdentifier("rtModel", "1");
	/**
	 * These are the tables the persistent run of the first test must fill with rows, and
	 * deleteProcess must empty.
	 */
	static final String[] TABLES = { "PRTPROCESS", "PRTSTEPSTATE", "PRTSTEPQUEUE", "PRTTIMERENTRY" };

	/**
	 * Builds a transition from 'from' to S2 whose pipe holds x, so that queued events can be told
	 * apart after reading them back.
	 */
	static TransitionEvent tx(String pid, String from, String x) throws Exception {
		TransitionEvent t = new TransitionEvent();
		t.setSourceStepId(from);
		t.setInstanceId(pid);
		t.setTargetStepId("S2");
		IData pipe = IDataFactory.create();
		IDataUtil.put(pipe.getCursor(), "x", x);
		t.setPipe(pipe);
		return t;
	}

	/** Drops the memory cache of a persistent instance, so what follows is read from the database. */
	static void decache(String pid, boolean vol) {
		// A volatile instance lives only in memory, so clearing its cache would lose it. Only
		// persistent instances are cleared.
		if (!vol) StorageMemory.cleanCache(pid, false);
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void contextStepStateEventAndTimerReadBack(boolean vol) throws Exception {
		String pid = Db.pid();
		try {
			ProcessData stack = new ProcessData("root", new String[] { "parent:1" }, new ModelIdentifier("pm", "2"), new String[] { "PS1" },
					ProcessData.STEP_TYPE_CALL_ACTIVITY, new String[] { "docA" }, 3, false, new Integer[] { 4 }, new Integer[] { 5 }, 2,
					new Date(1000000000000L), false);
			stack.setCustomID("cust");
			Storage.createProcessContext(pid, MID, stack, vol);
			decache(pid, vol);
			ProcessData back = Storage.getProcessStack(pid, vol);
			// All fields are joined into one string, so a mismatch shows which field differs.
			assertEquals("root parent:1 PS1 docA 3 4 5 2 1000000000000 cust", String.join(" ", back.getRootInstance(), back.getParentInstance(),
					back.getParentStep(), back.getRequiredDocs()[0], "" + back.getSubprocessIndex(), "" + back.getParentSubprocessStepIter(),
					"" + back.getParentSubprocessLoopIter(), "" + back.getRetryCount(), "" + back.getCreateTime().getTime(), back.getCustomID()));
			assertEquals(MID, Storage.getModelId(pid));
			// A newly created context starts as running.
			assertEquals("STAT_RUNNING", Storage.getStatus(pid, false, vol).toString());

			StepState state = Storage.getStepState(pid, "S1", vol);
			state.setTryCount(3);
			state.setLoopCounter(2);
			// A mutable HashMap copy is used, since Map.of gives an immutable map.
			state.setJoinState(new java.util.HashMap(Map.of("A", Boolean.TRUE)));
			Storage.saveStepState(state, vol);
			decache(pid, vol);
			StepState st = Storage.getStepState(pid, "S1", vol);
			assertEquals("3/2/{A=true}", st.getTryCount() + "/" + st.getLoopCounter() + "/" + st.getJoinState());

			Storage.enqueueStepEvent(pid, "S2", tx(pid, "S0", "1"), vol);
			Storage.enqueueStepEvent(pid, "S2", tx(pid, "S0", "2"), vol); // same identifier: queued behind the first
			Storage.enqueueStepEvent(pid, "S2", tx(pid, "S9", "3"), vol);
			// Events are grouped by type per source step. The two S0 events form one queue and the
			// S9 event another, so two types show.
			assertEquals("[TX-FROM-S0, TX-FROM-S9]", types(pid, vol));
			// Only the head of each queue is returned, x=1 and x=3. TreeSets make the comparison
			// independent of order.
			List<Event> head = Storage.getStepEventData(pid, "S2", null, null, vol);
			assertEquals(new TreeSet<>(List.of("1", "3")), new TreeSet<>(head.stream().map(e -> IDataUtil.getString(((TransitionEvent) e).getPipe().getCursor(), "x")).toList()));
			// Dequeues each head. The S9 queue empties and S0's second event, x=2, moves up.
			Storage.dequeueStepEvents(pid, "S2", vol);
			assertEquals("[TX-FROM-S0]", types(pid, vol));
			assertEquals("2", IDataUtil.getString(((TransitionEvent) Storage.getStepEventData(pid, "S2", null, null, vol).get(0)).getPipe().getCursor(), "x"));
			Storage.dequeueStepEvents(pid, "S2", vol);
			assertEquals("[]", types(pid, vol));
			Storage.enqueueStepEvent(pid, "S2", tx(pid, "S0", "4"), vol); // left for the table checks below

			Date exp = new Date(System.currentTimeMillis() + 3600_000L);
			// A process timer has a null step and iteration 0.
			Storage.setTimerEntry(new TimerEntry(pid, null, 0, MID, exp, Timeout.PROCESS_TIMEOUT_TYPE), vol);
			TimerEntry te = Storage.getTimerEntry(pid, null, 0, vol, Timeout.PROCESS_TIMEOUT_TYPE);
			assertEquals(pid + " " + MID + " " + exp.getTime(), te.getProcessId() + " " + te.getModelIdentifier() + " " + te.getExpires().getTime());
			assertInstanceOf(ProcessTimeout.class, Timeout.getTimeout(te), "the timer thread picks the Timeout by the stored type");

			// the volatile path never writes to the database; the persistent one writes every part
			for (String table : TABLES)
				assertEquals(vol ? 0 : 1, Integer.signum(Db.rows(table, pid)), table);

			Storage.removeTimerEntry(pid, null, 0, vol, Timeout.PROCESS_TIMEOUT_TYPE);
			// After removal the lookup returns null rather than an empty entry.
			assertNull(Storage.getTimerEntry(pid, null, 0, vol, Timeout.PROCESS_TIMEOUT_TYPE));
		} finally {
			Storage.deleteProcess(pid);
		}
		// After deletion no stack remains, in either mode.
		assertNull(Storage.getProcessStack(pid, vol));
		for (String table : TABLES)
			assertEquals(0, Db.rows(table, pid), table);
	}

	static String types(String pid, boolean vol) {
		// Sorts the event type keys into a string such as "[TX-FROM-S0, TX-FROM-S9]".
		return new TreeSet<>(Storage.getStepEventTypes(pid, "S2", null, vol).keySet().stream().map(String::valueOf).toList()).toString();
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void stepTimerEntriesAreKeyedByIterationAndTypeAndNeedAnExpiry(boolean vol) {
		String pid = Db.pid();
		Date exp = new Date(System.currentTimeMillis() + 3600_000L);
		Storage.createProcessContext(pid, MID, null, vol);
		try {
			Storage.setTimerEntry(new TimerEntry(pid, "S1", 1, MID, exp, Timeout.STEP_TIMEOUT_TYPE), vol);
			// The same step at iteration 2, expiring 5 ms later, so the entries can be told apart.
			Storage.setTimerEntry(new TimerEntry(pid, "S1", 2, MID, new Date(exp.getTime() + 5), Timeout.STEP_TIMEOUT_TYPE), vol);
			Storage.setTimerEntry(new TimerEntry(pid, "S2", 1, MID, null, Timeout.STEP_TIMEOUT_TYPE), vol); // could never fire
			assertEquals(exp.getTime() + 5, Storage.getTimerEntry(pid, "S1", 2, vol, Timeout.STEP_TIMEOUT_TYPE).getExpires().getTime());
			// The same step and iteration under the join type find nothing, since the type is part
			// of the key.
			assertFalse(Storage.hasTimerEntry(pid, "S1", 1, vol, Timeout.JOIN_TIMEOUT_TYPE));
			// The entry saved with a null expiry is not found.
			assertFalse(Storage.hasTimerEntry(pid, "S2", 1, vol, Timeout.STEP_TIMEOUT_TYPE));
			Storage.removeTimerEntry(pid, "S1", 1, vol, Timeout.STEP_TIMEOUT_TYPE);
			assertFalse(Storage.hasTimerEntry(pid, "S1", 1, vol, Timeout.STEP_TIMEOUT_TYPE));
			assertTrue(Storage.hasTimerEntry(pid, "S1", 2, vol, Timeout.STEP_TIMEOUT_TYPE));
		} finally {
			Storage.deleteProcess(pid);
		}
	}

	@Test
	void nextExpiryIsTheEarliestOfMemoryAndDatabase() {
		long far = 7258118400000L; // 2200-01-01, after any other test's entries
		// vpid gets no context; its timer exists only in memory, while dpid's timer is in the
		// database.
		String vpid = Db.pid(), dpid = Db.pid();
		Storage.createProcessContext(dpid, MID, null, false);
		try {
			Storage.setTimerEntry(new TimerEntry(vpid, null, 0, MID, new Date(far + 2000), Timeout.PROCESS_TIMEOUT_TYPE), true);
			Storage.setTimerEntry(new TimerEntry(dpid, null, 0, MID, new Date(far + 3000), Timeout.PROCESS_TIMEOUT_TYPE), false);
			// Only expiries after the argument count. From far the memory entry at far+2000 is
			// first; from far+2001 only the database entry at far+3000 is left.
			assertEquals(far + 2000, Storage.getNextExpiry(far).getTime());
			assertEquals(far + 3000, Storage.getNextExpiry(far + 2001).getTime());
			Storage.removeTimerEntry(vpid, null, 0, true, Timeout.PROCESS_TIMEOUT_TYPE);
			Storage.setTimerEntry(new TimerEntry(dpid, null, 0, MID, new Date(far + 1000), Timeout.PROCESS_TIMEOUT_TYPE), false); // replaces
			assertEquals(far + 1000, Storage.getNextExpiry(far).getTime());
			// One row confirms the second set replaced the first instead of adding to it.
			assertEquals(1, Db.rows("PRTTIMERENTRY", dpid));
		} finally {
			Storage.deleteProcess(vpid);
			Storage.deleteProcess(dpid);
		}
		// With both pids deleted nothing remains after far.
		assertNull(Storage.getNextExpiry(far));
	}

	@Test
	void deleteProcessRemovesEveryRowOfThePersistentInstance() {
		String pid = Db.pid();
		Storage.createProcessContext(pid, MID, null, false);
		Storage.saveStepState(new StepState(pid, "S1"), false);
		Storage.pushSuspensionList(pid, null, "S1");
		StorageJDBC.updateTrack(pid, 2);
		Storage.setTimerEntry(new TimerEntry(pid, "S1", 1, MID, new Date(), Timeout.STEP_TIMEOUT_TYPE), false);
		Db.exec("insert into WMPRTXREF (EXTERNALID,XREFGROUP,INSTANCEID) values (?,0,?)", "x-" + pid, pid);
		// The same tables that StorageCleanerTest checks for a whole instance.
		String[] tables = { "PRTPROCESS", "PRTSTEPSTATE", "PRTSTEPSUSPENSION", "WMPRTSTORE", "PRTTIMERENTRY", "WMPRTXREF" };
		for (String table : tables)
			assertEquals(1, Db.rows(table, pid), table);
		Storage.deleteProcess(pid);
		for (String table : tables)
			assertEquals(0, Db.rows(table, pid), table);
		assertNull(Storage.getModelId(pid));
	}
}
