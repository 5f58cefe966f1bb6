/*
 * Checks that an engine restart moves step queues stored in PRTQUEUE, and their events stored in
 * PRTQUEUECONTENT, into the step event queue that Storage.getStepEventTypes reads. migrate writes
 * the old rows for step S1 and restarts the engine through the admin service. tx builds a
 * transition event, position builds one queue position naming its event ids, and types lists the
 * event types now queued for S1 in sorted order.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** The engine's start (Migrate) moves the old PRTQUEUE/PRTQUEUECONTENT rows into PRTSTEPQUEUE and empties the old tables. */
class MigrateTest {

	static TransitionEvent tx(String pid, String from) throws Exception {
		TransitionEvent t = new TransitionEvent();
		// The source step sets the event type: an event from S0 is expected as TX-FROM-S0.
		t.setSourceStepId(from);
		t.setInstanceId(pid);
		t.setTargetStepId("S1");
		return t;
	}

	static IData position(String... eventIds) {
		IData d = IDataFactory.create();
		for (String id : eventIds)
			com.wm.data.IDataUtil.put(d.getCursor(), id, id);
		return d;
	}

	static String types(String pid) {
		// The type names are sorted through a TreeSet, so the order in which storage returns them
		// does not matter.
		return new TreeSet<>(Storage.getStepEventTypes(pid, "S1", null, false).keySet().stream().map(String::valueOf).toList()).toString();
	}

	/** Stores S1's old queue (its positions) and the events it names (id, source step) in the old tables, and restarts the engine. */
	static void migrate(String pid, IData[] positions, String[][] events) throws Exception {
		com.wm.app.prt.StepQueue old = new com.wm.app.prt.StepQueue();
		old.setIData(IDataFactory.create(new Object[][] { { "instanceId", pid }, { "stepId", "S1" }, { "queue", positions } }));
		// The old queue for S1 is stored as its IData form encoded with
		// IDataCodingUtil.wrappedBinEncode, and each event below is encoded the same way.
		Db.exec("insert into PRTQUEUE (INSTANCEID,STEPID,QUEUE) values (?,'S1',?)", pid, IDataCodingUtil.wrappedBinEncode(old));
		for (String[] e : events)
			Db.exec("insert into PRTQUEUECONTENT (INSTANCEID,EVENTID,EVENT) values (?,?,?)", pid, e[0], IDataCodingUtil.wrappedBinEncode(tx(pid, e[1])));
		// Shutdown followed by startup runs the engine's start again, which is where the move
		// happens.
		EngineTestSupport.admin("shutdown");
		EngineTestSupport.admin("startup");
	}

	@Test
	void movesQueuedEventsByPositionPastANullQueue() throws Exception {
		String pid = Db.pid();
		Storage.createProcessContext(pid, null, null, false);
		try {
			// A row for step A0 with a NULL queue goes in before S1's rows. The move must get past
			// it and still carry over S1.
			Db.exec("insert into PRTQUEUE (INSTANCEID,STEPID,QUEUE) values (?,'A0',NULL)", pid); // read first
			migrate(pid, new IData[] { position("e0", "e9"), position("e5") }, new String[][] { { "e0", "S0" }, { "e9", "S9" }, { "e5", "S5" } });

			// Only the first position's events, e0 and e9, are queued at first. e5 from the second
			// position appears once dequeueStepEvents has taken the first.
			assertEquals("[TX-FROM-S0, TX-FROM-S9]", types(pid));
			Storage.dequeueStepEvents(pid, "S1", false);
			assertEquals("[TX-FROM-S5]", types(pid));
			// After a successful move, both old tables hold no rows for this instance.
			assertEquals(0, Db.rows("PRTQUEUE", pid));
			assertEquals(0, Db.rows("PRTQUEUECONTENT", pid));
		} finally {
			// The old rows are deleted as well, for the case where the move left them in place.
			Storage.deleteProcess(pid);
			Db.exec("delete from PRTQUEUE where INSTANCEID = ?", pid);
			Db.exec("delete from PRTQUEUECONTENT where INSTANCEID = ?", pid);
		}
	}

	@Test
	void aFailedInsertKeepsTheOldTablesAndMovesNothing() throws Exception {
		String pid = Db.pid();
		Storage.createProcessContext(pid, null, null, false);
		try {
			// e1's event type (TX-FROM- and its source) does not fit PRTSTEPQUEUE.EVENTTYPE
			migrate(pid, new IData[] { position("e0", "e1") }, new String[][] { { "e0", "S0" }, { "e1", "S".repeat(300) } });

			assertEquals("[]", types(pid));
			// The old rows stay as they were: one queue row and both event rows.
			assertEquals(1, Db.rows("PRTQUEUE", pid));
			assertEquals(2, Db.rows("PRTQUEUECONTENT", pid));
		} finally {
			Storage.deleteProcess(pid);
			Db.exec("delete from PRTQUEUE where INSTANCEID = ?", pid);
			Db.exec("delete from PRTQUEUECONTENT where INSTANCEID = ?", pid);
		}
	}
}
