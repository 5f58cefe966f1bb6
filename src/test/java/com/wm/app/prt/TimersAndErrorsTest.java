/*
 * Builds and deploys small process models once before the tests, then drives each one by
 * publishing its start document and checks which steps recorded, in what order, what their notes
 * say and how the instance ended. Every model begins at S, made by model, which takes a Doc of
 * type <model>:start. The helpers after, timer, boundary, toJ, join and deadTo wire steps, exits
 * and dead-path targets, and add then puts the steps in a fragment and deploys it, so a model's
 * wiring must be complete before add. run publishes the start document with a fresh random key and
 * waits for S, so each test works on its own instance. SubprocessesTest reuses these static
 * helpers and constants.
 */
package com.wm.app.prt;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryMessageEvent;
import com.wm.app.prt.model.BoundarySignalEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.IntermediateThrowSignalEvent;
import com.wm.app.prt.model.PRTDeadPathTargetDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.timer.TimeCycle;
import com.wm.app.prt.model.timer.TimeDate;
import com.wm.app.prt.model.timer.TimeDuration;
import com.wm.app.prt.model.timer.TimerEventDefinition;
import com.wm.app.prt.timer.StepTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimeoutUtils;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Timeouts, boundary timers and errors through the host and the engine: step, join and
 * process timeouts, interrupting and non-interrupting boundary timers, message and signal boundary
 * events, error transitions, the branches of each (timeout types, fall-backs) and the dead paths
 * each exit leaves behind. The models are built here; their steps are ETimers.Steps services.
 */
class TimersAndErrorsTest {
	/**
	 * Service names shared by both test classes; after gives every SLEEP step a default sleepMs of
	 * 600, longer than each 100 to 400 ms timeout configured here.
	 */
	static final String REC = "ETimers.Steps:Record", SLEEP = "ETimers.Steps:Sleep", BOOM = "ETimers.Steps:Boom";

