/*
 * The helpers come from ControlJobsTest: setUp, start for an FDb or FCtl instance, go to send its
 * Go document, and cc to send a control command. cc returns the status that follows the command,
 * and refused is given a fragment of the expected refusal text. The tests use Action 10 to
 * suspend, 11 to resume and 12 to restart, or to resubmit with Resubmit true. Stop true cancels an
 * instance. Every instance uses a fresh key, so the await calls match only its own runs.
 */
package com.wm.app.prt;

import static com.wm.app.prt.ControlJobsTest.*;
import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The status rules of the instance commands, on the persisted model FDb of ControlJobsTest: which
 * statuses each command accepts, and what suspend, resume and stop do to the events parked at a
 * suspended instance.
 */
class StatusRulesTest {

	@BeforeAll
	static void host() throws Exception {
		// Host and model setup of ControlJobsTest, run once for the class.
		setUp();
	}

	/** A suspended FDb instance whose Go document is parked at B. */
	static String parked(String k) throws Exception {
		String pid = start("FDb", k);
		// Suspended first, so the Go document sent next is parked, and an entry shows in the
		// suspension list of iteration 1.
		assertEquals("STAT_SUSPENDED", cc(pid, "Action", "10"));
		go("FDb", k, "parked");
		assertTrue(await(() -> !StorageJDBC.getSuspensionList(pid + ":1").isEmpty()), "Go parked");
		return pid;
	}

	/** An FDb instance that ran to its end. */
	static String done(String k) throws Exception {
		String pid = start("FDb", k);
		// The Go document with "end" lets the instance finish; the wait polls Storage up to
		// WAIT_MS for STAT_DONE.
		go("FDb", k, "end");
		assertTrue(await(() -> Storage.getStatus(pid + ":1", false, false).getStatus() == ProcessStatus.STAT_DONE), "instance done");
		return pid;
	}

	@Test
	void suspendAcceptsARunningInstanceOnly() throws Exception {
		String pid = start("FDb", key("rs")), ended = done(key("rsd"));
		assertEquals("STAT_SUSPENDED", cc(pid, "Action", "10"));
		// The refusal names the current status: a second suspend is turned down, as are suspends
		// of a cancelled or done instance.
		refused("STAT_SUSPENDED, so it is not suspended", () -> cc(pid, "Action", "10"));
		assertEquals("STAT_CANCELLED", cc(pid, "Stop", "true"));
		refused("STAT_CANCELLED, so it is not suspended", () -> cc(pid, "Action", "10"));
		refused("STAT_DONE, so it is not suspended", () -> cc(ended, "Action", "10"));
	}

	@Test
	void resumeAcceptsASuspendedInstanceOrARunningOneWithParkedSteps() throws Exception {
		String running = start("FDb", key("rr")), k = key("rp"), pid = parked(k);
		refused("STAT_RUNNING, so it is not resumed", () -> cc(running, "Action", "11"));
		// running again, as when a resume stopped before its parked steps ran
		ProcessStatus st = Storage.getStatus(pid + ":1", true, false);
		st.setStatus(ProcessStatus.STAT_RUN);
		Storage.releaseStatus(st, true, false);
		// Resume is accepted on that running instance, and the parked Go document then makes C
		// run.
		assertEquals("STAT_RUNNING", cc(pid, "Action", "11"));
		// The trailing space makes the note match go=parked exactly.
		awaitRun("FDb", "C", "key=" + k + " go=parked ");
		assertEquals("STAT_CANCELLED", cc(running, "Stop", "true"));
		refused("STAT_CANCELLED, so it is not resumed", () -> cc(running, "Action", "11"));
	}

	@Test
	void resumeRunsParkedEventsOnceAndStopDropsThem() throws Exception {
		// Two parked instances: one is resumed and the other stopped.
		String k = key("pe"), pid = parked(k), k2 = key("pd"), dropped = parked(k2);
		assertEquals(List.of("A"), steps(pid));
		assertEquals("STAT_RUNNING", cc(pid, "Action", "11"));
		awaitRun("FDb", "C", "key=" + k + " go=parked ");
		assertEquals("STAT_CANCELLED", cc(dropped, "Stop", "true"));
		// Stop empties the suspension list at once, so the dropped instance never passes A.
		assertTrue(StorageJDBC.getSuspensionList(dropped + ":1").isEmpty(), "parked steps dropped");
		refused("STAT_CANCELLED, so it is not resumed", () -> cc(dropped, "Action", "11"));
		quiet();
		// The resumed instance ran each of A, B and C exactly once.
		assertEquals(List.of("A", "B", "C"), steps(pid));
		assertEquals(List.of("A"), steps(dropped));
	}

