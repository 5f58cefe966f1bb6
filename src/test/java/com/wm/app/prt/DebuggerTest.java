/*
 * Runs debug sessions through the wm.prt.debugger services on five models deployed once, and
 * checks where each run stops, which steps ran and what the debug tables hold. A run started with
 * startDebug stops before its first step. stepOver, stepInto, stepOut and resume then move it on,
 * and each test asserts the stopped steps (those marked IsEligible) and the executed steps from
 * the trace. Steps are recorded by EngineTest.Steps:Record and found by the instance id without
 * its ":iteration" suffix, while the debug services take the full pid. Each test ends with cleanup
 * so its debug rows and controller entry are gone; errorPaths checks what the services refuse.
 */
package com.wm.app.prt;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTStepDef;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The debugger as a user drives it: the wm.prt.debugger services on models built here
 * (EngineTest.Steps services), through the engine's debugger hooks. A debug run stops at its
 * first step; then the stop rules (go flag, breakpoint, step into, over and out, the last two
 * given their meaning by an inline subprocess) and the error paths.
 */
class DebuggerTest {

	/**
	 * Runs once for the class; every model uses its own document type, EngineTest.Docs:<model>, so
	 * runs of different tests do not mix.
	 */
	@BeforeAll
	static void deployModels() throws Exception {
		start();
		// A -> B -> C -> D, persisted
		deploy(line("DbgLine", false, "A", "B", "C", "D"));
		// A splits to B1 and B2, joined by J (and), then E
		PRTFragmentDef split = model("DbgSplit", true);
		// The split model's start step; its two output transitions send A's completion to both B1
		// and B2.
		BaseStep a = first("A", "DbgSplit");
		a.addOutputTransition("Server1", "B1", null, null);
		a.addOutputTransition("Server1", "B2", null, null);
		split.addStep(a);
		for (String b : new String[] { "B1", "B2" }) {
			BaseStep s = after(b, "A");
			s.addOutputTransition("Server1", "J", null, null);
			split.addStep(s);
		}
		BaseStep j = after("J", "B1");
		j.addInputTransition("B2");
		// J waits for both branches before it runs.
		j.setJoinExpression("(and TX-FROM-B1 TX-FROM-B2)");
		j.addOutputTransition("Server1", "E", null, null);
		split.addStep(j);
		split.addStep(after("E", "J"));
		deploy(split);
		// A -> [C1: I1 -> I2] -> D, C1 an inline subprocess (container)
		PRTFragmentDef box = model("DbgBox", true);
		a = first("A", "DbgBox");
		a.addOutputTransition("Server1", "C1_Start", null, null);
		box.addStep(a);
		// The container's start and end steps bound C1; the debugger reports the container as C1,
		// not as C1_Start or C1_End.
		BaseStep s = container("C1_Start", "A");
		s.addOutputTransition("Server1", "I1", null, null);
		box.addStep(s);
		s = after("I1", "C1_Start");
		// Marks I1 as inside container C1, which puts it in the subprocess pid/C1 that
		// stepIntoOutOfAndOverAnInlineSubprocess checks.
		s.setContainerId("C1");
		s.addOutputTransition("Server1", "I2", null, null);
		box.addStep(s);
		s = after("I2", "I1");
		s.setContainerId("C1");
		s.addOutputTransition("Server1", "C1_End", null, null);
		box.addStep(s);
		s = container("C1_End", "I2");
		s.addOutputTransition("Server1", "D", null, null);
		box.addStep(s);
		box.addStep(after("D", "C1_End"));
		deploy(box);
		// A -> B1 -> J and A -> B2; J also waits for B2, which never comes: its join timeout (300 ms) goes to T
		PRTFragmentDef jt = model("DbgJoinTimeout", true);
		a = first("A", "DbgJoinTimeout");
		a.addOutputTransition("Server1", "B1", null, null);
		a.addOutputTransition("Server1", "B2", null, null);
		jt.addStep(a);
		s = after("B1", "A");
		s.addOutputTransition("Server1", "J", null, null);
		jt.addStep(s);
		// B2 has no transition to J, so J's join can only end through its timeout.
		jt.addStep(after("B2", "A"));
		j = after("J", "B1");
		j.addInputTransition("B2");
		j.setJoinExpression("(and TX-FROM-B1 TX-FROM-B2)");
		j.setTimeoutType("relative");
		// Relative, so the 300 ms count from when the join starts waiting.
		j.setTimeoutMs(300);
		j.setTimeoutTransition("Server1", "T");
		jt.addStep(j);
		jt.addStep(after("T", "J"));
		deploy(jt);
		// A -> X, X fails and has no error transition
		PRTFragmentDef fail = line("DbgFail", true, "A", "X");
		// Boom throws a non-retryable ServiceException, and X has no error transition, so the
		// instance fails.
		fail.getStep("X").setServiceName("EngineTest.Steps:Boom");
		deploy(fail);
	}

