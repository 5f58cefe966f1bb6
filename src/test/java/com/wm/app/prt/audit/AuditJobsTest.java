/*
 * Drives the audit, monitoring, performance and logging features against models deployed in
 * deployModels and checks what each leaves behind. The results are checked in the ProcessAudit
 * tables (through AuditDb), the events collected by AuditTest.Steps:Receive, the optimize.log,
 * audit.log and per-instance log files, and the performance service's results. AuditTestFull
 * instances are started by waiting(key), which stops while T waits for Confirm. A test can act on
 * the running instance in that state, and must then call confirm(key, inst) to finish it. The
 * simple models vary only log level, step service and synch, and each runs to completion on its
 * own after one published document.
 */
package com.wm.app.prt.audit;

import static com.wm.app.prt.EngineTestSupport.*;
import static com.wm.app.prt.audit.AuditDb.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.StandardLoopCharacteristic;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audit, logging, monitoring and performance jobs through the host and the engine
 * as the start joins them, on models built here whose steps are AuditTest.Steps services.
 */
class AuditJobsTest {
	static final String EVENTS = "EventTypes.WebM.Process._2_0:";

	@BeforeAll
	static void deployModels() throws Exception {
		start();
		// Routes the six monitoring event types to Receive, which gathers them into
		// AuditTest.Steps.EVENTS for events(inst) to filter.
		for (String t : new String[] { "ProcessInstanceChange", "ProcessStepInstanceChange", "ProcessStepLoopInstanceChange", "ProcessStepInstanceTransition",
				"ProcessInstanceLogCustomId", "ProcessInstanceLogMessage" })
			Namespace.current().addSubscription("AuditTest:events", EVENTS + t, "AuditTest.Steps:Receive", Map.of());
		// level 5 and every event: S (logged input and output fields) -> L (3 loops) -> T, which joins Confirm
		PRTFragmentDef f = model("AuditTestFull", true);
		f.logLevel = 5;
		f.eventLoggingLevel = 255;
		BaseStep s = step("S", "AuditTest.Steps:Work");
		s.setIsStart(true);
		s.addInputPublish("Doc", "AuditTest.Docs:Full", false);
		s.setCorrelService("AuditTest.Steps:Correlate");
		// The last addLoggedField argument shows up as INPUTFIELD in PRA_STEP_LOGGEDFIELD: key,
		// amount and when log 1, while total logs 0.
		s.addLoggedField("key", "Key", "Doc", 0, null, false, true);
		s.addLoggedField("amount", "Amount", "Doc", 1, null, false, true);
		s.addLoggedField("when", "When", "Doc", 2, null, false, true);
		s.addLoggedField("total", "Total", "Doc", 1, null, false, false);
		s.addOutputTransition("Server1", "L", null, null);
		f.addStep(s);
		s = step("L", "AuditTest.Steps:Count");
		s.addInputTransition("S");
		StandardLoopCharacteristic loop = new StandardLoopCharacteristic();
		loop.setLoopMaximum(3);
		// The amount published by waiting() is 60, so the condition stays true and the loop stops
		// at its maximum of 3. That gives LOOPITERATION 1 to 3 and Count values 1, 2 and 3 in the
		// asserts below.
		loop.setLoopCondition("%Doc/amount% > 0");
		s.setLoopCharacteristic(loop);
		s.addLoggedField("count", "Count", "Doc", 1, null, false, false);
		s.addOutputTransition("Server1", "T", null, null);
		f.addStep(s);
		s = step("T", "AuditTest.Steps:Work");
		s.addInputTransition("L");
		s.addInputPublish("Confirm", "AuditTest.Docs:Confirm", false);
		s.setCorrelService("AuditTest.Steps:Correlate");
		// T runs only when both L's transition and a Confirm document have arrived. Confirm is
		// matched to the instance by the Correlate service.
		s.setJoinExpression("(and TX-FROM-L Confirm)");
		s.addLoggedField("by", "By", "Confirm", 0, null, false, true);
		f.addStep(s);
		deploy(f);
		// Only the last model has synch false, and it is the one the performance test reads.
		deploy(simple("AuditTestLow", 1, "AuditTest.Steps:Work", true));
		deploy(simple("AuditTestErr", 2, "AuditTest.Steps:Boom", true));
		deploy(simple("AuditTestLog", 5, "AuditTest.Steps:Work", true));
		deploy(simple("AuditTestPerf", 5, "AuditTest.Steps:Work", false));
	}