	/**
	 * Runs once per class; run can only start model ids that were added and deployed here.
	 */
	@BeforeAll
	static void startAndDeploy() {
		// Starts the host and engine before any fragment is deployed.
		start();
		// The three timeout models are each built twice: volatile under the plain id, and with vol
		// false under the id ending in DB, so step, join and process timeouts are tested on both
		// kinds of instance.
		for (boolean vol : new boolean[] { true, false }) {
			String v = vol ? "" : "DB";
			// W sleeps past its 200 ms timeout: T; N when it ends in time
			PRTFragmentDef f = model("TOStep" + v, vol, "W");
			// W sleeps 600 ms against a 200 ms relative step timeout, so the tests expect the
			// timeout transition to T, not N.
			BaseStep w = after("W", "S", SLEEP);
			w.setStepTimeoutMs(200);
			w.setStepTimeoutType("relative");
			w.setTimeoutTransition("Server1", "T");
			w.addOutputTransition("Server1", "N", null, null);
			add(f, w, after("T", "W", REC), after("N", "W", REC));

			// J waits for P and a transition that never comes, 200 ms: T
			f = model("TOJoin" + v, vol, "P");
			BaseStep p = after("P", "S", REC);
			p.addOutputTransition("Server1", "J", null, null);
			BaseStep j = after("J", "P", REC);
			// No step ZZZ exists, so this and never holds and only the 200 ms join timeout moves J
			// on.
			j.setJoinExpression("(and TX-FROM-P TX-FROM-ZZZ)");
			j.setTimeoutMs(200);
			j.setTimeoutType("relative");
			j.setTimeoutTransition("Server1", "T");
			j.addOutputTransition("Server1", "N", null, null);
			add(f, p, j, after("T", "J", REC), after("N", "J", REC));

			// the instance may run 200 ms
			f = model("TOProc" + v, vol, "W");
			// The process timeout is read from the model's IData as strings; with no timeout
			// transition the 200 ms limit is expected to fail the instance while W still sleeps.
			f.setIData(IDataFactory.create(new Object[][] { { "processTimeoutType", "relative" }, { "processTimeoutMs", "200" } }));
			w = after("W", "S", SLEEP);
			w.addOutputTransition("Server1", "N", null, null);
			add(f, w, after("N", "W", REC));
		}

		// a 200 ms boundary timer on W, interrupting or not: B
		for (boolean cancel : new boolean[] { true, false }) {
			PRTFragmentDef f = model(cancel ? "BTInt" : "BTNon", true, "W");
			BaseStep w = after("W", "S", SLEEP);
			w.addOutputTransition("Server1", "N", null, null);
			// timer names the event W_Timer, which is why B's input transition is from W_Timer and
			// not W.
			w.addBoundaryEvent(timer("W", cancel, new TimerEventDefinition(new TimeDuration(200)), "B"));
			add(f, w, after("B", "W_Timer", REC), after("N", "W", REC));
		}

		// W sleeps; the message <model>:cancel with S's key interrupts it or not: B. BMDrop's W has
		// ended when N sleeps
		for (String mid : new String[] { "BMInt", "BMNon", "BMDrop" }) {
			PRTFragmentDef f = model(mid, true, "W");
			// S and the boundary event both correlate on key, so a cancel document reaches only
			// the instance started with the same key.
			f.getStep("S").setCorrelField("key");
			// BMDrop swaps the services: W records at once and N sleeps, so the cancel published
			// while N sleeps finds W no longer active.
			BaseStep w = after("W", "S", mid.equals("BMDrop") ? REC : SLEEP);
			w.addOutputTransition("Server1", "N", null, null);
			// The first constructor argument is true for BMInt and BMDrop and false for BMNon, the
			// one case whose test expects W to keep running beside B.
			w.addBoundaryEvent(boundary("W", new BoundaryMessageEvent(!mid.equals("BMNon"), "Doc", mid + ":cancel"), "B"));
			add(f, w, after("B", "W_Msg", REC), after("N", "W", mid.equals("BMDrop") ? SLEEP : REC));
		}
		// the same by the signal BS:signal, which BSThrow's Z throws
		PRTFragmentDef bs = model("BSInt", true, "W");
		bs.getStep("S").setCorrelField("key");
		BaseStep bw = after("W", "S", SLEEP);
		bw.addOutputTransition("Server1", "N", null, null);
		bw.addBoundaryEvent(boundary("W", new BoundarySignalEvent(true, "Doc", "BS:signal"), "B"));
		// boundary names signal events W_Msg as well, hence B's input.
		add(bs, bw, after("B", "W_Msg", REC), after("N", "W", REC));
		// BSThrow's Z throws BS:signal; publishing BSThrow:start with an instance's key is how the
		// signal test reaches BSInt's W.
		IntermediateThrowSignalEvent z = new IntermediateThrowSignalEvent();
		z.setStepId("Z");
		z.addInputTransition("S");
		z.setDocName("Doc");
		z.setDocType("BS:signal");
		add(model("BSThrow", true, "Z"), z);

		// X fails (unless Doc/fail is false): H by its error transition, or the instance fails
		for (String mid : new String[] { "ErrTrans", "ErrFail" }) {
			PRTFragmentDef f = model(mid, true, "X");
			// X runs BOOM; its tests expect StepError, and
			// theErrorTransitionAndTheNormalPathEachLeaveADeadPathOnTheOther passes fail false in
			// the start document to take the OK path.
			BaseStep x = after("X", "S", BOOM);
			x.addOutputTransition("Server1", "OK", null, null);
			if (mid.equals("ErrTrans"))
				x.setErrorTransition("Server1", "H");
			// ErrFail has no error transition, so its failing X is expected to fail the instance;
			// H is deployed but unreachable there.
			add(f, x, after("OK", "X", REC), after("H", "X", REC));
		}

		// the timeout types other than relative (TOStep): no timer is set
		for (String type : new String[] { "absolute", null }) {
			// Concatenating null gives the id TOTypenull, the name the timeout-type test runs.
			PRTFragmentDef f = model("TOType" + type, true, "W");
			BaseStep w = after("W", "S", SLEEP);
			// With an absolute or null type the 100 ms is expected to set no timer, so W sleeps
			// its full 600 ms and goes on to N.
			w.setStepTimeoutMs(100);
			w.setStepTimeoutType(type);
			w.setTimeoutTransition("Server1", "T");
			w.addOutputTransition("Server1", "N", null, null);
			add(f, w, after("T", "W", REC), after("N", "W", REC));
		}
		PRTFragmentDef f = model("TOJoinAbs", true, "P");
		BaseStep p = after("P", "S", REC);
		p.addOutputTransition("Server1", "J", null, null);
		BaseStep j = after("J", "P", REC);
		j.setJoinExpression("(and TX-FROM-P TX-FROM-ZZZ)");
		j.setTimeoutMs(100);
		// An absolute join timeout is expected to set no timer, so J waits on ZZZ forever and the
		// instance stays STARTED.
		j.setTimeoutType("absolute");
		j.setTimeoutTransition("Server1", "T");
		add(f, p, j, after("T", "J", REC));

		// a step timeout without a timeout transition: the error transition H, else the instance fails
		for (String mid : new String[] { "TOErr", "TONone" }) {
			f = model(mid, true, "W");
			BaseStep w = after("W", "S", SLEEP);
			w.setStepTimeoutMs(100);
			w.setStepTimeoutType("relative");
			// Neither model has a timeout transition; TOErr falls back to its error transition H,
			// TONone is expected to fail.
			if (mid.equals("TOErr"))
				w.setErrorTransition("Server1", "H");
			add(f, w, after("H", "W", REC));
		}
		// a join timeout without timeout or error transition fails the instance
		f = model("TOJoinNone", true, "P");
		p = after("P", "S", REC);
		p.addOutputTransition("Server1", "J", null, null);
		j = after("J", "P", REC);
		j.setJoinExpression("(and TX-FROM-P TX-FROM-ZZZ)");
		j.setTimeoutMs(100);
		j.setTimeoutType("relative");
		// J has no outgoing transition of any kind, so its 100 ms timeout is expected to fail the
		// instance.
		add(f, p, j);
		// a process timeout with a timeout transition: T runs beside the instance's other path
		f = model("TOProcTrans", true, "W");
		f.setIData(IDataFactory.create(new Object[][] { { "processTimeoutType", "relative" }, { "processTimeoutMs", "100" } }));
		// A model-level timeout transition: T has no input transition and is reached only when the
		// 100 ms process timeout fires, beside W's own path to N.
		f.timeout = new PRTTransitionOutputDef();
		f.timeout.targetServerId = "Server1";
		f.timeout.targetStepId = "T";
		BaseStep w = after("W", "S", SLEEP);
		w.addOutputTransition("Server1", "N", null, null);
		add(f, w, after("N", "W", REC), step("T", REC));

		// dead paths: each exit of W names J as the dead-path target of the other; J's and join of both
		// then has one dead input, so it is unsatisfied and J does not run
		f = model("DPStep", true, "W");
		w = after("W", "S", SLEEP);
		w.setStepTimeoutMs(200);
		w.setStepTimeoutType("relative");
		w.setTimeoutTransition("Server1", "T");
		// The dead-path target is set on the exit object itself, so it must follow
		// setTimeoutTransition; whichever of the two exits is not taken then sends J a dead path
		// named after the other target.
		deadTo(w.getTimeoutTransition(), "T");
		deadTo(w.addOutputTransition("Server1", "N", null, null), "N");
		add(f, w, toJ(after("T", "W", REC)), toJ(after("N", "W", REC)), join("T", "N"));

		for (boolean cancel : new boolean[] { true, false }) {
			f = model(cancel ? "DPBoundInt" : "DPBoundNon", true, "W");
			w = after("W", "S", SLEEP);
			deadTo(w.addOutputTransition("Server1", "N", null, null), "N");
			BoundaryTimerEvent te = timer("W", cancel, new TimerEventDefinition(new TimeDuration(200)), "B");
			// The only output timer adds is the transition to B, cast back to reach its dead-path
			// targets.
			deadTo((PRTTransitionOutputDef) te.getOutputs()[0], "B");
			w.addBoundaryEvent(te);
			add(f, w, toJ(after("B", "W_Timer", REC)), toJ(after("N", "W", REC)), join("B", "N"));
		}

		f = model("DPErr", true, "X");
		BaseStep x = after("X", "S", BOOM);
		// If X ends normally the error path to H is marked dead at J, and if it fails the OK path
		// is, so J's and never holds either way.
		deadTo(x.addOutputTransition("Server1", "OK", null, null), "OK");
		x.setErrorTransition("Server1", "H");
		deadTo(x.getErrorTransition(), "H");
		add(f, x, toJ(after("OK", "X", REC)), toJ(after("H", "X", REC)), join("OK", "H"));

		f = model("DPJoin", true, "P");
		p = after("P", "S", REC);
		p.addOutputTransition("Server1", "J1", null, null);
		// J1 waits on ZZZ that never comes, so only its 200 ms join timeout moves it, taking T and
		// leaving N dead at J.
		BaseStep j1 = after("J1", "P", REC);
		j1.setJoinExpression("(and TX-FROM-P TX-FROM-ZZZ)");
		j1.setTimeoutMs(200);
		j1.setTimeoutType("relative");
		j1.setTimeoutTransition("Server1", "T");
		deadTo(j1.getTimeoutTransition(), "T");
		deadTo(j1.addOutputTransition("Server1", "N", null, null), "N");
		add(f, p, j1, toJ(after("T", "J1", REC)), toJ(after("N", "J1", REC)), join("T", "N"));

		// S goes on to P or Q by Doc/x; the dead path to Q goes on through Q and R to J, whose synchronized
		// or (version 2) waits for P and R
		f = model("DPOnward", true, null);
		// The version 2 setting is what the comment above ties to J's synchronized or waiting for
		// both P and R.
		f.setIData(IDataFactory.create(new Object[][] { { "version", "2" } }));
		// With x 1 only P is taken; the condition-false path to Q is dead and travels through Q
		// and R to J, which the test expects to run once after P.
		f.getStep("S").addOutputTransition("Server1", "P", "%Doc/x% = 1", null);
		f.getStep("S").addOutputTransition("Server1", "Q", "%Doc/x% = 2", null);
		BaseStep q = after("Q", "S", REC);
		q.addOutputTransition("Server1", "R", null, null);
		j = join("P", "R");
		// Overwrites the and expression that join set.
		j.setJoinExpression("(or TX-FROM-P TX-FROM-R)");
		add(f, toJ(after("P", "S", REC)), q, toJ(after("R", "Q", REC)), j);

		// W has its own 400 ms timeout (T) and a 150 ms boundary timer (B), interrupting or not
		for (boolean cancel : new boolean[] { true, false }) {
			f = model(cancel ? "TwoTimersInt" : "TwoTimersNon", true, "W");
			w = after("W", "S", SLEEP);
			// W has a 400 ms timeout to T and a 150 ms boundary timer to B; the interrupting case
			// is expected to end the 400 ms timer too, so T never runs.
			w.setStepTimeoutMs(400);
			w.setStepTimeoutType("relative");
			w.setTimeoutTransition("Server1", "T");
			w.addBoundaryEvent(timer("W", cancel, new TimerEventDefinition(new TimeDuration(150)), "B"));
			add(f, w, after("T", "W", REC), after("B", "W_Timer", REC));
		}

		// two fragments: W (own timeout) on Server1, V with a boundary timer on Server2
		PRTFragmentDef f1 = model("TwoFrags", true, "W"), f2 = EngineTestSupport.model("TwoFrags", true);
		f2.fragmentId = "Server2";
		w = after("W", "S", SLEEP);
		// W's timeout and V's boundary timer exist only so
		// storedStepTimersOfEveryFragmentAreRebuilt can rebuild their timers from stored entries.
		w.setStepTimeoutMs(100);
		w.setStepTimeoutType("relative");
		add(f1, w);
		BaseStep v = step("V", SLEEP);
		v.addBoundaryEvent(timer("V", true, new TimerEventDefinition(new TimeDuration(100)), "B"));
		add(f2, v);
	}

