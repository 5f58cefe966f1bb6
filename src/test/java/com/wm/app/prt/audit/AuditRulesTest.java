/*
 * Tests the audit rules by calling the audit classes directly against the test engine's database
 * and log files. Most tests build a QualityOfService per logging level with qos, run one logging
 * call per level through levels, and read back which levels left a row. The logged-field tests
 * build a step with step and a pipeline with doc, then read the stored values back with logged or
 * with AuditDb queries. Each test uses fresh instance ids from AuditDb.id, so rows left by other
 * tests never match. Tests that change shared engine state restore it in a finally block.
 */
package com.wm.app.prt.audit;

import static com.wm.app.prt.audit.AuditDb.column;
import static com.wm.app.prt.audit.AuditDb.id;
import static com.wm.app.prt.audit.AuditDb.rows;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.performance.InstanceCPUResult;
import com.wm.app.prt.performance.ModelPerformanceData;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the audit classes called directly: what each logging level keeps, the conversion
 * and trimming of logged fields, the performance results, and the error paths.
 */
class AuditRulesTest {
	/**
	 * Every QualityOfService and logged record here is for this model, so rows are told apart only
	 * by instance id.
	 */
	static final ModelIdentifier MID = new ModelIdentifier("AuditRules", "1");

	/**
	 * The engine and its database must be up before any audit call, once for the whole class.
	 */
	@BeforeAll
	static void host() {
		EngineTestSupport.start();
	}

	/**
	 * Only the logging level differs between calls, so a test can run one call at each level 1 to
	 * 5.
	 */
	static QualityOfService qos(int level) {
		QualityOfService q = new QualityOfService(MID);
		q.setLoggingLevel(level);
		return q;
	}

	/**
	 * Reads fields as (document, name, type) triples and passes the name twice; a trailing group
	 * of fewer than three is skipped by the i + 2 < length bound. For example, step(true, "Doc",
	 * "k", "0") adds one field k of document Doc with type 0.
	 */
	static BaseStep step(boolean start, String... fields) {
		BaseStep s = new BaseStep();
		s.setStepId("S");
		s.setIsStart(start);
		for (int i = 0; i + 2 < fields.length; i += 3)
			s.addLoggedField(fields[i + 1], fields[i + 1], fields[i], Integer.parseInt(fields[i + 2]), null, false, true);
		return s;
	}

	/**
	 * Pairs the arguments as key, value; an odd last argument is dropped because rows has
	 * kv.length / 2 entries.
	 */
	static IData doc(Object... kv) {
		Object[][] rows = new Object[kv.length / 2][];
		for (int i = 0; i < rows.length; i++) rows[i] = new Object[] { kv[2 * i], kv[2 * i + 1] };
		return IDataFactory.create(rows);
	}

	/** The levels (1 to 5) at which the call leaves a row in the table. */
	static String levels(String table, LevelCall call) throws Exception {
		// Each level gets its own id, so a row counted at level 4 cannot come from the call at
		// level 3.
		StringBuilder sb = new StringBuilder();
		for (int level = 1; level <= 5; level++) {
			String id = id();
			// The call gets the combined id with iteration 1, while rows queries the bare id, so
			// the audit code is expected to store the two parts separately.
			call.run(qos(level), id + ":1");
			// A result of "345" means rows appeared only at levels 3, 4 and 5.
			if (rows(table, id) > 0) sb.append(level);
		}
		return sb.toString();
	}

	/**
	 * Lets the lambdas passed to levels throw checked exceptions from the audit calls.
	 */
	interface LevelCall {
		void run(QualityOfService qos, String pid) throws Exception;
	}