	/** A model whose steps run in a line, the first started by EngineTest.Docs:<model>. */
	static PRTFragmentDef line(String mid, boolean vol, String... sids) {
		PRTFragmentDef f = model(mid, vol);
		for (int i = 0; i < sids.length; i++) {
			// E.g. line("DbgLine", false, "A", "B", "C", "D") makes A the start step, links A->B,
			// B->C and C->D, and leaves D with no output.
			BaseStep s = i == 0 ? first(sids[0], mid) : after(sids[i], sids[i - 1]);
			if (i + 1 < sids.length)
				s.addOutputTransition("Server1", sids[i + 1], null, null);
			f.addStep(s);
		}
		return f;
	}

	static BaseStep first(String sid, String mid) {
		BaseStep s = step(sid, "EngineTest.Steps:Record");
		s.setIsStart(true);
		s.addInputPublish("Doc", "EngineTest.Docs:" + mid, false);
		return s;
	}

	/** A container's start or end step (PRTStepDef, whose completion marks it so), without service. */
	static BaseStep container(String sid, String from) {
		// A bare PRTStepDef with no service name set; it only links the container's steps.
		BaseStep s = new PRTStepDef();
		s.setStepId(sid);
		s.addInputTransition(from);
		return s;
	}

	static BaseStep after(String sid, String from) {
		BaseStep s = step(sid, "EngineTest.Steps:Record");
		s.addInputTransition(from);
		return s;
	}

	/** Invokes a service with the pipeline of the key/value pairs. */
	static IData call(String svc, Object... kv) throws ServiceException {
		IData in = IDataFactory.create();
		IDataCursor c = in.getCursor();
		for (int i = 0; i < kv.length; i += 2)
			IDataUtil.put(c, (String) kv[i], kv[i + 1]);
		c.destroy();
		return Service.doInvoke(NSName.create(svc), in);
	}

	/**
	 * Walks a slash path one key at a time, e.g. "pipeline/Doc/key"; the first missing key gives
	 * null, and a non-IData value met midway throws a ClassCastException.
	 */
	static Object get(IData d, String path) {
		Object v = d;
		for (String k : path.split("/")) {
			IDataCursor c = ((IData) v).getCursor();
			v = IDataUtil.get(c, k);
			c.destroy();
			if (v == null)
				return null;
		}
		return v;
	}

	/** Starts a debug run of the model with Doc/key = key; returns the pid. */
	static String startDebug(String mid, String key) throws ServiceException {
		// The document type must match the start step's input publish, or startDebug finds no
		// start step; the document is stored as Doc, so notes read key=<key>.
		IData out = call("wm.prt.debugger:startDebug", "ModelID", mid, "DocumentType", "EngineTest.Docs:" + mid, "Document",
				IDataFactory.create(new Object[][] { { "key", key } }));
		// The pid carries an iteration after a colon, e.g. "abc:1"; id() cuts it to "abc" for the
		// trace.
		return (String) get(out, "ProcessInstanceID");
	}

	static IData[] debugSteps(String pid) throws ServiceException {
		return (IData[]) get(call("wm.prt.debugger:getDebugStatus", "ProcessInstanceID", pid), "Steps");
	}