	/** A model whose start step S takes Doc of type <model>:start, runs Record and goes to first. */
	static PRTFragmentDef model(String mid, boolean vol, String first) {
		PRTFragmentDef f = EngineTestSupport.model(mid, vol);
		BaseStep s = step("S", REC);
		s.setIsStart(true);
		// The start document is always named Doc and typed <model>:start, which is what run
		// publishes.
		s.addInputPublish("Doc", mid + ":start", false);
		// A null first leaves S without an unconditioned exit, as DPOnward and MsgCatch need.
		if (first != null)
			s.addOutputTransition("Server1", first, null, null);
		f.addStep(s);
		return f;
	}

	static BaseStep after(String sid, String from, String svc) {
		BaseStep s = step(sid, svc);
		s.addInputTransition(from);
		// Only SLEEP steps get the 600 ms default; the tests that need a shorter or longer sleep
		// pass sleepMs in the start document instead.
		if (svc.equals(SLEEP))
			s.setServiceInput(IDataFactory.create(new Object[][] { { "sleepMs", "600" } }));
		return s;
	}

	/** A boundary timer W_Timer on step sid whose output goes to target. */
	static BoundaryTimerEvent timer(String sid, boolean cancel, TimerEventDefinition def, String target) {
		// cancel true makes the timer interrupting, as the BTInt and BTNon tests show.
		BoundaryTimerEvent te = new BoundaryTimerEvent(cancel, def);
		te.setStepId(sid + "_Timer");
		te.setAttachedToStepId(sid);
		te.addOutputTransition("Server1", target, null, null);
		return te;
	}