	@Test
	void processRecordsAtTheirLevels() throws Exception {
		// The last boolean argument of logProcessStarted alone widens the levels from 3 to 5 to
		// all five.
		assertEquals("345", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logProcessStarted(q, pid, null, MID, false, false)));
		assertEquals("12345", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logProcessStarted(q, pid, null, MID, false, true)));
		assertEquals("5", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logSubProcessStarted(q, pid, null, MID)));
		assertEquals("345", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logProcessEnded(q, pid, null, MID)));
		assertEquals("2345", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logProcessFailed(q, pid, null, MID)));
		assertEquals("345", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logProcessSuspended(q, pid, null, MID)));
		assertEquals("5", levels("PRA_PROCESS", (q, pid) -> AuditProcess.logProcessInterrupted(q, pid, null, MID)));
		assertEquals("2345", levels("PRA_PROCESS_ACTION", (q, pid) -> AuditLogging.logProcessAction(q, pid, null, null, 10, "Administrator")));
	}

	@Test
	void stepRecordsAtTheirLevels() throws Exception {
		// Only the tenth argument differs from the next call; set to true the start is kept from
		// level 4, set to false only at level 5.
		assertEquals("45", levels("PRA_PROCESS_STEP", (q, pid) -> AuditStep.logStepStart(q, MID, pid, "S", 1, null, null, true, true, null, null)));
		assertEquals("5", levels("PRA_PROCESS_STEP", (q, pid) -> AuditStep.logStepStart(q, MID, pid, "S", 1, null, null, true, false, null, null)));
		assertEquals("5", levels("PRA_PROCESS_STEP", (q, pid) -> AuditStep.logStepWait(q, MID, pid, "S", 1, true, false, null)));
		assertEquals("2345", levels("PRA_PROCESS_STEP", (q, pid) -> AuditStep.logStepFail(q, MID, pid, "S", 1, null, true, null)));
		assertEquals("5", levels("PRA_PROCESS_STEP", (q, pid) -> AuditStep.logStepCanceled(q, MID, pid, "S", 1, null, true)));
		assertEquals("5", levels("PRA_PROCESS_STEP_LOOP", (q, pid) -> AuditStepLoop.logStepLoopStart(q, MID, pid, "S", 1, 1, null, null, true)));
		assertEquals("345", levels("PRA_STEP_TRANSITION", (q, pid) -> AuditLogging.logTransition(q, MID, pid, "S", "T", 1)));
		// With transition logging switched off, no level keeps the transition, so the result is
		// empty.
		assertEquals("", levels("PRA_STEP_TRANSITION", (q, pid) -> {
			q.setLogTransitions(false);
			AuditLogging.logTransition(q, MID, pid, "S", "T", 1);
		}));
	}

	@Test
	void loggedFieldsAtTheLevelsOfTheirStepsRecords() throws Exception {
		IData pipe = doc("Doc", doc("k", "v"));
		// At loop 0 the fields go with the step's record, start steps from level 4 and other steps
		// at 5; a loop number above 0 sends them to the loop table, kept only at 5.
		assertEquals("45", levels("PRA_STEP_LOGGEDFIELD", (q, pid) -> AuditCustomData.logStepFields(q, MID, pid, step(true, "Doc", "k", "0"), 1, 0, pipe, true)));
		assertEquals("5", levels("PRA_STEP_LOGGEDFIELD", (q, pid) -> AuditCustomData.logStepFields(q, MID, pid, step(false, "Doc", "k", "0"), 1, 0, pipe, true)));
		assertEquals("5", levels("PRA_STEP_LOOP_LOGGEDFIELD", (q, pid) -> AuditCustomData.logStepFields(q, MID, pid, step(true, "Doc", "k", "0"), 1, 2, pipe, true)));
		// output fields are the step's logged outputs only
		assertEquals("", levels("PRA_STEP_LOGGEDFIELD", (q, pid) -> AuditCustomData.logStepFields(q, MID, pid, step(true, "Doc", "k", "0"), 1, 0, pipe, false)));
	}

	/** Logs the fields (document, name, type triples) of Doc as step inputs; returns the values stored, string, number or date. */
	static List<String> logged(IData docValue, int loop, String... fields) {
		// Always logs at level 5 and as inputs of a start step, so every field is kept unless its
		// value cannot be converted.
		String id = id();
		AuditCustomData.logStepFields(qos(5), MID, id + ":1", step(true, fields), 1, loop, doc("Doc", docValue), true);
		// The coalesce returns whichever of the string, number or date columns was filled, and
		// ordering by AUDITID keeps the fields in the order they were logged.
		return column("select coalesce(STRINGVALUE, NUMBERVALUE, DATEVALUE) from " + (loop > 0 ? "PRA_STEP_LOOP_LOGGEDFIELD" : "PRA_STEP_LOGGEDFIELD")
				+ " where INSTANCEID = ? order by AUDITID", id);
	}

	@Test
	void loggedFieldsAreConvertedToTheirTypes() {
		// Seven fields but six expected values: the bad value given a date type is left without a
		// row. The Boolean is stored as its string "true" and the byte array as its text.
		IData d = doc("s", Boolean.TRUE, "n", "12.5", "l", Long.valueOf(7), "t", "2024-05-01 10:00:00.0", "ms", "0", "bad", "no date", "b", "bytes".getBytes());
		// The expected epoch value is built from Timestamp(0) in the local zone, so the test holds
		// in any time zone.
		assertEquals(List.of("true", "12.5", "7", "2024-05-01 10:00:00.000", new java.sql.Timestamp(0).toString().substring(0, 19) + ".000", "bytes"),
				logged(d, 0, "Doc", "s", "0", "Doc", "n", "1", "Doc", "l", "1", "Doc", "t", "2", "Doc", "ms", "2", "Doc", "bad", "2", "Doc", "b", "3"));
		// numbers of an array of any Number class, in a loop iteration too
		assertEquals(List.of("1", "2.5"), logged(doc("a", new Number[] { Integer.valueOf(1), Double.valueOf(2.5) }), 0, "Doc", "a", "1"));
		// Each array element becomes its own row, in the loop table here because the loop number
		// is 3.
		assertEquals(List.of("1", "2"), logged(doc("a", new Integer[] { 1, 2 }), 3, "Doc", "a", "1"));
		assertEquals(List.of("3"), logged(doc("a", Integer.valueOf(3)), 3, "Doc", "a", "1"));
	}

	@Test
	void stringValuesAndArrayElementsAreCutTo512Characters() throws Exception {
		// Longer than the 512-character limit in both places it is logged: as an array element and
		// as a plain string.
		String big = "y".repeat(600);
		String id = id();
		// Calls logCustomData directly with the step's logged inputs, without going through a
		// logging level.
		AuditCustomData.logCustomData(id + ":1", "S", 1, step(true, "Doc", "a", "0", "Doc", "s", "0").getLoggedInputs(), true,
				doc("Doc", doc("a", new String[] { "short", big }, "s", big)), true);
		// The short element keeps its 5 characters, and both long values are cut to exactly 512.
		assertEquals(List.of("5", "512", "512"), column("select length(STRINGVALUE) from PRA_STEP_LOGGEDFIELD where INSTANCEID = ? order by AUDITID", id));
		// the business data the collector gets is cut as well
		List<String> line = AuditJobsTest.lines("optimize.log", "InstanceID=" + id);
		assertEquals(1, line.size(), line.toString());
		// Containing 512 y's but not 513 proves the collector's copy was cut to the same limit.
		assertTrue(line.get(0).contains("y".repeat(512)) && !line.get(0).contains("y".repeat(513)), line.get(0));
	}

	@Test
	void aPartnerIdIsLoggedAsTheNameOfTheRoleWithThatProfileId() {
		// the ProfileID of each role document under ProcessData/Roles
		BaseStep s = new BaseStep();
		s.setStepId("S");
		// The fifth argument names the field SenderID, which is read from
		// PRTInternal/BizDocs/Order in the pipeline.
		s.addLoggedField("Sender", "Sender", "Order", 0, "SenderID", false, true);
		// SenderID P1 matches the Seller role's ProfileID, so its ProfileName Acme is stored, not
		// the raw id and not the Buyer's name.
		IData pipe = doc("ProcessData", doc("Roles", doc("Buyer", doc("ProfileID", "P0", "ProfileName", "Other"), "Seller", doc("ProfileID", "P1", "ProfileName", "Acme")),
				"PRTInternal", doc("BizDocs", doc("Order", doc("SenderID", "P1")))));
		String id = id();
		AuditCustomData.logStepFields(qos(5), MID, id + ":1", s, 1, 0, pipe, true);
		assertEquals(List.of("Acme"), column("select STRINGVALUE from PRA_STEP_LOGGEDFIELD where INSTANCEID = ?", id));
	}

	@Test
	void iterationsOfCombinedIds() {
		// The iteration is the number after the colon once surrounding spaces are trimmed; an id
		// without a colon counts as iteration 1.
		assertEquals(2, AuditLogging.getIteration(" abc:2 "));
		assertEquals(1, AuditLogging.getIteration("abc"));
		// Only the last segment is dropped, so an instance id can itself contain colons.
		assertEquals("a:b", AuditLogging.getProcessID("a:b:3"));
	}

	@Test
	void errorPathsLogAndGoOn() throws Exception {
		// no arguments array
		assertDoesNotThrow(() -> MessageLogger.exceptionGeneral(35, new Exception("registration"), false, (Object[]) null));
		// an instance that is not found gets no records and no exception
		String unknown = id();
		// The unknown id was never registered with a model, so the message cannot be tied to an
		// instance.
		assertDoesNotThrow(() -> AuditLogging.logActivityMessage(4, "b", "f", "u", doc("ProcessInstanceID", unknown, "ProcessIteration", "1", "TryCount", "1")));
		assertDoesNotThrow(() -> AuditLogging.logCustomId(unknown + ":1", "c"));
		assertEquals("", AuditDb.allRows(unknown));
		// without TryCount and ProcessIteration the message is kept without a step iteration
		String known = id();
		// Registering a model for the pid is what makes the instance known to the message logging.
		StorageMemory.addMidByPid(known + ":1", MID);
		AuditLogging.logActivityMessage(4, "b", "f", "u", doc("ProcessInstanceID", known + ":1"));
		// concat_ws skips null columns, so "1 b" means the instance iteration 1 came from the ":1"
		// suffix and no step iteration was stored.
		assertEquals(List.of("1 b"), column("select concat_ws(' ', INSTANCEITERATION, STEPITERATION, BRIEFMESSAGE) from PRA_STEP_MESSAGE where INSTANCEID = ?", known));
		// a TryCount that is no number is a service error of pub.prt.log
		assertThrows(ServiceException.class, () -> pub.prt.log.logActivityMessages(doc("EntryType", "Info", "BriefMessage", "b", "FullMessage", "f",
				"ProcessData", doc("ProcessInstanceID", known, "ProcessIteration", "1", "TryCount", "x"))));
		// Removes the registration so the model mapping does not outlive the test.
		StorageMemory.cleanCache(known + ":1", true);
	}

	@Test
	void theCollectorTakesNothingAfterShutdown() throws Exception {
		Properties props = new Properties();
		// The collector is started again from these properties in the finally block, so later
		// tests still have a running collector.
		props.setProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");
		String id = id();
		try {
			OptimizeLogging.shutdown();
			OptimizeLogging.logProcess(id + ":1", null, MID, 1);
			OptimizeLogging.logStep(id + ":1", "S", 1, 1);
			// Nothing in optimize.log, and nothing about the id in server.log either, so calls
			// after shutdown are dropped without logging an error.
			assertEquals(List.of(), AuditJobsTest.lines("optimize.log", "InstanceID=" + id));
			assertEquals(List.of(), AuditJobsTest.lines("server.log", id));
		} finally {
			OptimizeLogging.init(props);
		}
		OptimizeLogging.logProcess(id + ":1", null, MID, 1);
		// After init the same process call writes exactly one line again.
		assertEquals(1, AuditJobsTest.lines("optimize.log", "InstanceID=" + id).size());
	}

	@Test
	void aChildInstanceLeavesTheFileOfItsRootOpen() throws Exception {
		// the child writes into the root's file; its end does not close it
		ModelIdentifier mid = new ModelIdentifier("AuditRulesLog", "1");
		// Switches instance logging on for the model; the finally block switches it off again by
		// passing the id in the other argument position.
		Storage.setModelInstanceLoggingEnabled(new ModelIdentifier("AuditRulesLog", null), null);
		String root = id(), child = id();
		// The root's log file is named after the root's bare instance id.
		File file = new File(EngineTestSupport.HOME, "packages/WmPRT/log/" + root + ".log");
		try {
			StorageMemory.addMidByPid(root + ":1", mid);
			StorageMemory.addMidByPid(child + ":1", mid);
			ProcessData stack = new ProcessData();
			// The child's process stack names the root instance, which is how the child's lines
			// are routed into the root's file.
			stack.setRootInstance(root + ":1");
			StorageMemory.setProcessStack(child + ":1", stack);
			InstanceLogger.log(mid, root + ":1", 114, root + ":1");
			InstanceLogger.log(mid, child + ":1", 114, child + ":1");
			InstanceLogger.closeLogFile(mid, child + ":1");
			// The root's logger and appender are both named by its id; closing the child's log
			// must leave the root's appender attached.
			assertNotNull(LogManager.exists(root).getAppender(root));
			assertTrue(Files.readString(file.toPath()).contains(child), "the child's line is in the root's file");
			// No separate file was created for the child.
			assertTrue(!new File(file.getParentFile(), child + ".log").exists());
			InstanceLogger.closeLogFile(mid, root + ":1");
			// Only closing the root's log removes its appender.
			assertNull(LogManager.exists(root).getAppender(root));
		} finally {
			Storage.setModelInstanceLoggingEnabled(null, new ModelIdentifier("AuditRulesLog", null));
			StorageMemory.cleanCache(child + ":1", true);
			StorageMemory.cleanCache(root + ":1", true);
			file.delete();
		}
	}

	@Test
	void performanceResultsAreComputedFromTheTimesCollected() throws Exception {
		// Collection state and times are shared with the rest of the engine, so both are saved or
		// cleared here and put back in the finally block.
		boolean was = PerformanceCollector.isPerfCollectionEnabled();
		PerformanceCollector.clearTimes();
		try {
			ModelIdentifier a = new ModelIdentifier("AuditRulesPerf", "1");
			Date t0 = new Date(1_000_000L);
			PerformanceCollector.addInstanceStartTime("p1:1", a, t0);
			PerformanceCollector.addInstanceEndTime("p1:1", a, at(t0, 100));
			// p2 starts but never ends, so the count reads one instance plus one incomplete.
			PerformanceCollector.addInstanceStartTime("p2:1", a, t0);
			PerformanceCollector.addBizLogicStartTime("p1:1", "S", 1, a, t0);
			PerformanceCollector.addBizLogicEndTime("p1:1", "S", 1, a, at(t0, 40));
			PerformanceCollector.addTransitionStartTime("p1:1", "S-T", 1, a, at(t0, 50));
			PerformanceCollector.addTransitionEndTime("p1:1", "S-T", 1, a, at(t0, 70));
			PerformanceCollector.addInstanceCPUTime("p1:1", a, t0, at(t0, 100));
			// A CPU interval with a null end is incomplete and must add nothing to the totals.
			PerformanceCollector.addInstanceCPUTime("p1:1", a, at(t0, 200), null);
			IData out = IDataFactory.create();
			wm.prt.performance.getResults(out);
			IData instance = (IData) AuditJobsTest.get(out, "Instance");
			assertEquals("1   (1 incomplete)", field(instance, "Count"));
			assertEquals("100", field(instance, "Max [wall] (ms/instance)"));
			IData model = ((IData[]) AuditJobsTest.get(out, "Models"))[0];
			// instance 100 less business logic 40 is the engine's 60; with the transition's 20, 120
			assertEquals("AuditRulesPerf", field(model, "ModelID"));
			// Each share is of the 120 ms total: 40 / 120 = 33.33%, 20 / 120 = 16.67% and 60 / 120
			// = 50.00%.
			assertEquals("40   (33.33%)", field(model, "Business Logic Time [cpu] (ms)"));
			assertEquals("20   (16.67%)", field(model, "Transition Time [cpu] (ms)"));
			assertEquals("60   (50.00%)", field(model, "PE Time [cpu] (ms)"));
			assertEquals("120", field(model, "Total Time [cpu] (ms)"));
			// the incomplete interval adds nothing
			assertEquals("100", field(((IData[]) AuditJobsTest.get(out, "Instances"))[0], "Total Time [cpu] (ms)"));
			ConcurrentLinkedQueue<ModelPerformanceData> q = new ConcurrentLinkedQueue<>();
			// An instance whose only interval has no end computes a total of 0 rather than
			// failing.
			q.add(new ModelPerformanceData("p3:1", a, t0, null));
			assertEquals(0, ((InstanceCPUResult) InstanceCPUResult.computeInstanceCPUResultsByInstance(q).get("p3:1")).getTotalTime());
			// The value "yes" for enabled is refused with a service error.
			assertThrows(ServiceException.class, () -> wm.prt.performance.setCollection(doc("enabled", "yes")));
		} finally {
			PerformanceCollector.clearTimes();
			PerformanceCollector.setPerfCollectionEnabled(was);
		}
	}

	/**
	 * Dates at a fixed millisecond offset from t0 keep every duration in the performance test
	 * exact.
	 */
	static Date at(Date t0, long ms) {
		return new Date(t0.getTime() + ms);
	}

	static String field(IData d, String key) {
		// The cursor is destroyed once the value is read, since IData cursors must be released
		// after use.
		IDataCursor c = d.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}
}
