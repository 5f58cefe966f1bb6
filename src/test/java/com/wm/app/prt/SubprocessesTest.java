package com.wm.app.prt;

import static com.wm.app.prt.EngineTestSupport.*;
import static com.wm.app.prt.TimersAndErrorsTest.REC;
import static com.wm.app.prt.TimersAndErrorsTest.SLEEP;
import static com.wm.app.prt.TimersAndErrorsTest.BOOM;
import static com.wm.app.prt.TimersAndErrorsTest.add;
import static com.wm.app.prt.TimersAndErrorsTest.after;
import static com.wm.app.prt.TimersAndErrorsTest.deadTo;
import static com.wm.app.prt.TimersAndErrorsTest.join;
import static com.wm.app.prt.TimersAndErrorsTest.model;
import static com.wm.app.prt.TimersAndErrorsTest.note;
import static com.wm.app.prt.TimersAndErrorsTest.run;
import static com.wm.app.prt.TimersAndErrorsTest.sorted;
import static com.wm.app.prt.TimersAndErrorsTest.timer;
import static com.wm.app.prt.TimersAndErrorsTest.toJ;
import static com.wm.app.prt.TimersAndErrorsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.IntermediateCatchSignalEvent;
import com.wm.app.prt.model.IntermediateThrowMessageEvent;
import com.wm.app.prt.model.IntermediateThrowSignalEvent;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.model.PRTStepDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StartNoneEvent;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.model.SubprocessStepDef;
import com.wm.app.prt.model.timer.TimeDuration;
import com.wm.app.prt.model.timer.TimerEventDefinition;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Subprocesses, call activities and signals through the host and the engine: a call
 * activity, an inline subprocess and a reference subprocess start a child instance and go on with
 * its result; parallel reference subprocesses are joined per iteration; a child's failure reaches
 * the parent step's boundary error event or error transition; a boundary timer on a call activity
 * interrupts its child or not; a thrown signal reaches the step waiting for it. The models are built
 * here; their steps are ETimers.Steps services.
 */
class SubprocessesTest {