	/** The steps at which the instance is stopped. */
	static List<String> stopped(String pid) throws ServiceException {
		List<String> out = new ArrayList<>();
		// Steps with IsEligible true are the ones the run is stopped at; an empty list means
		// nothing is stopped.
		for (IData s : debugSteps(pid))
			if (Boolean.TRUE.equals(get(s, "IsEligible")))
				out.add((String) get(s, "StepID"));
		return out;
	}

	static IData debugStep(String pid, String sid) throws ServiceException {
		for (IData s : debugSteps(pid))
			if (sid.equals(get(s, "StepID")))
				return s;
		// Null when the run has no debug row for that step.
		return null;
	}

	static String id(String pid) {
		return pid.substring(0, pid.indexOf(':'));
	}

	static List<String> notes(String pid) throws Exception {
		List<String> out = new ArrayList<>();
		for (IData r : records(null, id(pid)))
			out.add(field(r, "step") + " " + field(r, "note"));
		return out;
	}

	/**
	 * Debug rows are keyed by the full pid; count(*) always returns one row, 0 after cleanup.
	 */
	static int debugRows(String pid) throws Exception {
		try (Connection conn = JDBCConnectionManager.getConnection("ProcessEngine");
				PreparedStatement ps = conn.prepareStatement("select count(*) from PRTDEBUGSTEP where RUNID = ?")) {
			ps.setString(1, pid);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	static String key() {
		// A random key so runs of different tests never share a Doc/key.
		return UUID.randomUUID().toString();
	}

	@Test
	void debugRunStopsStepsOverBreaksShowsAndEditsPipelinesResumesAndIsCleanedUp() throws Exception {
		// A debug run stops before its first step, so nothing has run yet.
		String pid = startDebug("DbgLine", "k1");
		assertEquals(List.of("A"), stopped(pid));
		assertEquals(List.of(), steps(id(pid)));
		// The breakpoint on C is what stops the resume below at C.
		call("wm.prt.debugger:setBreakpoints", "ProcessInstanceID", pid, "Breakpoints",
				new IData[] { IDataFactory.create(new Object[][] { { "ModelID", "DbgLine" }, { "StepID", "C" } }) });

		// A runs and the run stops at the next step, B.
		call("wm.prt.debugger:stepOver", "ProcessInstanceID", pid, "StepID", "A");
		assertEquals(List.of("B"), stopped(pid));
		assertEquals(List.of("A"), steps(id(pid)));

		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		assertEquals(List.of("C"), stopped(pid));
		// B has run, so its stored pipeline holds the key it ran with.
		assertEquals("k1", get(call("wm.prt.debugger:getStepPipeline", "ProcessInstanceID", pid, "StepID", "B"), "pipeline/Doc/key"));

		// C has not run yet but already holds its input; the key is edited in place and written
		// back.
		IData in = (IData) get(call("wm.prt.debugger:getStepInputPipeline", "ProcessInstanceID", pid, "StepID", "C"), "inputPipeline");
		assertEquals("k1", get(in, "Doc/key"));
		IDataCursor c = ((IData) get(in, "Doc")).getCursor();
		IDataUtil.put(c, "key", "edited");
		c.destroy();
		call("wm.prt.debugger:setStepInputPipeline", "ProcessInstanceID", pid, "StepID", "C", "inputPipeline", in);

		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		// C and every step after it run with the edited key, while A and B keep k1.
		assertEquals(List.of("A key=k1", "B key=k1", "C key=edited", "D key=edited"), notes(pid));
		assertEquals(COMPLETED, awaitStatus(id(pid), COMPLETED));
		IData process = (IData) get(call("wm.prt.debugger:getDebugStatus", "ProcessInstanceID", pid), "Process");
		assertEquals(2, get(process, "Status"));
		assertTrue((Long) get(process, "EndTime") > 0);
		assertEquals(List.of(), stopped(pid));

		// cleanup removes the run's status, its debug steps, its PRTDEBUGSTEP rows and the
		// controller's entry for the pid.
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
		assertNull(get(call("wm.prt.debugger:getDebugStatus", "ProcessInstanceID", pid), "Process"));
		assertEquals(0, debugSteps(pid).length);
		assertEquals(0, debugRows(pid));
		assertNull(DebugController.getInstance().getRunId(pid));
	}

	/** The stop leaves a go flag that lets the stopped step through once, breakpoint or not; events reaching a stopped join wait for it. */
	@Test
	void goFlagPassesTheStoppedStepOnceAndABreakpointStopsAJoinWhoseOtherPathWaits() throws Exception {
		String pid = startDebug("DbgSplit", key());
		call("wm.prt.debugger:setBreakpoints", "ProcessInstanceID", pid, "Breakpoints",
				new IData[] { IDataFactory.create(new Object[][] { { "ModelID", "DbgSplit" }, { "StepID", "A" } }),
						IDataFactory.create(new Object[][] { { "ModelID", "DbgSplit" }, { "StepID", "J" } }) });
		// A is stopped and has its own breakpoint; resume with StepID A still lets it through
		// once, then B1 and B2 run and J stops.
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid, "StepID", "A");
		assertEquals(List.of("J"), stopped(pid));
		// Both branches finished before J stopped, so J's join is complete when it is resumed.
		assertEquals(List.of("A", "B1", "B2"), steps(id(pid)));

		call("wm.prt.debugger:resume", "ProcessInstanceID", pid, "StepID", "J");
		assertEquals(List.of("A", "B1", "B2", "J", "E"), steps(id(pid)));
		assertEquals(List.of(), stopped(pid));
		assertEquals(COMPLETED, awaitStatus(id(pid), COMPLETED));
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
	}

	/** Into the inline subprocess stops at its first step, out of it at the step after it; over it, at the step after it. */
	@Test
	void stepIntoOutOfAndOverAnInlineSubprocess() throws Exception {
		String pid = startDebug("DbgBox", key());
		// Without StepID the command acts on the step that is stopped, here A.
		call("wm.prt.debugger:stepOver", "ProcessInstanceID", pid);
		assertEquals(List.of("C1"), stopped(pid));
		call("wm.prt.debugger:stepInto", "ProcessInstanceID", pid, "StepID", "C1");
		assertEquals(List.of("I1"), stopped(pid));
		// Steps inside the container belong to the subprocess instance <pid>/C1.
		assertEquals(pid + "/C1", get(debugStep(pid, "I1"), "SubprocessInstanceID"));
		call("wm.prt.debugger:stepOut", "ProcessInstanceID", pid, "StepID", "I1");
		assertEquals(List.of("D"), stopped(pid));
		// The container's start and end steps never show up among the executed steps.
		assertEquals(List.of("A", "I1", "I2"), steps(id(pid)));
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		assertEquals(COMPLETED, awaitStatus(id(pid), COMPLETED));
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);

		pid = startDebug("DbgBox", key());
		call("wm.prt.debugger:stepOver", "ProcessInstanceID", pid);
		// Over the container runs I1 and I2 without stopping inside it.
		call("wm.prt.debugger:stepOver", "ProcessInstanceID", pid, "StepID", "C1");
		assertEquals(List.of("D"), stopped(pid));
		assertEquals(List.of("A", "I1", "I2"), steps(id(pid)));
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		assertEquals(COMPLETED, awaitStatus(id(pid), COMPLETED));
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
	}