	/** A message or signal boundary event W_Msg on step sid, correlated by key, whose output goes to target. */
	static BoundaryEvent boundary(String sid, BoundaryEvent be, String target) {
		be.setStepId(sid + "_Msg");
		be.setAttachedToStepId(sid);
		be.setCorrelField("key");
		be.addOutputTransition("Server1", target, null, null);
		return be;
	}

	static void deadTo(PRTTransitionOutputDef t, String as) {
		// Replaces any targets with one: the join step J on Server1, told the path is dead as if
		// from as; every dead-path model here names its join J.
		t.deadPathTargets = new PRTDeadPathTargetDef[] { new PRTDeadPathTargetDef("Server1", "J", as) };
	}

	static BaseStep toJ(BaseStep s) {
		// Sends s on to J; join then gives J the matching input transitions.
		s.addOutputTransition("Server1", "J", null, null);
		return s;
	}

	static BaseStep join(String a, String b) {
		BaseStep j = after("J", a, REC);
		j.addInputTransition(b);
		// For example join("T", "N") gives J inputs from T and N and the expression (and TX-FROM-T
		// TX-FROM-N).
		j.setJoinExpression("(and TX-FROM-" + a + " TX-FROM-" + b + ")");
		return j;
	}

	static void add(PRTFragmentDef f, BaseStep... steps) {
		// Steps are added in argument order, then the fragment is deployed once.
		for (BaseStep s : steps)
			f.addStep(s);
		deploy(f);
	}

