/*
 * Tests the engine's control services on small models deployed once per JVM: instance suspend,
 * resume, stop, restart and resubmit; model enable and disable, tracking and logging flags, QoS
 * and version changes; bulk suspend of a model's trigger; and in-doubt detection on triggers. Each
 * test makes its own key with key(), starts an instance through start(), which waits until B holds
 * A's transition, then drives it through wm.prt.status and wm.prt.model services or published
 * control documents. The outcome is read from the runs the prtf.steps services record, from stored
 * step data and from the ProcessAudit tables. setUp resets the enable and tracking flags the
 * database keeps, so tests expect that state at the start.
 */
package com.wm.app.prt;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The instance and model control jobs, each on its own model built here: A (document
 * Start) -> B (joins A and document Go) -> C, correlated by the documents' key; FFlk: S (Start) ->
 * T, which fails unless the pipeline holds "fixed".
 */
class ControlJobsTest {
	/**
	 * Service names used many times: the per-instance command service and the model enable/disable
	 * service.
	 */
	static final String CC = "wm.prt.status:ChangeCommand", ENABLE = "wm.prt.model:EnableRequest";
	/**
	 * Guards the one-time deployment; read and set only inside the synchronized setUp.
	 */
	private static boolean deployed;

	/** Starts the host and deploys the models once; resets the model flags the database keeps from earlier runs. */
	static synchronized void setUp() throws Exception {
		EngineTestSupport.start();
		// Later calls still start the host, but skip redeploying and resetting the flags.
		if (deployed) return;
		// These five models use volatile tracking; FDb and FTrgDb below are their persisted twins
		// for the parameterized tests.
		for (String m : new String[] { "FCtl", "FOff", "FLog", "FQos", "FTrg" }) deploy(abc(m, "1", true));
		deploy(abc("FDb", "1", false));
		// FTrgDb names no input trigger: its documents are subscribed on its trigger
		PRTFragmentDef f = abc("FTrgDb", "1", false);
		f.inputTriggerName = null;
		deploy(f);
		// Both versions of FVer are deployed; the ENABLE calls below leave version 1 active so
		// versionChangeMovesARunningInstanceToTheNewVersion can switch to 2.
		deploy(abc("FVer", "1", true));
		deploy(abc("FVer", "2", true));
		f = model("FFlk", false);
		f.volPTE = false;
		BaseStep s = step("S", "prtf.steps:rec");
		s.setIsStart(true);
		s.addInputPublish("Start", "FFlk.Docs:Start", false);
		s.addOutputTransition("Server1", "T", null, null);
		f.addStep(s);
		// T follows S with no join, so the FFlk instance fails at T unless its pipeline holds
		// "fixed".
		s = step("T", "prtf.steps:failUnlessFixed");
		s.addInputTransition("S");
		f.addStep(s);
		deploy(f);
		// disabledModelStartsNothingUntilEnabled leaves FOff disabled only between its own calls,
		// so it is enabled here in case an earlier run stopped in between.
		call(ENABLE, "EnableModelID", "FOff", "EnableModelVersion", "1", "DisableModelID", "FVer", "DisableModelVersion", "2");
		// FLog's tracking is back on and its instance logging off, the state
		// trackingAndInstanceLoggingFollowTheModelFlags starts from and restores in its finally
		// block.
		call(ENABLE, "EnableModelID", "FVer", "EnableModelVersion", "1", "EnableTrackingModelID", "FLog", "EnableTrackingModelVersion", "1",
				"DisableLoggingModelID", "FLog");
		deployed = true;
	}

	@BeforeAll
	static void host() throws Exception {
		setUp();
	}