	/** S (start, document AuditTest.Docs:<mid>) -> T; synch false sends the transition as an event. */
	static PRTFragmentDef simple(String mid, int level, String service, boolean synch) {
		PRTFragmentDef f = model(mid, true);
		f.logLevel = level;
		f.synch = synch;
		BaseStep s = step("S", service);
		s.setIsStart(true);
		s.addInputPublish("Doc", "AuditTest.Docs:" + mid, false);
		s.addLoggedField("key", "Key", "Doc", 0, null, false, true);
		s.addOutputTransition("Server1", "T", null, null);
		f.addStep(s);
		s = step("T", "AuditTest.Steps:Work");
		s.addInputTransition("S");
		f.addStep(s);
		return f;
	}

	static String key() {
		return UUID.randomUUID().toString();
	}

	static IData doc(Object... kv) {
		// Pairs are taken in order, for example doc("key", "k", "amount", "60") gives two entries.
		// A trailing odd argument is dropped by the integer division.
		Object[][] rows = new Object[kv.length / 2][];
		for (int i = 0; i < rows.length; i++) rows[i] = new Object[] { kv[2 * i], kv[2 * i + 1] };
		return IDataFactory.create(rows);
	}

	static IData invoke(String svc, IData in) throws ServiceException {
		return Service.doInvoke(NSName.create(svc), in);
	}

	/** Starts an AuditTestFull instance and waits until its step T waits for Confirm; returns its process id. */
	static String waiting(String key) throws Exception {
		publish("AuditTest.Docs:Full", doc("key", key, "amount", "60", "when", "2024-05-01 10:00:00.0"));
		String inst = awaitRun("AuditTestFull", "S", "key=" + key);
		// Polls until T's audit row reaches status 16, the state in which it waits for Confirm.
		assertTrue(await(() -> column("select STATUS from PRA_PROCESS_STEP where INSTANCEID = ? and STEPID = 'T'", inst).contains("16")), "T waits");
		return inst;
	}

	static void confirm(String key, String inst) throws Exception {
		publish("AuditTest.Docs:Confirm", doc("key", key, "by", "alice"));
		// The Confirm uses the same key as the start document, so it correlates to this instance.
		// Without it the instance would stay waiting.
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
	}

	/** The monitoring events received for the instance: type, then its status and display name when it has them. */
	static List<String> events(String inst) {
		List<String> out = new ArrayList<>();
		for (IData e : AuditTest.Steps.EVENTS) {
			// Strips the common prefix, so a type reads as, for example, "ProcessInstanceChange".
			// The body is then found under evt:Body by the element name ns:<type>.
			String type = field(e, "type").substring(EVENTS.length());
			IData body = (IData) get(get(get(e, "event"), "evt:Body"), "ns:" + type), pi = (IData) get(body, "ns:ProcessInstance");
			if (inst.equals(get(pi, "ns:ID")))
				out.add(type + (get(body, "ns:Status") == null ? "" : " " + get(body, "ns:Status")) + (get(pi, "ns:DisplayName") == null ? "" : " " + get(pi, "ns:DisplayName")));
		}
		return out;
	}

