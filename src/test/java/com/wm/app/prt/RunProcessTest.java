package com.wm.app.prt;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.test.TestModels;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Running a process from a published document, through the host and the engine as
 * the start joins them: the sample package's SplitAndJoin (joins) and ISReceive (correlation)
 * models, and models built here whose steps are EngineTest.Steps services.
 */
class RunProcessTest {
	/**
	 * There are 18 steps. They are compared sorted because parallel branches record in no fixed
	 * order.
	 */
	static final List<String> SPLIT_AND_JOIN_STEPS = List.of("A", "B1", "B2", "B3", "B4", "B5", "B6", "C1", "C2", "D", "E1", "E2", "F1", "F2", "F3",
			"F4", "F5", "F6");

	@BeforeAll
	static void startAndDeploy() throws Exception {
		start();
		// SplitAndJoin, persisted, on its own document type
		PRTFragmentDef db = TestModels.getSplitAndJoin()[0];
		db.setModelId("EngineTestPersisted");
		db.triggerName = "EngineTestPersisted:trigger";
		db.volatileTracking = false;
		// The input is looked up by the sample's document type before it is renamed.
		db.getStep("A").getPublishedDocInputDef("SplitAndJoin:doctype1").docType = "EngineTest.Docs:Persisted";
		deploy(db);

		// S takes P when Doc/amount > 100, else Q (the transition without condition)
		PRTFragmentDef cond = model("EngineTestCond", true);
		BaseStep s = startStep("S", "EngineTest.Steps:Record", "EngineTest.Docs:Cond");
		s.addOutputTransition("Server1", "P", "%Doc/amount% > 100", null);
		s.addOutputTransition("Server1", "Q", null, null);
		cond.addStep(s);
		cond.addStep(after("P", "S", "EngineTest.Steps:Record"));
		cond.addStep(after("Q", "S", "EngineTest.Steps:Record"));
		deploy(cond);

		// R fails twice with the retryable exception, retried up to 3 times 10 ms apart
		PRTFragmentDef retry = model("EngineTestRetry", true);
		s = startStep("R", "EngineTest.Steps:Flaky", "EngineTest.Docs:Retry");
		// Flaky fails twice, so the third of three tries succeeds. With two, the instance would
		// fail.
		s.setStepRetryCount(3);
		s.setStepRetryInterval(10);
		s.addOutputTransition("Server1", "Z", null, null);
		retry.addStep(s);
		retry.addStep(after("Z", "R", "EngineTest.Steps:Record"));
		deploy(retry);

	}

	static BaseStep startStep(String sid, String svc, String docType) {
		BaseStep s = step(sid, svc);
		s.setIsStart(true);
		s.addInputPublish("Doc", docType, false);
		return s;
	}

	static BaseStep after(String sid, String from, String svc) {
		BaseStep s = step(sid, svc);
		s.addInputTransition(from);
		return s;
	}

	static String key() {
		return UUID.randomUUID().toString();
	}

	static IData doc(Object... kv) {
		// With an odd count, the last key has no value and is dropped by the integer division.
		Object[][] rows = new Object[kv.length / 2][];
		for (int i = 0; i < rows.length; i++) rows[i] = new Object[] { kv[2 * i], kv[2 * i + 1] };
		return IDataFactory.create(rows);
	}

	static List<String> sorted(List<String> l) {
		return l.stream().sorted().collect(Collectors.toList());
	}

	@Test
	void aPublishedDocumentRunsEachStepOfAPersistedInstanceToCompletion() throws Exception {
		String id = key();
		publish("EngineTest.Docs:Persisted", doc("id", id));
		// A's note has the form FirstDoc/id=<id>.
		String inst = awaitRun("EngineTestPersisted", "A", "FirstDoc/id=" + id);
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(sorted(SPLIT_AND_JOIN_STEPS), sorted(steps(inst)));
		// The engine database names an instance by process id plus ":1" for the iteration.
		assertEquals(ProcessStatus.STAT_DONE, Storage.getStatus(inst + ":1", false, false).getStatus());
	}