	/** The model A -> B (and TX-FROM-A Go) -> C of the given id and version. */
	static PRTFragmentDef abc(String mid, String version, boolean vol) {
		PRTFragmentDef f = model(mid, vol);
		// The version set here tells the FVer "1" and "2" deployments apart under the same model
		// id.
		f.setIData(IDataFactory.create(new Object[][] { { "modelVersion", version } }));
		f.inputTriggerName = mid + ":input";
		BaseStep a = step("A", "prtf.steps:rec"), b = step("B", "prtf.steps:rec"), c = step("C", "prtf.steps:rec");
		a.setIsStart(true);
		a.addInputPublish("Start", mid + ".Docs:Start", false);
		// A and B both run the correlation service, so a Go document carrying the key of a Start
		// document reaches the instance that Start created.
		a.setCorrelService("prtf.steps:correlate");
		a.addOutputTransition("Server1", "B", null, null);
		b.addInputTransition("A");
		b.addInputPublish("Go", mid + ".Docs:Go", false);
		b.setCorrelService("prtf.steps:correlate");
		// B runs only after both A's transition and a correlated Go document have arrived; start()
		// relies on the first one waiting on its own.
		b.setJoinExpression("(and TX-FROM-A Go)");
		b.addOutputTransition("Server1", "C", null, null);
		c.addInputTransition("B");
		f.addStep(a);
		f.addStep(b);
		f.addStep(c);
		return f;
	}

	static IData doc(Object... kv) {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		// kv alternates keys and values: an odd length throws at kv[i + 1], and a key that is not
		// a String throws a ClassCastException.
		for (int i = 0; i < kv.length; i += 2) IDataUtil.put(c, (String) kv[i], kv[i + 1]);
		c.destroy();
		return d;
	}

	static IData call(String svc, Object... kv) throws ServiceException {
		return Service.doInvoke(NSName.create(svc), doc(kv));
	}

	/** ChangeCommand for the instance; returns the status it reports. */
	static String cc(String pid, Object... kv) throws ServiceException {
		// Prepends the instance id to the pairs, e.g. cc("p:1", "Action", "10") sends
		// ProcessInstanceID=p:1, Action=10.
		Object[] all = new Object[kv.length + 2];
		all[0] = "ProcessInstanceID";
		all[1] = pid;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return field(call(CC, all), "Status");
	}

	/** Asserts that the command is refused with a message holding text. */
	static void refused(String text, org.junit.jupiter.api.function.Executable command) {
		// The text is also the assertion's failure message.
		assertTrue(assertThrows(ServiceException.class, command).getMessage().contains(text), text);
	}

	static String key(String name) {
		// The nanoTime suffix keeps keys apart between tests and runs, so records kept from an
		// earlier run never match a new key.
		return name + System.nanoTime();
	}

	/** Publishes the model's Start document and waits until A ran and B holds its transition; returns the process id. */
	static String start(String mid, String key) throws Exception {
		publish(mid + ".Docs:Start", doc("key", key));
		// The trailing space ends the key in the note, so a longer key that merely begins with
		// this one is not matched.
		String pid = awaitRun(mid, "A", "key=" + key + " ");
		// Step event data is read from the store that matches the model's tracking mode, volatile
		// or persisted.
		boolean vol = Storage.getModelQoS(new ModelIdentifier(mid, "1")).isVolatileTracking();
		assertTrue(await(() -> {
			try {
				// Iteration 1 of the instance; data at B shows A's transition is waiting at the
				// join for Go.
				return !Storage.getStepEventData(pid + ":1", "B", null, null, vol).isEmpty();
			} catch (ProcessException e) {
				// A failed read counts as "not yet" so await keeps polling.
				return false;
			}
		}), "B holds A's transition");
		return pid;
	}

	static void go(String mid, String key, String note) throws Exception {
		publish(mid + ".Docs:Go", doc("key", key, "note", note));
	}

	/** The short wait after which a document that would run a step has run it. */
	static void quiet() throws InterruptedException {
		// The negative checks after quiet() only hold if the engine would have acted within these
		// 400 ms.
		Thread.sleep(400);
	}

	/** The notes of the instance's runs, "<step> <note>" each, in order. */
	static List<String> runs(String pid) throws Exception {
		List<String> out = new ArrayList<>();
		// records(null, pid) searches every model, so only the instance id narrows the records
		// down.
		for (IData r : records(null, pid)) out.add(field(r, "step") + " " + field(r, "note"));
		return out;
	}