	static Object get(Object d, String key) {
		// Returning null for anything that is not IData lets the chained get calls above yield
		// null on a missing level instead of throwing. The cursor is destroyed once the value is
		// read.
		if (!(d instanceof IData)) return null;
		IDataCursor c = ((IData) d).getCursor();
		Object v = IDataUtil.get(c, key);
		c.destroy();
		return v;
	}

	static long count(List<String> events, String type) {
		// Matches the bare type or the type followed by a space, so the appended status and name
		// are ignored. A type that merely starts with the same text is not counted.
		return events.stream().filter(e -> e.startsWith(type + " ") || e.equals(type)).count();
	}

	static List<String> lines(String log, String text) throws Exception {
		File f = new File(HOME, "logs/" + log);
		// A log file that does not exist yet gives an empty list rather than an error.
		return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).stream().filter(l -> l.contains(text)).collect(Collectors.toList()) : List.of();
	}

	@Test
	void aRunAtTheFullLevelLeavesItsRowsEventsAndCollectorData() throws Exception {
		String key = key(), inst = waiting(key);
		confirm(key, inst);
		// Every audit row of each step, in write order. T's waiting row (16) comes before its
		// later rows.
		assertEquals(List.of("S 1", "S 2", "L 1", "L 2", "T 16", "T 1", "T 2"),
				column("select concat(STEPID, ' ', STATUS) from PRA_PROCESS_STEP where INSTANCEID = ? order by AUDITID", inst));
		assertEquals(List.of("S L", "L T"), column("select concat(SOURCESTEPID, ' ', TARGETSTEPID) from PRA_STEP_TRANSITION where INSTANCEID = ? order by AUDITID", inst));
		assertEquals(List.of("1 1", "1 2", "2 1", "2 2", "3 1", "3 2"),
				column("select concat(LOOPITERATION, ' ', STATUS) from PRA_PROCESS_STEP_LOOP where INSTANCEID = ? order by AUDITID", inst));
		assertEquals(List.of("S Key 1 " + key, "S Amount 1 60", "S When 1 2024-05-01 10:00:00.000", "S Total 0 120", "L Count 0 3", "T By 1 alice"),
				column("select concat_ws(' ', STEPID, FIELDALIAS, INPUTFIELD, coalesce(STRINGVALUE, NUMBERVALUE, DATEVALUE)) from PRA_STEP_LOGGEDFIELD where INSTANCEID = ? order by AUDITID", inst));
		// One row per loop iteration, the logged count equalling the iteration number.
		assertEquals(List.of("1 1", "2 2", "3 3"),
				column("select concat(LOOPITERATION, ' ', NUMBERVALUE) from PRA_STEP_LOOP_LOGGEDFIELD where INSTANCEID = ? order by AUDITID", inst));
		// the monitoring events, delivered by pub.event.routing:send to the subscriber
		assertTrue(await(() -> events(inst).contains("ProcessInstanceChange Completed") && count(events(inst), "ProcessStepLoopInstanceChange") == 6
				&& count(events(inst), "ProcessStepInstanceTransition") == 2 && count(events(inst), "ProcessStepInstanceChange") == 7), events(inst).toString());
		assertTrue(events(inst).contains("ProcessInstanceChange Started"), events(inst).toString());
		// the collector's records: process start and stop, each step's, and the logged fields as business data
		List<String> collected = lines("optimize.log", "InstanceID=" + inst);
		assertTrue(collected.stream().anyMatch(l -> l.contains("ProcessControlOperation\toperation=STOP")), collected.toString());
		assertTrue(collected.stream().anyMatch(l -> l.contains("operation=LOG_BUSINESS_DATA") && l.contains("amount=60.0")), collected.toString());
		// Ten StepControlOperation records in total are expected for this instance.
		assertEquals(3 * 2 + 4, collected.stream().filter(l -> l.contains("StepControlOperation")).count(), collected.toString());
	}

	@Test
	void aRunAtTheLowestLevelKeepsNothing() throws Exception {
		String key = key();
		publish("AuditTest.Docs:AuditTestLow", doc("key", key));
		String inst = awaitRun("AuditTestLow", "T", "key=" + key);
		// Waits until the engine no longer holds the instance's stack, so an empty audit result
		// reflects a finished run rather than writes not yet made.
		assertTrue(await(() -> StorageMemory.getProcessStack(inst + ":1") == null), "the instance ends");
		assertEquals("", AuditDb.allRows(inst));
	}

	@Test
	void aRunAtTheErrorLevelKeepsOnlyItsFailure() throws Exception {
		String key = key();
		publish("AuditTest.Docs:AuditTestErr", doc("key", key));
		String inst = awaitRun("AuditTestErr", "S", "key=" + key);
		assertEquals(FAILED, awaitStatus(inst, FAILED));
		// At this level only the failed step, its process row and the error row are written.
		assertEquals("PRA_PROCESS=1 PRA_PROCESS_STEP=1 PRA_ERROR=1", AuditDb.allRows(inst));
		assertEquals(List.of("S 4"), column("select concat(STEPID, ' ', STATUS) from PRA_PROCESS_STEP where INSTANCEID = ?", inst));
	}

	@Test
	void logActivityMessagesLogsForAnInstanceAndForAPlainServiceAndRejectsAnEmptyEntryType() throws Exception {
		String key = key(), inst = waiting(key);
		invoke("pub.prt.log:logActivityMessages", doc("EntryType", "Info", "BriefMessage", "checked " + key, "FullMessage", "waits for Confirm", "ProcessData",
				doc("ProcessInstanceID", inst, "ProcessIteration", "1", "ProcessStepID", "S", "TryCount", "1")));
		// The text EntryType "Info" is stored as 4, and the step and iteration come from
		// ProcessData.
		assertEquals(List.of("S 1 4 checked " + key + " waits for Confirm"),
				column("select concat_ws(' ', STEPID, STEPITERATION, ENTRYTYPE, BRIEFMESSAGE, FULLMESSAGE) from PRA_STEP_MESSAGE where INSTANCEID = ?", inst));
		assertTrue(await(() -> events(inst).contains("ProcessInstanceLogMessage")), events(inst).toString());
		// a plain service's message goes to the host's audit runtime, with the service record after it
		invoke("pub.prt.log:logActivityMessages", doc("EntryType", "warning", "BriefMessage", "plain " + key, "FullMessage", "outside any process"));
		List<String> audit = lines("audit.log", "BriefMessage=plain " + key);
		assertEquals(1, audit.size());
		assertTrue(audit.get(0).contains("ServiceActivityRecordType") && audit.get(0).contains("EntryType=3"), audit.get(0));
		// An empty EntryType is rejected with a message naming the field, and nothing reaches
		// audit.log for it.
		ServiceException e = assertThrows(ServiceException.class,
				() -> invoke("pub.prt.log:logActivityMessages", doc("EntryType", "", "BriefMessage", "x " + key, "FullMessage", "y")));
		assertTrue(e.getMessage().contains("EntryType"), e.getMessage());
		assertEquals(List.of(), lines("audit.log", "BriefMessage=x " + key));
		confirm(key, inst);
	}

	@Test
	void logCustomIdStoresTheCustomIdThatTheEventsTheCollectorAndTheAuditShow() throws Exception {
		String key = key(), inst = waiting(key), cid = "order-" + key;
		// The instance id is passed with its ":1" iteration suffix, while the audit table is keyed
		// by the bare id.
		invoke("pub.prt.log:logCustomId", doc("ProcessInstanceID", inst + ":1", "customID", cid));
		List<String> custom = column("select CUSTOMID from PRA_PROCESS_CUSTOM where INSTANCEID = ? order by AUDITID", inst);
		// Only the newest custom-id row is compared, since it is the one this call wrote.
		assertEquals(cid, custom.get(custom.size() - 1));
		assertEquals(cid, Storage.getCustomID(inst + ":1"));
		assertTrue(await(() -> events(inst).contains("ProcessInstanceLogCustomId " + cid)), events(inst).toString());
		confirm(key, inst);
		assertTrue(await(() -> events(inst).contains("ProcessInstanceChange Completed " + cid)), events(inst).toString());
		// The custom id then serves as the display name in the completion event and in the
		// collector's STOP record.
		assertTrue(lines("optimize.log", "InstanceID=" + inst).stream().anyMatch(l -> l.contains("operation=STOP") && l.contains("processInstanceDisplayName=" + cid)));
	}

	@Test
	void anInstanceOfAModelWithInstanceLoggingOnGetsItsLogFile() throws Exception {
		// Turns on per-instance log files for this model. The finally block turns them off and
		// deletes the file so the setting and the file do not outlive the test.
		invoke("wm.prt.model:EnableRequest", doc("EnableLoggingModelID", "AuditTestLog"));
		String key = key();
		File log = null;
		try {
			publish("AuditTest.Docs:AuditTestLog", doc("key", key));
			String inst = awaitRun("AuditTestLog", "T", "key=" + key);
			log = new File(HOME, "packages/WmPRT/log/" + inst + ".log");
			// The lambda below needs an effectively final variable, and log is reassigned, so f
			// holds the same file.
			File f = log;
			assertTrue(await(() -> read(f).contains("Process " + inst + ":1 of model AuditTestLog completed.")), read(f));
			assertTrue(read(f).contains("Process " + inst + ":1: started, model AuditTestLog"), read(f));
		} finally {
			invoke("wm.prt.model:EnableRequest", doc("DisableLoggingModelID", "AuditTestLog"));
			if (log != null) log.delete();
		}
	}

	static String read(File f) {
		try {
			// Gives an empty string while the file does not exist yet, so await keeps polling
			// instead of failing.
			return f.isFile() ? Files.readString(f.toPath()) : "";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void aRunWithPerformanceCollectionOnGivesResults() throws Exception {
		// Clearing on enable drops results from earlier runs. The service is expected to echo
		// enabled as "true".
		assertEquals("true", field(invoke("wm.prt.performance:setCollection", doc("enabled", "true", "clear", "true")), "enabled"));
		try {
			String key = key();
			publish("AuditTest.Docs:AuditTestPerf", doc("key", key));
			String inst = awaitRun("AuditTestPerf", "T", "key=" + key);
			// Results are read only after the instance's end time is recorded under its id with
			// iteration.
			assertTrue(await(() -> PerformanceCollector.getInstanceEndTimes().containsKey(inst + ":1")));
			IData out = invoke("wm.prt.performance:getResults", IDataFactory.create());
			for (String part : new String[] { "Instance", "Step", "Business Logic", "Transition" }) {
				String count = field((IData) get(out, part), "Count");
				// Only the number before the first space of Count is parsed, and each part must
				// have counted at least one item.
				assertTrue(Integer.parseInt(count.substring(0, count.indexOf(' '))) >= 1, part + ": " + count);
			}
			IData model = null;
			for (IData m : (IData[]) get(out, "Models"))
				if ("AuditTestPerf".equals(field(m, "ModelID"))) model = m;
			// the subscription trigger of a model naming no input trigger is its trigger, which its documents are subscribed on
			assertTrue(model != null && field(model, "Total Time [cpu] (ms)") != null
					&& field((IData) get(get(model, "Environment"), "Subscription Trigger"), "Max Execution Threads") != null, String.valueOf(model));
			boolean listed = false;
			for (IData i : (IData[]) get(out, "Instances"))
				listed |= (inst + ":1").equals(field(i, "InstanceID"));
			assertTrue(listed);
		} finally {
			// Collection is switched off even when an assertion fails, so other tests run without
			// it.
			invoke("wm.prt.performance:setCollection", doc("enabled", "false"));
		}
	}
}