	@BeforeAll
	static void startAndDeploy() {
		start();
		// C calls CAChild (K) and goes on to N; persisted too
		for (String mid : new String[] { "CAParent", "CAParentDB" })
			add(model(mid, mid.equals("CAParent"), "C"), call("C", "CAChild", "N"), after("N", "C", REC));
		add(EngineTestSupport.model("CAChild", true), startNone("K", "ETimers.Steps:Result"));

		// U runs I1 in a child instance of the model and goes on to N
		PRTFragmentDef f = model("ISub", true, "U");
		add(f, inline("U", "I1", "N"), contained("I1", "ETimers.Steps:Result"), after("N", "U", REC));

		// PRESUB_R starts RChild with req; R joins its transition and RChild's result, then N; three
		// parallel iterations in RPar
		for (String mid : new String[] { "RSub", "RPar" }) {
			boolean par = mid.equals("RPar");
			f = model(mid, true, "PRESUB_R");
			if (par) {
				f.getStep("S").addOutputTransition("Server1", "PRESUB_R", null, null);
				f.getStep("S").addOutputTransition("Server1", "PRESUB_R", null, null);
			}
			add(f, presub("R", par), subEnd("R", par, "N"), after("N", "R", REC));
		}
		BaseStep k = step("K", "ETimers.Steps:Result");
		k.setIsStart(true);
		k.addInputPublish("req", "RChild:start", false);
		k.addOutputPublish("result", "RChild:result", false, null);
		add(EngineTestSupport.model("RChild", true), k);

		// I1 fails in the child: U's boundary error event goes to E; U's own path to N is dead, so J's and join
		// of both is unsatisfied
		f = model("ISubErr", true, "U");
		BaseStep u = inline("U", "I1", null);
		deadTo(u.addOutputTransition("Server1", "N", null, null), "N");
		BoundaryErrorEvent be = new BoundaryErrorEvent();
		be.setStepId("U_Error");
		be.setAttachedToStepId("U");
		deadTo(be.addOutputTransition("Server1", "E", null, null), "E");
		u.addBoundaryEvent(be);
		add(f, u, contained("I1", BOOM), toJ(after("N", "U", REC)), toJ(after("E", "U_Error", REC)), join("N", "E"));

		// CAFailChild fails: C takes its error transition to H (CAErr), or the parent fails (CAFail)
		add(EngineTestSupport.model("CAFailChild", true), startNone("K", BOOM));
		for (String mid : new String[] { "CAErr", "CAFail" }) {
			BaseStep c = call("C", "CAFailChild", "N");
			if (mid.equals("CAErr"))
				c.setErrorTransition("Server1", "H");
			add(model(mid, true, "C"), c, after("N", "C", REC), after("H", "C", REC));
		}
		// RChildFail fails: R takes its error transition to H
		f = model("RSubErr", true, "PRESUB_R");
		BaseStep pre = presub("R", false);
		PRTPublishedDocOutputDef start = (PRTPublishedDocOutputDef) pre.getOutputs()[0];
		start.docType = "RChildFail:start";
		start.subprocessModelID = "RChildFail";
		BaseStep r = subEnd("R", false, "N");
		r.getPublishedDocInputDef("RChild:result").docType = "RChildFail:result";
		r.setErrorTransition("Server1", "H");
		add(f, pre, r, after("N", "R", REC), after("H", "R", REC));
		k = step("K", BOOM);
		k.setIsStart(true);
		k.addInputPublish("req", "RChildFail:start", false);
		add(EngineTestSupport.model("RChildFail", true), k);

		// a 150 ms boundary timer on C, which calls CASlowChild (K1 sleeps 600 ms, then K2): B
		BaseStep k1 = startNone("K1", SLEEP);
		k1.addOutputTransition("Server1", "K2", null, null);
		add(EngineTestSupport.model("CASlowChild", true), k1, after("K2", "K1", REC));
		for (boolean cancel : new boolean[] { true, false }) {
			BaseStep c = call("C", "CASlowChild", "N");
			c.addBoundaryEvent(timer("C", cancel, new TimerEventDefinition(new TimeDuration(150)), "B"));
			add(model(cancel ? "CAInt" : "CANon", true, "C"), c, after("N", "C", REC), after("B", "C_Timer", REC));
		}

		// C calls CAChild for each pipeline ETimers.Steps:Fan lists, N collects their results; persisted too
		for (String mid : new String[] { "DCA", "DCADB" }) {
			CallActivity dc = (CallActivity) call("C", null, "N");
			dc.setDynamic(true);
			dc.setInputMappingService("ETimers.Steps:Fan");
			add(model(mid, mid.equals("DCA"), "C"), dc, after("N", "C", "ETimers.Steps:Collect"));
		}
		// PRESUB_R starts a child for each req: RChild returning result (DSub), or DChild, which returns
		// nothing and so ends by a null document (DSubNull); R joins them all
		for (String mid : new String[] { "DSub", "DSubNull" }) {
			pre = presub("R", false);
			((SubprocessStepDef) pre).setDynamic(true);
			pre.setServiceName("ETimers.Steps:Reqs");
			r = new PRTStepDef();
			r.setStepId("R");
			r.setServiceName("ETimers.Steps:Collect");
			r.addInputTransition("PRESUB_R");
			r.setIsSubEnd(true);
			r.addOutputTransition("Server1", "N", null, null);
			if (mid.equals("DSubNull")) {
				start = (PRTPublishedDocOutputDef) pre.getOutputs()[0];
				start.docType = "DChild:start";
				start.subprocessModelID = "DChild";
				((SubprocessStepDef) pre).returnDocs = null;
			} else {
				r.addInputPublish("result", "RChild:result", true);
			}
			add(model(mid, true, "PRESUB_R"), pre, r, after("N", "R", REC));
		}
		k = step("K", REC);
		k.setIsStart(true);
		k.addInputPublish("req", "DChild:start", false);
		add(EngineTestSupport.model("DChild", true), k);

		// C waits for S's transition and the signal Sig (correlated by key); SigThrow's Z throws it
		f = model("Sig", true, "C");
		f.getStep("S").setCorrelField("key");
		IntermediateCatchSignalEvent c = new IntermediateCatchSignalEvent();
		c.setStepId("C");
		c.setServiceName(REC);
		c.addInputTransition("S");
		c.addInputPublish("Sig", "Sig:signal", false);
		c.setCorrelField("key");
		c.setJoinExpression("(and TX-FROM-S Sig)");
		c.addOutputTransition("Server1", "N", null, null);
		add(f, c, after("N", "C", REC));
		IntermediateThrowSignalEvent z = new IntermediateThrowSignalEvent();
		z.setStepId("Z");
		z.addInputTransition("S");
		z.setDocName("Doc");
		z.setDocType("Sig:signal");
		add(model("SigThrow", true, "Z"), z);
		// MsgThrow's Z throws a message: the document MsgCatch starts with; MsgThrowEDA's Z throws it
		// as the event http://example.org/MsgTest/Thrown, which Receive subscribes to
		for (boolean eda : new boolean[] { false, true }) {
			IntermediateThrowMessageEvent m = new IntermediateThrowMessageEvent();
			m.setStepId("Z");
			m.addInputTransition("S");
			m.setDocName("Doc");
			m.setDocType(eda ? "MsgTest.Events:Thrown" : "MsgCatch:start");
			m.setUsesEDA(eda);
			m.setEdaEventName(eda ? "http://example.org/MsgTest/Thrown" : null);
			add(model(eda ? "MsgThrowEDA" : "MsgThrow", true, "Z"), m);
		}
		add(model("MsgCatch", true, null));
		Namespace.current().addSubscription("MsgTest:events", "MsgTest.Events:Thrown", "AuditTest.Steps:Receive", Map.of());
		// C calls CANoSuchChild, which is not deployed
		add(model("CANone", true, "C"), call("C", "CANoSuchChild", "N"));
	}