	@Test
	void aPublishedDocumentRunsAVolatileInstanceWhoseAndJoinWaitsForAllItsTransitionsAndXorJoinFiresOnTheFirst() throws Exception {
		String id = key();
		publish("SplitAndJoin:doctype1", doc("id", id));
		String inst = awaitRun("SplitAndJoin", "A", "FirstDoc/id=" + id);
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		List<String> ran = steps(inst);
		assertEquals(sorted(SPLIT_AND_JOIN_STEPS), sorted(ran));
		// tracked in memory only: nothing in the ProcessEngine database
		assertEquals(ProcessStatus.STAT_UNK, Storage.getStatus(inst + ":1", false, false).getStatus());
		// (xor TX-FROM-B1 TX-FROM-B2 TX-FROM-B3): C1 runs once, on B1, before B3 arrives; B2 and B3 are dropped
		assertEquals(1, Collections.frequency(ran, "C1"), ran.toString());
		// indexOf gives the first occurrence, and C1 runs once, so this orders the runs.
		assertTrue(ran.indexOf("B1") < ran.indexOf("C1") && ran.indexOf("C1") < ran.indexOf("B3"), ran.toString());
		// (and TX-FROM-B4 TX-FROM-B5 TX-FROM-B6) and (and TX-FROM-C1 TX-FROM-C2): once, after all their sources
		assertEquals(1, Collections.frequency(ran, "C2"), ran.toString());
		assertEquals(1, Collections.frequency(ran, "D"), ran.toString());
		for (String b : List.of("B4", "B5", "B6"))
			assertTrue(ran.indexOf(b) < ran.indexOf("C2"), ran.toString());
		assertTrue(ran.indexOf("C1") < ran.indexOf("D") && ran.indexOf("C2") < ran.indexOf("D"), ran.toString());
	}

	@Test
	void aSecondDocumentCorrelatedToTheRunningInstanceFiresTheStepWaitingForIt() throws Exception {
		String conv = key();
		publish("ISReceive.Docs:Document1", doc("String", conv, "Number", "1"));
		String inst = awaitRun("ISReceive", "A", "Document1/String=" + conv);
		// B waits for (and TX-FROM-A Document2)
		Thread.sleep(200);
		assertEquals(List.of("A"), steps(inst));
		assertEquals(STARTED, auditStatus(inst));
		publish("ISReceive.Docs:Document2", doc("String", conv, "Number", "2"));
		// B publishes Document3, correlated the same way, which D waits for
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("A", "B", "C", "D"), steps(inst));
		// The fourth record is D's, which received Document3.
		assertEquals("Document3-In/String=" + conv, field(records(null, inst).get(3), "note"));
	}

	@Test
	void aTransitionConditionPicksOneOfTwoPaths() throws Exception {
		String big = key(), small = key();
		publish("EngineTest.Docs:Cond", doc("key", big, "amount", "500"));
		publish("EngineTest.Docs:Cond", doc("key", small, "amount", "50"));
		// Both documents are published before waiting, so the two instances may run at the same
		// time.
		String i1 = awaitRun("EngineTestCond", "S", big), i2 = awaitRun("EngineTestCond", "S", small);
		assertEquals(COMPLETED, awaitStatus(i1, COMPLETED));
		assertEquals(COMPLETED, awaitStatus(i2, COMPLETED));
		assertEquals(List.of("S", "P"), steps(i1));
		assertEquals(List.of("S", "Q"), steps(i2));
	}

	@Test
	void aStepServiceThrowingTheRetryableExceptionIsRetriedAndThenSucceeds() throws Exception {
		String k = key();
		publish("EngineTest.Docs:Retry", doc("key", k));
		String inst = awaitRun("EngineTestRetry", "R", k);
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("R", "R", "R", "Z"), steps(inst));
		// The third record is R's third attempt.
		assertTrue(field(records(null, inst).get(2), "note").endsWith("attempt 3"));
	}
}