	static List<Object> rows(String alias, String sql, Object... args) {
		// Parameters bind 1-based; only the first column of each row is kept.
		try (Connection conn = JDBCConnectionManager.getConnection(alias); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			List<Object> out = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) out.add(rs.getObject(1));
			}
			return out;
		} catch (Exception e) {
			// Wrapped as unchecked so rows() can run inside await lambdas.
			throw new IllegalStateException(e);
		}
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void suspendedInstanceParksItsDocumentUntilResumed(boolean vol) throws Exception {
		// true runs against the volatile FCtl, false against the persisted FDb, so both stores are
		// tested.
		String m = vol ? "FCtl" : "FDb", k = key("susp"), pid = start(m, k);
		// Action 10 is expected to report STAT_SUSPENDED; the bare id is accepted here, and the id
		// with ":1" at the resume below.
		assertEquals("STAT_SUSPENDED", cc(pid, "Action", "10", "User", "tester"));
		go(m, k, "parked");
		quiet();
		// The Go document was held back, so B has not run.
		assertEquals(List.of("A"), steps(pid));
		assertEquals("STAT_RUNNING", cc(pid + ":1", "Action", "11", "User", "tester"));
		// The parked Go document, note "parked", is what B and C then ran with.
		awaitRun(m, "C", "key=" + k + " go=parked ");
		assertEquals(List.of("A", "B", "C"), steps(pid));
		// Polled rather than read once; the audit must list action 10 before 11, each made by user
		// tester.
		assertTrue(await(() -> rows("ProcessAudit", "select ACTION from PRA_PROCESS_ACTION where INSTANCEID = ? and USERNAME = 'tester' order by AUDITID", pid)
				.equals(List.of(10, 11))), "suspend and resume audited with their user");
	}

	@Test
	void stopByControlDocumentEndsTheInstance() throws Exception {
		String k = key("stop"), pid = start("FCtl", k);
		// Stop goes out as a published control document rather than a service call.
		publish(CC, doc("ProcessInstanceID", pid, "ProcessIteration", "1", "Stop", "true", "User", "tester"));
		assertEquals(1024, awaitStatus(pid, 1024));
		go("FCtl", k, "after-stop");
		quiet();
		// Go arriving after the stop runs nothing further.
		assertEquals(List.of("A"), steps(pid));
	}

	@Test
	void restartRunsTheStepWithTheGivenPipeline() throws Exception {
		assertFalse(JMSUtils.isMessagingEnabled, "control events go through the host's subscriptions");
		String k = key("restart"), pid = start("FCtl", k);
		// Action 12 for iteration 1 targets step B; the binary-encoded pipeline holds only Go, so
		// B and C see key=null below.
		IData evt = StatusManager.createChangeEvent(pid, 1, new ModelIdentifier("FCtl", "1"), PRTConstants.instanceAction(12), false, "tester",
				IDataCodingUtil.binEncode(doc("Go", doc("note", "restarted"))), "B", false);
		EventPublish.sendControlEvent(evt, "wm.prt.status:Restart");
		awaitRun("FCtl", "C", "go=restarted ");
		go("FCtl", k, "late");
		quiet();
		// The restart stays in iteration 1, and the late Go published after it adds no further
		// run.
		assertEquals(List.of("A key=" + k + " go=null v=1 iter=1 fixed=null", "B key=null go=restarted v=1 iter=1 fixed=null",
				"C key=null go=restarted v=1 iter=1 fixed=null"), runs(pid));
	}

	@Test
	void resubmitRunsTheFailedStepInANewIteration() throws Exception {
		String k = key("flk");
		publish("FFlk.Docs:Start", doc("key", k));
		String pid = awaitRun("FFlk", "T", "key=" + k + " ");
		assertEquals(FAILED, awaitStatus(pid, FAILED));
		// The resubmit pipeline carries "fixed", so T passes this time; Start is given again so
		// the note keeps the key.
		IData out = call(CC, "ProcessInstanceID", pid, "Action", "12", "Resubmit", "true", "TargetStepID", "T", "User", "tester", "Pipeline",
				doc("Start", doc("key", k), "fixed", "yes"));
		// The resubmit answers with the new iteration, pid:2, already done.
		assertEquals(pid + ":2 STAT_DONE", field(out, "Instance") + " " + field(out, "Status"));
		assertEquals(List.of("S key=" + k + " go=null v=1 iter=1 fixed=null", "T key=" + k + " go=null v=1 iter=1 fixed=null",
				"T key=" + k + " go=null v=1 iter=2 fixed=yes"), runs(pid));
	}

	@Test
	void disabledModelStartsNothingUntilEnabled() throws Exception {
		String off = key("off"), on = key("on");
		// The disable comes first so the "off" document is sent while FOff is disabled, whatever
		// state an earlier run left.
		call(ENABLE, "DisableModelID", "FOff", "DisableModelVersion", "1");
		publish("FOff.Docs:Start", doc("key", off));
		quiet();
		call(ENABLE, "EnableModelID", "FOff", "EnableModelVersion", "1");
		publish("FOff.Docs:Start", doc("key", on));
		// Once the later "on" document has run, the earlier "off" one has had its chance to start
		// an instance.
		awaitRun("FOff", "A", "key=" + on + " ");
		assertTrue(records("FOff", null).stream().noneMatch(r -> field(r, "note").contains(off)), "the document sent while disabled started nothing");
	}

	@Test
	void trackingAndInstanceLoggingFollowTheModelFlags() throws Exception {
		call(ENABLE, "DisableTrackingModelID", "FLog", "DisableTrackingModelVersion", "1", "DisableLoggingModelID", "FLog");
		String quietPid = start("FLog", key("untracked"));
		call(ENABLE, "EnableTrackingModelID", "FLog", "EnableTrackingModelVersion", "1", "EnableLoggingModelID", "FLog");
		String loudPid = start("FLog", key("tracked"));
		// optimize.log receives what is sent to monitoring; the package log directory holds one
		// <pid>.log per logged instance.
		File optimize = new File(HOME, "logs/optimize.log"), dir = new File(HOME, "packages/WmPRT/log");
		try {
			assertTrue(await(() -> read(optimize).contains("InstanceID=" + loudPid)), "tracked instance sent to monitoring");
			assertFalse(read(optimize).contains("InstanceID=" + quietPid), "untracked instance not sent");
			assertTrue(await(() -> new File(dir, loudPid + ".log").isFile()), "instance log written");
			assertFalse(new File(dir, quietPid + ".log").exists(), "no instance log without instance logging");
		} finally {
			// Restores the disabled logging and removes the log so later runs start from setUp's
			// state.
			call(ENABLE, "DisableLoggingModelID", "FLog");
			new File(dir, loudPid + ".log").delete();
		}
	}

	static String read(File f) {
		try {
			// A missing or unreadable file reads as empty, so await keeps polling instead of
			// failing.
			return f.isFile() ? Files.readString(f.toPath()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void qosChangeSetsTheAuditOfNewInstances() throws Exception {
		// The first change comes as a service call: logging level 1, no transitions logged.
		call("wm.prt.model:QoSChange", "ModelID", "FQos", "ModelVersion", "1", "LoggingLevel", "1", "LogTransitions", "false");
		String unaudited = start("FQos", key("qos1"));
		// The second comes as a published document and also turns on resubmission for A; quiet()
		// gives the subscriber time to apply it.
		publish("wm.prt.model:QoSChange", doc("ModelID", "FQos", "ModelVersion", "1", "LoggingLevel", "5", "LogTransitions", "true",
				"EnableResubmission", new IData[] { doc("StepID", "A", "EnableResubmissionValue", "true") }));
		quiet();
		String audited = start("FQos", key("qos5"));
		assertEquals(STARTED, awaitStatus(audited, STARTED));
		// A PIPELINE kept for step A shows resubmission applies to instances started after the
		// change.
		assertTrue(await(() -> !rows("ProcessAudit", "select 1 from PRA_PROCESS_STEP where INSTANCEID = ? and STEPID = 'A' and PIPELINE is not null",
				audited).isEmpty()), "step A's pipeline kept for resubmission");
		assertEquals(0, auditStatus(unaudited), "no process audit at logging level 1");
	}

	@Test
	void versionChangeMovesARunningInstanceToTheNewVersion() throws Exception {
		String k = key("ver"), pid = start("FVer", k);
		// Version 2 is enabled and 1 disabled in one call, and the running instance is moved to 2.
		call(ENABLE, "EnableModelID", "FVer", "EnableModelVersion", "2", "DisableModelID", "FVer", "DisableModelVersion", "1",
				"EnableModelUpdateRunningInstances", "true");
		assertEquals("STAT_RUNNING", cc(pid, "Action", "11"));
		go("FVer", k, "moved");
		awaitRun("FVer", "C", "key=" + k + " ");
		// A ran under version 1 before the move; B and C ran under version 2 in the same
		// iteration.
		assertEquals(List.of("A key=" + k + " go=null v=1 iter=1 fixed=null", "B key=" + k + " go=moved v=2 iter=1 fixed=null",
				"C key=" + k + " go=moved v=2 iter=1 fixed=null"), runs(pid));
	}

	@ParameterizedTest(name = "volatile={0}")
	@ValueSource(booleans = { true, false })
	void suspendedModelHoldsItsDocumentsUntilResumed(boolean vol) throws Exception {
		// FTrgDb has no input trigger of its own; its documents come through its model trigger.
		String m = vol ? "FTrg" : "FTrgDb", k = key("trg"), fresh = key("trgNew"), pid = start(m, k);
		// Count is 1: the bulk suspend covers the single instance started above.
		assertEquals("1", field(call("wm.prt.status:ChangeCommandBulk", "ProcessModelID", m, "Action", "10", "User", "tester"), "Count"));
		publish(m + ".Docs:Start", doc("key", fresh));
		go(m, k, "held");
		quiet();
		assertEquals(List.of("A"), steps(pid));
		// While suspended, the new Start document starts no instance.
		assertTrue(records(m, null).stream().noneMatch(r -> field(r, "note").contains(fresh)), "no start while the trigger is suspended");
		assertEquals("1", field(call("wm.prt.status:ChangeCommandBulk", "ProcessModelID", m, "Action", "11", "User", "tester"), "Count"));
		// After the bulk resume both held documents are processed: the Go lets B and C run, and
		// the fresh Start begins a new instance.
		awaitRun(m, "C", "key=" + k + " go=held ");
		awaitRun(m, "A", "key=" + fresh + " ");
	}

	@Test
	void inDoubtDetectionNeedsTheDuplicateResolver() {
		// Only the trigger that has both in-doubt detection and the duplicate resolver counts; the
		// plain one lacks the resolver.
		Map<String, String> dup = Map.of("inDoubtDetection", "true", "resolverService", "wm.prt.duplicate:checkDuplicates");
		Namespace.current().addSubscription("prtf:dupTrigger", "prtf.Docs:Dup", "prtf.steps:rec", dup);
		Namespace.current().addSubscription("prtf:plainTrigger", "prtf.Docs:Plain", "prtf.steps:rec", Map.of("inDoubtDetection", "true"));
		Namespace.current().addJMSTrigger("prtf:jmsDup", "PE_NONTRANSACTIONAL_ALIAS", "prtf.queue", "prtf.steps:rec", dup);
		assertTrue(ModelManager.isInDoubtDetection("prtf:dupTrigger", false));
		assertFalse(ModelManager.isInDoubtDetection("prtf:plainTrigger", false));
		// The second argument is true for the JMS trigger; an unknown trigger name gives false
		// rather than an exception.
		assertTrue(ModelManager.isInDoubtDetection("prtf:jmsDup", true));
		assertFalse(ModelManager.isInDoubtDetection("prtf:noSuchTrigger", false));
	}
}