	/** A call activity sid of the model child, going on to next. */
	static BaseStep call(String sid, String child, String next) {
		CallActivity c = new CallActivity(child, null, null);
		c.setStepId(sid);
		c.addInputTransition("S");
		c.addOutputTransition("Server1", next, null, null);
		return c;
	}

	static BaseStep startNone(String sid, String svc) {
		BaseStep s = new StartNoneEvent();
		s.setStepId(sid);
		s.setServiceName(svc);
		if (svc.equals(SLEEP))
			s.setServiceInput(IDataFactory.create(new Object[][] { { "sleepMs", "600" } }));
		return s;
	}

	/** An inline subprocess sid starting at first, going on to next (none when null). */
	static BaseStep inline(String sid, String first, String next) {
		Subprocess u = new Subprocess();
		u.setStepId(sid);
		u.addInputTransition("S");
		PRTTransitionOutputDef in = new PRTTransitionOutputDef();
		in.targetServerId = "Server1";
		in.targetStepId = first;
		u.getStartActivities().add(in);
		if (next != null)
			u.addOutputTransition("Server1", next, null, null);
		return u;
	}

	static BaseStep contained(String sid, String svc) {
		BaseStep s = step(sid, svc);
		s.setContainerId("U");
		return s;
	}

	/** The hidden start step PRESUB_<sid> of a reference subprocess: Req, then starts RChild with req. */
	static BaseStep presub(String sid, boolean parallel) {
		SubprocessStepDef pre = new SubprocessStepDef();
		pre.setStepId("PRESUB_" + sid);
		pre.setServiceName("ETimers.Steps:Req");
		pre.addInputTransition("S");
		pre.addOutputPublish("req", "RChild:start", true, "RChild");
		pre.returnDocs = new String[] { "result" };
		pre.setParallelExecute(parallel);
		pre.addOutputTransition("Server1", sid, null, null);
		return pre;
	}

	/** The step sid ending a reference subprocess: joins PRESUB_<sid>'s transition and the result. */
	static BaseStep subEnd(String sid, boolean parallel, String next) {
		BaseStep r = after(sid, "PRESUB_" + sid, REC);
		r.setIsSubEnd(true);
		r.setParallelExecute(parallel);
		r.addInputPublish("result", "RChild:result", true);
		r.setJoinExpression("(and TX-FROM-PRESUB_" + sid + " result)");
		r.addOutputTransition("Server1", next, null, null);
		return r;
	}

	static List<String> notes(String inst, String step) throws Exception {
		List<String> out = new ArrayList<>();
		for (IData r : records(null, inst))
			if (step.equals(field(r, "step")))
				out.add(field(r, "note"));
		return out;
	}

	// ---- the jobs ----

	@Test
	void aCallActivityStartsAChildInstanceAndGoesOnWithItsResult() throws Exception {
		for (String mid : new String[] { "CAParent", "CAParentDB" }) {
			String inst = run(mid);
			assertEquals(COMPLETED, awaitStatus(inst, COMPLETED), mid);
			// the child's records carry the root instance
			assertEquals(List.of("S", "K", "N"), steps(inst), mid);
			assertTrue(note(inst, "N").contains("res=K#null"), note(inst, "N"));
		}
	}

	@Test
	void aCallActivityNamingAModelNotDeployedFailsWithTheBundlesText() throws Exception {
		String inst = run("CANone");
		assertEquals(FAILED, awaitStatus(inst, FAILED));
		assertTrue(Files.readAllLines(new File(HOME, "logs/server.log").toPath()).stream()
				.anyMatch(l -> l.contains("Process " + inst + ":1: step C failed: No model was found for process CANoSuchChild.")));
	}