	/** Step into a plain step stops at the next one, as step over does. */
	@Test
	void stepIntoAPlainStepStopsAtTheNext() throws Exception {
		String pid = startDebug("DbgLine", key());
		call("wm.prt.debugger:stepInto", "ProcessInstanceID", pid, "StepID", "A");
		assertEquals(List.of("B"), stopped(pid));
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		assertEquals(List.of("A", "B", "C", "D"), steps(id(pid)));
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
	}

	/** A timer's stop (a join timeout) waits while stopped, however often it pops, and is handled on resume. */
	@Test
	void aJoinTimeoutStopsAtABreakpointWaitsAndIsHandledOnResume() throws Exception {
		String pid = startDebug("DbgJoinTimeout", key());
		call("wm.prt.debugger:setBreakpoints", "ProcessInstanceID", pid, "Breakpoints",
				new IData[] { IDataFactory.create(new Object[][] { { "ModelID", "DbgJoinTimeout" }, { "StepID", "J" } }) });
		// B1 reaches J while B2 never will; the breakpoint stops J.
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		assertEquals(List.of("J"), stopped(pid));
		// J then waits for B2; after 300 ms its join timer pops and hits the breakpoint again.
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		// J waits for B2; its join timer pops and stops at the breakpoint
		assertTrue(await(() -> {
			try {
				return stopped(pid).equals(List.of("J"));
			} catch (ServiceException e) {
				throw new IllegalStateException(e);
			}
		}));
		assertEquals(List.of("A", "B1", "B2"), steps(id(pid)));
		// The timer for J in iteration 1; popping it by hand again must neither run anything nor
		// move the stop.
		TimerEntry entry = Storage.getTimerEntry(pid, "J", Integer.valueOf(1), true, Timeout.JOIN_TIMEOUT_TYPE);
		Timeout.getTimeout(entry).pop();
		assertEquals(List.of("J"), stopped(pid));
		assertEquals(List.of("A", "B1", "B2"), steps(id(pid)));

		// On resume the timeout is handled: control goes to T, and J itself never runs.
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid, "StepID", "J");
		assertEquals(COMPLETED, awaitStatus(id(pid), COMPLETED));
		assertEquals(List.of("A", "B1", "B2", "T"), steps(id(pid)));
		assertEquals(64, get(debugStep(pid, "J"), "Status"));
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
	}

	@Test
	void aFailedStepKeepsItsErrorAndTheRunEndsFailed() throws Exception {
		// Resuming from A lets X run, and Boom's exception fails it.
		String pid = startDebug("DbgFail", key());
		call("wm.prt.debugger:resume", "ProcessInstanceID", pid);
		assertEquals(FAILED, awaitStatus(id(pid), FAILED));
		IData x = debugStep(pid, "X");
		assertEquals(4, get(x, "Status"));
		// The step's stored stack trace carries Boom's message.
		assertTrue(String.valueOf(get(x, "ErrorStackTrace")).contains("boom"));
		assertEquals(4, get((IData) get(call("wm.prt.debugger:getDebugStatus", "ProcessInstanceID", pid), "Process"), "Status"));
		assertEquals(List.of(), stopped(pid));
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
	}

	@Test
	void errorPaths() throws Exception {
		// A random pid in the "<id>:1" form that no debug run has.
		String unknown = key() + ":1";
		// No start step listens for this document type.
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:startDebug", "ModelID", "DbgLine", "DocumentType", "No.Such:doc"))
				.getMessage().contains("No start step"));
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:setBreakpoints", "ProcessInstanceID", unknown)).getMessage()
				.contains("No debug run"));
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:stepOver", "ProcessInstanceID", unknown)).getMessage()
				.contains("No step is stopped"));
		// cleanup of an unknown run throws nothing.
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", unknown);

		String pid = startDebug("DbgLine", key());
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:resume", "ProcessInstanceID", pid, "StepID", "C")).getMessage()
				.contains("not stopped"));
		// C has not been reached, so it has no stored input to read.
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:getStepInputPipeline", "ProcessInstanceID", pid, "StepID", "C"))
				.getMessage().contains("no stored input pipeline"));
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:getStepPipeline", "ProcessInstanceID", pid)).getMessage()
				.contains("StepID"));
		// A is stopped but has not run, so it has no pipeline yet.
		assertNull(get(call("wm.prt.debugger:getStepPipeline", "ProcessInstanceID", pid, "StepID", "A"), "pipeline"));
		// after clean-up nothing of the run is left to step or resume
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
		// After cleanup no step of the run is eligible, so resume finds nothing stopped.
		assertFalse(DebugStorageJDBC.hasEligibleSteps(pid));
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:resume", "ProcessInstanceID", pid, "StepID", "A")).getMessage()
				.contains("not stopped"));
		assertTrue(assertThrows(ServiceException.class, () -> call("wm.prt.debugger:getStepPipeline", "ProcessInstanceID", pid, "StepID", "A"))
				.getMessage().contains("No debug run"));
	}
}