	/** Publishes <model>:start with a new key (and the pairs given); returns the instance once S ran. */
	static String run(String mid, Object... kv) throws Exception {
		String key = UUID.randomUUID().toString();
		// One row for the key plus one per pair: run("DPErr", "fail", "false") gives two rows,
		// rows[1] = {"fail", "false"}; an odd trailing argument is dropped because kv.length / 2
		// rounds down.
		Object[][] rows = new Object[kv.length / 2 + 1][];
		rows[0] = new Object[] { "key", key };
		for (int i = 1; i < rows.length; i++)
			rows[i] = new Object[] { kv[2 * i - 2], kv[2 * i - 1] };
		publish(mid + ":start", IDataFactory.create(rows));
		// Returns the instance whose S record carries this key, so parallel runs of one model are
		// kept apart.
		return awaitRun(mid, "S", "key=" + key);
	}

	static List<String> sorted(String... steps) {
		return sorted(List.of(steps));
	}

	static List<String> sorted(List<String> steps) {
		// Used where parallel paths make the recording order vary, so only the multiset of steps
		// is compared.
		return steps.stream().sorted().collect(java.util.stream.Collectors.toList());
	}

	static String note(String inst, String step) throws Exception {
		// Returns the first note of that step, or null when it has not recorded yet.
		for (IData r : records(null, inst))
			if (step.equals(field(r, "step")))
				return field(r, "note");
		return null;
	}