	@Test
	void anInlineSubprocessRunsInAChildInstanceAndReturnsItsResult() throws Exception {
		String inst = run("ISub");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "I1", "N"), steps(inst));
		assertTrue(note(inst, "N").contains("res=I1#null"), note(inst, "N"));
	}

	@Test
	void aReferenceSubprocessReturnsItsDocumentToTheStepWaitingForIt() throws Exception {
		String inst = run("RSub");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "PRESUB_R", "K", "R", "N"), steps(inst));
		assertTrue(note(inst, "R").contains("res=K#1"), note(inst, "R"));
	}

	@Test
	void parallelSubprocessesAreJoinedPerIteration() throws Exception {
		String inst = run("RPar");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(sorted("S", "PRESUB_R", "PRESUB_R", "PRESUB_R", "K", "K", "K", "R", "R", "R", "N", "N", "N"), sorted(steps(inst)));
		// each iteration's R got its own child's result
		List<String> results = new ArrayList<>();
		for (String n : notes(inst, "R"))
			results.add(n.substring(n.indexOf("res=") + 4));
		assertEquals(sorted("K#1", "K#2", "K#3"), sorted(results));
	}

	@Test
	void aBoundaryErrorEventOnASubprocessCatchesItsChildsFailure() throws Exception {
		String inst = run("ISubErr");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		// E by the boundary event; U's own path to N is dead, so J does not run
		assertEquals(List.of("S", "I1", "E"), steps(inst));
		assertTrue(note(inst, "E").contains("ex=StepError"), note(inst, "E"));
	}

	@Test
	void aSignalReachesTheStepWaitingForIt() throws Exception {
		String key = UUID.randomUUID().toString();
		publish("Sig:start", IDataFactory.create(new Object[][] { { "key", key } }));
		String inst = awaitRun("Sig", "S", "key=" + key);
		Thread.sleep(200);
		assertEquals(List.of("S"), steps(inst));
		publish("SigThrow:start", IDataFactory.create(new Object[][] { { "key", key } }));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "C", "N"), steps(inst));
	}

	@Test
	void aDynamicCallActivityJoinsTheReturnsOfAllItsChildren() throws Exception {
		for (String mid : new String[] { "DCA", "DCADB" }) {
			String inst = run(mid);
			assertEquals(COMPLETED, awaitStatus(inst, COMPLETED), mid);
			assertEquals(List.of("S", "K", "K", "K", "N"), steps(inst), mid);
			assertTrue(note(inst, "N").contains("a=[K#1, K#2] b=[K#3]"), note(inst, "N"));
		}
	}

	@Test
	void aDynamicSubprocessJoinsItsChildrensDocumentsOrNullDocuments() throws Exception {
		String inst = run("DSub");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "PRESUB_R", "K", "K", "K", "R", "N"), steps(inst));
		assertTrue(note(inst, "R").contains("result=[K#1, K#2, K#3]"), note(inst, "R"));
		inst = run("DSubNull");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "PRESUB_R", "K", "K", "K", "R", "N"), steps(inst));
	}

	// ---- failures of a child, interrupting and non-interrupting boundary events ----

	@Test
	void aFailedChildSendsTheCallActivityOnItsErrorTransitionElseFailsTheParent() throws Exception {
		String inst = run("CAErr");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "K", "H"), steps(inst));
		assertTrue(note(inst, "H").contains("ex=StepError"), note(inst, "H"));
		inst = run("CAFail");
		assertEquals(FAILED, awaitStatus(inst, FAILED));
		assertEquals(List.of("S", "K"), steps(inst));
	}

	@Test
	void aFailedReferenceSubprocessSendsItsStepOnItsErrorTransition() throws Exception {
		String inst = run("RSubErr");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "PRESUB_R", "K", "H"), steps(inst));
	}

	@Test
	void anInterruptingBoundaryTimerOnACallActivityInterruptsItsChild() throws Exception {
		String inst = run("CAInt");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		waitFor(inst, "K1", "interrupted");
		Thread.sleep(200);
		// the child stopped in K1 and never returned: no K2, no N
		assertEquals(sorted("S", "K1", "K1", "B"), sorted(steps(inst)));
	}

	@Test
	void aNonInterruptingBoundaryTimerOnACallActivityLetsItsChildReturn() throws Exception {
		String inst = run("CANon");
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
		assertEquals(List.of("S", "K1", "B", "K1", "K2", "N"), steps(inst));
	}

	@Test
	void aThrownMessageIsPublished() throws Exception {
		String key = UUID.randomUUID().toString();
		publish("MsgThrow:start", IDataFactory.create(new Object[][] { { "key", key } }));
		String caught = awaitRun("MsgCatch", "S", "key=" + key);
		assertEquals(COMPLETED, awaitStatus(caught, COMPLETED));
		assertFalse(caught.equals(awaitRun("MsgThrow", "S", "key=" + key)));
	}

	@Test
	void aMessageThrownWithEDAIsSentAsAnEvent() throws Exception {
		String key = UUID.randomUUID().toString();
		publish("MsgThrowEDA:start", IDataFactory.create(new Object[][] { { "key", key } }));
		assertTrue(await(() -> AuditTest.Steps.EVENTS.stream().anyMatch(e -> "MsgTest.Events:Thrown".equals(MessagingTest.Steps.get(e, "type"))
				&& "{http://example.org/MsgTest}Thrown".equals(MessagingTest.Steps.get(e, "event/evt:Header/evt:Type"))
				&& key.equals(MessagingTest.Steps.get(e, "event/evt:Body/key")))));
	}
}