	@Test
	void stopAcceptsAnyInstanceNotCompleted() throws Exception {
		String pid = start("FDb", key("st")), ended = done(key("std"));
		assertEquals("STAT_CANCELLED", cc(pid, "Stop", "true"));
		refused("STAT_CANCELLED, so it is not stopped", () -> cc(pid, "Stop", "true"));
		refused("STAT_DONE, so it is not stopped", () -> cc(ended, "Stop", "true"));
		// An id with no instance, with its model named, reports STAT_UNKNOWN and is refused.
		refused("STAT_UNKNOWN, so it is not stopped", () -> cc("nosuchinstance", "ProcessModelID", "FCtl", "ProcessModelVersion", "1", "Stop", "true"));
	}

	@Test
	void restartAcceptsARunningInstanceOnly() throws Exception {
		String k = key("rt"), pid = start("FDb", k), susp = parked(key("rts"));
		IData pipe = doc("Go", doc("note", "jumped"));
		assertEquals("STAT_RUNNING", cc(pid, "Action", "12", "TargetStepID", "C", "Pipeline", pipe));
		// The restart ran C only on the given pipeline, so key is null and go is jumped, and B
		// never ran.
		assertEquals(List.of("A key=" + k + " go=null v=1 iter=1 fixed=null", "C key=null go=jumped v=1 iter=1 fixed=null"), runs(pid));
		refused("STAT_SUSPENDED, so it is not restarted", () -> cc(susp, "Action", "12", "TargetStepID", "C", "Pipeline", pipe));
		assertEquals("STAT_CANCELLED", cc(susp, "Stop", "true"));
		refused("STAT_CANCELLED, so it is not restarted", () -> cc(susp, "Action", "12", "TargetStepID", "C", "Pipeline", pipe));
		String fk = key("rtf");
		publish("FFlk.Docs:Start", doc("key", fk));
		String failed = awaitRun("FFlk", "T", "key=" + fk + " ");
		assertEquals(FAILED, awaitStatus(failed, FAILED));
		// An FFlk instance that reached PRA_PROCESS status FAILED (4) is also refused a restart.
		refused("STAT_FAILED, so it is not restarted", () -> cc(failed, "Action", "12", "TargetStepID", "T", "Pipeline", doc("fixed", "yes")));
	}

	@Test
	void resubmitAcceptsAnEndedOrUnknownInstanceAsItsNextIteration() throws Exception {
		String k = key("rb"), pid = start("FDb", k);
		IData pipe = doc("Start", doc("key", k));
		// A running instance is refused a resubmit and pointed to restart instead.
		refused("so it is restarted, not resubmitted", () -> cc(pid, "Action", "12", "Resubmit", "true", "TargetStepID", "A", "Pipeline", pipe));
		assertEquals("STAT_CANCELLED", cc(pid, "Stop", "true"));
		IData out = call(CC, "ProcessInstanceID", pid, "Action", "12", "Resubmit", "true", "TargetStepID", "A", "Pipeline", pipe);
		// After stop, resubmit starts iteration 2 of the same instance id.
		assertEquals(pid + ":2", field(out, "Instance"));
		go("FDb", k, "second");
		// Iteration 2 waits for its Go document like a new instance; its note shows iter=2.
		awaitRun("FDb", "C", "key=" + k + " go=second v=1 iter=2 ");
		assertTrue(await(() -> Storage.getStatus(pid + ":2", false, false).getStatus() == ProcessStatus.STAT_DONE), "iteration 2 done");
		out = call(CC, "ProcessInstanceID", pid + ":2", "Action", "12", "Resubmit", "true", "TargetStepID", "A", "Pipeline", pipe);
		// Resubmitting iteration 2 gives iteration 3, so the next iteration follows the one given.
		assertEquals(pid + ":3", field(out, "Instance"));
		// a volatile instance is forgotten once stopped: its model is named
		String vk = key("rbv"), vpid = start("FCtl", vk);
		assertEquals("STAT_CANCELLED", cc(vpid, "Stop", "true"));
		out = call(CC, "ProcessInstanceID", vpid, "ProcessModelID", "FCtl", "ProcessModelVersion", "1", "Action", "12", "Resubmit", "true",
				"TargetStepID", "A", "Pipeline", doc("Start", doc("key", vk)));
		// The volatile instance's resubmit answers with its new iteration and running status.
		assertEquals(vpid + ":2 STAT_RUNNING", field(out, "Instance") + " " + field(out, "Status"));
		go("FCtl", vk, "second");
		awaitRun("FCtl", "C", "key=" + vk + " go=second v=1 iter=2 ");
	}
}