	static void waitFor(String inst, String step, String text) {
		// Polls until the step has a note containing text; the lambda cannot throw checked
		// exceptions, so failures of records are rethrown unchecked.
		assertTrue(await(() -> {
			try {
				for (IData r : records(null, inst))
					if (step.equals(field(r, "step")) && field(r, "note").contains(text))
						return true;
				return false;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}), step + " " + text);
	}

	// ---- the jobs ----

	@Test
	void aStepThatRunsPastItsTimeoutTakesItsTimeoutTransition() throws Exception {
		for (String mid : new String[] { "TOStep", "TOStepDB" }) {
			String inst = run(mid);
			assertEquals(COMPLETED, awaitStatus(inst, COMPLETED), mid);
			// The interrupted W writes a second record, which can land after COMPLETED, so the
			// test waits for it before comparing.
			waitFor(inst, "W", "interrupted");
			assertEquals(sorted("S", "W", "W", "T"), sorted(steps(inst)), mid);
			assertTrue(note(inst, "T").contains("ex=StepTimeout"), note(inst, "T"));
		}
	}

	@Test
	void aJoinThatWaitsPastItsJoinTimeoutTakesItsPath() throws Exception {
		for (String mid : new String[] { "TOJoin", "TOJoinDB" }) {
			String inst = run(mid);
			assertEquals(COMPLETED, awaitStatus(inst, COMPLETED), mid);
			assertEquals(List.of("S", "P", "T"), steps(inst), mid);
			assertTrue(note(inst, "T").contains("ex=JoinTimeout"), note(inst, "T"));
		}
	}

	@Test
	void aProcessThatRunsPastItsProcessTimeoutFails() throws Exception {
		for (String mid : new String[] { "TOProc", "TOProcDB" }) {
			String inst = run(mid);
			assertEquals(FAILED, awaitStatus(inst, FAILED), mid);
			// The process timeout fails the instance without stopping W's sleep; after W's woke
			// record, the 100 ms pause gives any N a chance to appear.
			waitFor(inst, "W", "woke");
			Thread.sleep(100);
			assertEquals(List.of("S", "W", "W"), steps(inst), mid);
		}
	}

	@Test
	void anInterruptingBoundaryTimerStopsItsStepAndTakesItsPath() throws Exception {
		String inst = run("BTInt");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		waitFor(inst, "W", "interrupted");
		assertEquals(sorted("S", "W", "W", "B"), sorted(steps(inst)));
	}

	@Test
	void aNonInterruptingBoundaryTimerTakesItsPathBesideItsStep() throws Exception {
		String inst = run("BTNon");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		// B records before W ends, and its note carries the StepTimeout that fired it.
		assertEquals(List.of("S", "W", "B", "W", "N"), steps(inst));
		assertTrue(note(inst, "B").contains("ex=StepTimeout"), note(inst, "B"));
	}

	@Test
	void aFailingStepTakesItsErrorTransitionAndWithoutOneTheInstanceFails() throws Exception {
		String inst = run("ErrTrans");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "X", "H"), steps(inst));
		assertTrue(note(inst, "H").contains("ex=StepError"), note(inst, "H"));
		inst = run("ErrFail");
		assertEquals(FAILED, awaitStatus(inst, FAILED));
		assertEquals(List.of("S", "X"), steps(inst));
	}

	@Test
	void anInterruptingMessageBoundaryEventStopsItsStepAndTakesItsPath() throws Exception {
		String inst = run("BMInt");
		// Waiting for the sleeps note ensures W is active when the cancel arrives.
		waitFor(inst, "W", "sleeps");
		publish("BMInt:cancel", IDataFactory.create(new Object[][] { { "key", key(inst) } }));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		waitFor(inst, "W", "interrupted");
		assertEquals(sorted("S", "W", "W", "B"), sorted(steps(inst)));
	}

	@Test
	void aNonInterruptingMessageBoundaryEventTakesItsPathBesideItsStep() throws Exception {
		String inst = run("BMNon");
		waitFor(inst, "W", "sleeps");
		publish("BMNon:cancel", IDataFactory.create(new Object[][] { { "key", key(inst) } }));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "W", "B", "W", "N"), steps(inst));
	}

	@Test
	void aSignalBoundaryEventStopsItsStepAndTakesItsPath() throws Exception {
		String inst = run("BSInt");
		waitFor(inst, "W", "sleeps");
		publish("BSThrow:start", IDataFactory.create(new Object[][] { { "key", key(inst) } }));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		waitFor(inst, "W", "interrupted");
		assertEquals(sorted("S", "W", "W", "B"), sorted(steps(inst)));
	}

	@Test
	void aBoundaryMessageForAStepThatIsNotActiveIsDropped() throws Exception {
		String inst = run("BMDrop");
		waitFor(inst, "N", "sleeps");
		publish("BMDrop:cancel", IDataFactory.create(new Object[][] { { "key", key(inst) } }));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		// N records twice because it sleeps; W recorded only once, so the cancel interrupted
		// nothing.
		assertEquals(List.of("S", "W", "N", "N"), steps(inst));
		assertTrue(Files.readAllLines(new File(HOME, "logs/server.log").toPath()).stream()
				.anyMatch(l -> l.contains("Process " + inst + ":1: step W is not active, so its boundary event W_Msg drops document Doc.")));
	}

	/** The key the instance was started with (S's note). */
	static String key(String inst) throws Exception {
		String n = note(inst, "S");
		// S's note starts with key=, so index 4 skips those four characters: a note "key=abc x"
		// gives abc.
		return n.substring(4, n.indexOf(' '));
	}

	// ---- timeout-type branches and fall-backs ----

	@Test
	void anAbsoluteOrMissingStepTimeoutTypeSetsNoTimer() throws Exception {
		String abs = run("TOTypeabsolute"), none = run("TOTypenull");
		for (String inst : new String[] { abs, none })
			assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "W", "W", "N"), steps(abs));
		assertEquals(List.of("S", "W", "W", "N"), steps(none));
	}

	@Test
	void anAbsoluteJoinTimeoutSetsNoTimer() throws Exception {
		String inst = run("TOJoinAbs");
		// 300 ms is well past the 100 ms absolute timeout, which must not have moved J.
		waitFor(inst, "P", "key");
		Thread.sleep(300);
		assertEquals(List.of("S", "P"), steps(inst));
		assertEquals(STARTED, auditStatus(inst));
	}

	@Test
	void aStepTimeoutWithoutTimeoutTransitionTakesTheErrorTransitionElseFails() throws Exception {
		String inst = run("TOErr");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		// contains is used because W's interrupted record can land anywhere in the list.
		assertTrue(steps(inst).contains("H"), steps(inst).toString());
		assertTrue(note(inst, "H").contains("ex=StepTimeout"), note(inst, "H"));
		inst = run("TONone");
		assertEquals(FAILED, awaitStatus(inst, FAILED));
	}

	@Test
	void aJoinTimeoutWithoutTimeoutOrErrorTransitionFailsTheInstance() throws Exception {
		String inst = run("TOJoinNone");
		assertEquals(FAILED, awaitStatus(inst, FAILED));
		assertEquals(List.of("S", "P"), steps(inst));
	}

	@Test
	void aProcessTimeoutWithATimeoutTransitionGoesOnBesideTheInstance() throws Exception {
		String inst = run("TOProcTrans");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		List<String> ran = steps(inst);
		assertTrue(ran.containsAll(List.of("T", "N")), ran.toString());
		assertTrue(note(inst, "T").contains("ex=ProcessTimeout"), note(inst, "T"));
	}

	@Test
	void boundaryTimersTakeADurationACycleOrADate() throws Exception {
		// TimeDate reads the due time from the named pipeline field: a Date gives its own millis,
		// 5000, and the string dueMs gives 7000; durations and cycles are measured from now.
		IData pipe = IDataFactory.create(new Object[][] { { "due", new Date(5000) }, { "dueMs", "7000" } });
		long now = System.currentTimeMillis();
		assertTrue(TimeoutUtils.computeStepExpiration(pipe, timer("X", true, new TimerEventDefinition(new TimeDuration(1000)), "B")).getTime() >= now + 1000);
		assertTrue(TimeoutUtils.computeStepExpiration(pipe, timer("X", true, new TimerEventDefinition(new TimeCycle(2000)), "B")).getTime() >= now + 2000);
		assertEquals(5000, TimeoutUtils.computeStepExpiration(pipe, timer("X", true, new TimerEventDefinition(new TimeDate("due")), "B")).getTime());
		assertEquals(7000, TimeoutUtils.computeStepExpiration(pipe, timer("X", true, new TimerEventDefinition(new TimeDate("dueMs")), "B")).getTime());
		// A definition with no duration, cycle or date yields no expiration.
		assertNull(TimeoutUtils.computeStepExpiration(pipe, timer("X", true, new TimerEventDefinition(), "B")));
	}

	@Test
	void storedStepTimersOfEveryFragmentAreRebuilt() throws Exception {
		com.wm.app.prt.model.ModelIdentifier mid = new com.wm.app.prt.model.ModelIdentifier("TwoFrags", "1");
		// a step's own timeout is stored under the step's id
		StepTimeout own = (StepTimeout) Timeout.getTimeout(new TimerEntry("p:1", "W", 1, mid, new Date(), Timeout.STEP_TIMEOUT_TYPE));
		// The trailing comma keeps SID=W from matching a longer step id such as W_Timer.
		assertTrue(own.toString().contains("SID=W,"), own.toString());
		assertNull(timerEvent(own));
		// a boundary timer's under its own id, on a step of the second fragment
		StepTimeout boundary = (StepTimeout) Timeout.getTimeout(new TimerEntry("p:1", "V_Timer", 1, mid, new Date(), Timeout.STEP_TIMEOUT_TYPE));
		assertTrue(boundary.toString().contains("SID=V,"), boundary.toString());
		// The entry V_Timer is resolved to step V on the Server2 fragment, and its timer event
		// must be the very object deployed there.
		assertSame(ModelIndexer.getFragment(mid, "Server2").getStep("V").getBoundaryEvents().get(0), timerEvent(boundary));
	}

	static Object timerEvent(StepTimeout t) throws Exception {
		// timerEvent is private, so it is read by reflection.
		Field f = StepTimeout.class.getDeclaredField("timerEvent");
		f.setAccessible(true);
		return f.get(t);
	}

	@Test
	void handleTimeoutGivesBackTheTimerThreadItRanOn() throws Exception {
		Field used = PRTProperties.class.getDeclaredField("timerThreadsUsed");
		used.setAccessible(true);
		int before = used.getInt(null);
		// One increment stands for the timer thread the timeout ran on; handleTimeout with
		// TimerThread true is expected to give it back, restoring the count.
		PRTProperties.incrementTimerThreadPool();
		IData pipe = IDataFactory.create(new Object[][] { { "ProcessInstanceID", "nobody:1" }, { "ProcessModelID", "TOStep" }, { "ProcessModelVersion", "1" },
				{ "Classification", "processTimeout" }, { "TimerThread", "true" } });
		Service.doInvoke(NSName.create("wm.prt.dispatch:handleTimeout"), pipe);
		assertEquals(before, used.getInt(null));
	}

	// ---- interrupting and non-interrupting rules, and the dead paths each exit leaves ----

	@Test
	void anInterruptingTimerEndsItsStepsOtherTimersAndANonInterruptingOneDoesNot() throws Exception {
		// With sleepMs 800 W outlasts both the 150 ms timer and the 400 ms timeout.
		String inst = run("TwoTimersInt", "sleepMs", "800");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		waitFor(inst, "W", "interrupted");
		// Long enough past the 400 ms mark that a T which should not run would have recorded.
		Thread.sleep(400);
		assertEquals(sorted("S", "W", "W", "B"), sorted(steps(inst)));
		inst = run("TwoTimersNon", "sleepMs", "800");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		waitFor(inst, "W", "interrupted");
		// B at 150 ms records before the 400 ms timeout interrupts W, so the first three steps are
		// in fixed order.
		assertEquals(List.of("S", "W", "B"), steps(inst).subList(0, 3));
		assertEquals(sorted("S", "W", "W", "B", "T"), sorted(steps(inst)));
	}

	@Test
	void aStepTimeoutAndTheStepsEndEachLeaveADeadPathOnTheOtherExit() throws Exception {
		// The same model twice: 800 ms outlasts the 200 ms timeout, 10 ms ends well before it.
		String slow = run("DPStep", "sleepMs", "800"), fast = run("DPStep", "sleepMs", "10");
		assertEquals(COMPLETED, awaitStatus(slow, COMPLETED));
		assertEquals(COMPLETED, awaitStatus(fast, COMPLETED));
		waitFor(slow, "W", "interrupted");
		assertEquals(sorted("S", "W", "W", "T"), sorted(steps(slow)));
		assertEquals(List.of("S", "W", "W", "N"), steps(fast));
	}

	@Test
	void anInterruptingBoundaryTimerLeavesADeadPathWhetherItFiresOrNot() throws Exception {
		String slow = run("DPBoundInt", "sleepMs", "800"), fast = run("DPBoundInt", "sleepMs", "10");
		assertEquals(COMPLETED, awaitStatus(slow, COMPLETED));
		assertEquals(COMPLETED, awaitStatus(fast, COMPLETED));
		waitFor(slow, "W", "interrupted");
		assertEquals(sorted("S", "W", "W", "B"), sorted(steps(slow)));
		assertEquals(List.of("S", "W", "W", "N"), steps(fast));
	}

	@Test
	void aNonInterruptingBoundaryTimerLeavesNoDeadPath() throws Exception {
		// it fired: both paths are live and J joins them once
		String slow = run("DPBoundNon", "sleepMs", "500");
		assertEquals(COMPLETED, awaitStatus(slow, COMPLETED));
		assertEquals(1, Collections.frequency(steps(slow), "J"));
		// it did not fire: its path is not dead, so J waits for it
		String fast = run("DPBoundNon", "sleepMs", "10");
		// The timer never fired and its path is not dead, so J still waits and the instance stays
		// STARTED.
		waitFor(fast, "N", "key");
		Thread.sleep(400);
		assertFalse(steps(fast).contains("J"), steps(fast).toString());
		assertFalse(steps(fast).contains("B"), steps(fast).toString());
		assertEquals(STARTED, auditStatus(fast));
	}

	@Test
	void theErrorTransitionAndTheNormalPathEachLeaveADeadPathOnTheOther() throws Exception {
		// The second run's fail false lets X succeed.
		String failed = run("DPErr"), ok = run("DPErr", "fail", "false");
		assertEquals(COMPLETED, awaitStatus(failed, COMPLETED));
		assertEquals(COMPLETED, awaitStatus(ok, COMPLETED));
		assertEquals(List.of("S", "X", "H"), steps(failed));
		assertEquals(List.of("S", "X", "OK"), steps(ok));
	}

	@Test
	void aStepReachedByDeadPathsOnlyPassesThemOnToItsTransitions() throws Exception {
		String inst = run("DPOnward", "x", "1");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "P", "J"), steps(inst));
	}

	@Test
	void aJoinTimeoutLeavesADeadPathOnTheJoinsTransitions() throws Exception {
		String inst = run("DPJoin");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		// J1 itself does not record; T follows its join timeout, and J never runs because its N
		// input is dead.
		assertEquals(List.of("S", "P", "T"), steps(inst));
	}
}
