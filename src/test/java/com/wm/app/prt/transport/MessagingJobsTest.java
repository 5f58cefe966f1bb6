/*
 * Drives the process engine's messaging against a running engine with the non-transactional alias
 * enabled for the whole class. messagingOn deploys two models and registers the triggers and
 * subscriptions that every test relies on. Triggers whose destinations receive results send them
 * to the Got service, whose pipelines accumulate in Steps.GOT. Each test tags its messages with a
 * fresh UUID and filters GOT by it, so counts are unaffected by other tests' messages. Several
 * tests suspend a trigger to observe a held message, and resume it in a finally block so a failure
 * does not leave it suspended for the following tests.
 */
package com.wm.app.prt.transport;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import MessagingTest.Steps;
import com.pcbsys.nirvana.base.nRealmServer;
import com.webmethods.jms.admin.WmJMSAdmin;
import com.webmethods.jms.admin.WmJMSAdminFactory;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.NirvanaUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transports and messaging: the messaging start-up, a model with usesJMS, control
 * events over the broadcast topic, the NATIVE, BROKER, EDA and JMS sends and replies through the
 * host stand-in, the JMS filters the engine builds, and an unknown transport. Messaging is on (the setting
 * jms.PE_NONTRANSACTIONAL_ALIAS.enabled) while this class runs, as configured again after it.
 */
class MessagingJobsTest {
	/**
	 * ALIAS is the connection alias for every send and trigger here; REALM is the realm where the
	 * start-up topics are looked up.
	 */
	static final String ALIAS = "PE_NONTRANSACTIONAL_ALIAS", REALM = "nsp://localhost:9000";

	@BeforeAll
	static void messagingOn() throws Exception {
		// The engine starts before messaging(true) re-runs JMSUtils.init with the setting on.
		start();
		messaging(true);
		// S (start, document order) -> T (output document result to MsgTestJMS_OUT), all over JMS
		PRTFragmentDef f = model("MsgTestJMS", true);
		// With usesJMS the transition from S to T travels as a message on the model's transition
		// queue, which aModelWithUsesJMSRunsEndToEndOverJMS relies on.
		f.usesJMS = true;
		f.synch = false;
		// Same name as the JMS trigger registered below for MsgTestJMS_SUBQUEUE.
		f.inputTriggerName = "MsgTestJMS:in";
		BaseStep s = step("S", "MessagingTest.Steps:Record");
		s.setIsStart(true);
		s.addInputPublish("order", "MsgTestJMS.Docs:order", false);
		s.addOutputTransition("Server1", "T", null, null);
		f.addStep(s);
		s = step("T", "MessagingTest.Steps:Result");
		s.addInputTransition("S");
		// T publishes its result to MsgTestJMS_OUT, which the MsgTest:out trigger hands to Got.
		s.addOutputPublish("result", "MsgTestJMS.Docs:result", false, null, "MsgTestJMS_OUT", null);
		f.addStep(s);
		deploy(f);
		// Only messages whose documentType property is the order type start the model; the test
		// send sets exactly that property.
		jmsTrigger("MsgTestJMS:in", "MsgTestJMS_SUBQUEUE", "wm.prt.dispatch:handlePublishedDoc", "%properties/documentType% = \"MsgTestJMS.Docs:order\"");
		// The queue name is derived from the model identifier, so it follows the deployed model;
		// the filter passes only Transition messages.
		jmsTrigger("MsgTestJMS:tx", JMSUtils.getTransitionQueueName(f.getModelIdentifier()), "wm.prt.dispatch:ProcessTransition", "%properties/type% = \"Transition\"");
		jmsTrigger("MsgTest:out", "MsgTestJMS_OUT", "MessagingTest.Steps:Got", null);
		// A (start) -> B, which waits for a document Go that never comes
		f = model("MsgTestWait", true);
		s = step("A", "MessagingTest.Steps:Record");
		s.setIsStart(true);
		s.addInputPublish("order", "MsgTestWait.Docs:order", false);
		s.addOutputTransition("Server1", "B", null, null);
		f.addStep(s);
		s = step("B", "MessagingTest.Steps:Record");
		s.addInputTransition("A");
		s.addInputPublish("Go", "MsgTestWait.Docs:Go", false);
		// Go is never published, so an instance stays running at B; the control event test needs
		// such a live instance to suspend and stop.
		s.setJoinExpression("(and TX-FROM-A Go)");
		f.addStep(s);
		deploy(f);
		// documents and replies
		Namespace.current().addSubscription("MsgTest:docs", "MessagingTest.Docs:note", "MessagingTest.Steps:Got", Map.of());
		Namespace.current().addSubscription("MsgTest:docs", "MessagingTest.Docs:answer", "MessagingTest.Steps:Got", Map.of());
		Namespace.current().addSubscription("MsgTest:ask", "MessagingTest.Docs:question", "MessagingTest.Steps:Answer", Map.of());
		jmsTrigger("MsgTest:askJMS", "MsgTest_REQ", "MessagingTest.Steps:Answer", null);
		jmsTrigger("MsgTest:replies", "MsgTest_REPLY", "MessagingTest.Steps:Got", null);
	}

	@AfterAll
	static void messagingAsConfigured() throws Exception {
		// Clears every property this class sets, including the MsgTestOff alias from the last
		// test, then re-initialises so messaging follows the configuration again.
		for (String k : new String[] { "jms." + ALIAS + ".enabled", "jms.MsgTestOff.associationType", "jms.MsgTestOff.enabled" })
			System.clearProperty(k);
		JMSUtils.init();
	}

	/** Turns messaging on or off as the setting does at a start. */
	static void messaging(boolean on) throws ProcessException {
		System.setProperty("jms." + ALIAS + ".enabled", String.valueOf(on));
		JMSUtils.init();
	}

	static void jmsTrigger(String name, String dest, String svc, String filter) {
		// A null filter registers the trigger with no properties, so it receives every message on
		// dest.
		Namespace.current().addJMSTrigger(name, ALIAS, dest, svc, filter == null ? Map.of() : Map.of("filter", filter));
	}

	static IData rec(Object... kv) {
		// Pairs consecutive arguments as key and value; integer division drops a trailing unpaired
		// key, e.g. rec("a", 1, "b") gives one row.
		Object[][] rows = new Object[kv.length / 2][];
		for (int i = 0; i < rows.length; i++) rows[i] = new Object[] { kv[2 * i], kv[2 * i + 1] };
		return IDataFactory.create(rows);
	}

	/** pub.jms:send of a message with the properties and body data (and header, when given). */
	static IData send(String dest, String type, IData header, IData props, IData data) throws ServiceException {
		// The tests read received messages at JMSMessage/properties/..., JMSMessage/header/... and
		// JMSMessage/body/data/..., matching this layout.
		IData msg = rec("header", header, "properties", props, "body", rec("data", data));
		return Service.doInvoke(NSName.create("pub.jms:send"), rec("connectionAliasName", ALIAS, "destinationName", dest, "destinationType", type, "JMSMessage", msg));
	}

	/** How many pipelines Got received whose value at path is value. */
	static long got(String path, String value) {
		// Steps.get returning null for a missing path simply does not match, since
		// value.equals(null) is false.
		return Steps.GOT.stream().filter(p -> value.equals(Steps.get(p, path))).count();
	}

	static void awaitGot(String path, String value, long n) {
		// Waits for at least n matches, then asserts exactly n, so duplicates already received at
		// that point fail the test.
		assertTrue(await(() -> got(path, value) >= n), "got " + path + "=" + value);
		assertEquals(n, got(path, value));
	}

	static String id() {
		return UUID.randomUUID().toString();
	}

	@Test
	void theMessagingStartUpFollowsTheSetting() throws Exception {
		// Switches messaging off and back on, checking that isMessagingEnabled follows each init.
		messaging(false);
		assertFalse(JMSUtils.isMessagingEnabled);
		messaging(true);
		assertTrue(JMSUtils.isMessagingEnabled);
		assertTrue(new JMSTriggerFacade("wm.prt.status:BroadcastTrigger").isEnabled());
		assertTrue(new JMSTriggerFacade("wm.prt.status:RestartTrigger").isEnabled());
		for (String t : new String[] { "PEBroadcastTopic", "PERestartTopic" }) {
			assertNotNull(nRealmServer.at(REALM).findChannel(t), t);
			assertTrue(nRealmServer.at(REALM).isBound(t), t);
		}
		// on a broker alias: the topics and the client group's permissions on the broker
		Map<String, String> broker = Map.of("associationType", "1", "nwm_brokerHost", "msgtest:6849", "nwm_clientGroup", "PE");
		broker.forEach((k, v) -> System.setProperty("jms." + ALIAS + "." + k, v));
		try {
			JMSUtils.init();
		} finally {
			// Cleared in finally so later inits see the plain alias again even if init throws.
			broker.keySet().forEach(k -> System.clearProperty("jms." + ALIAS + "." + k));
		}
		WmJMSAdmin admin = WmJMSAdminFactory.create("msgtest:6849", null);
		assertTrue(admin.topicExists("PERestartTopic") && admin.hasSendPermission("PE", "PEBroadcastTopic") && admin.hasReceivePermission("PE", "PERestartTopic"));
	}

	@Test
	void aModelWithUsesJMSRunsEndToEndOverJMS() throws Exception {
		String id = id();
		JMSTriggerFacade tx = new JMSTriggerFacade("MsgTestJMS:tx");
		// While suspended, the transition message to T waits on the queue, so only S can have run.
		tx.suspendTrigger();
		String inst;
		try {
			send("MsgTestJMS_SUBQUEUE", null, null, rec("documentType", "MsgTestJMS.Docs:order"), rec("id", id));
			inst = awaitRun("MsgTestJMS", "S", "id=" + id);
			// the transition to T is a message on the model's transition queue, held by the suspended trigger
			assertEquals(java.util.List.of("S"), steps(inst));
		} finally {
			// Resumed in finally; without it a failed assertion would leave transitions held for
			// every later test.
			tx.resumeTrigger();
		}
		// The held transition, once released, continues the same instance at T.
		assertEquals(inst, awaitRun("MsgTestJMS", "T", "id=" + id));
		awaitGot("JMSMessage/body/data/id", id, 1);
		IData msg = Steps.GOT.stream().filter(p -> id.equals(Steps.get(p, "JMSMessage/body/data/id"))).findFirst().get();
		assertEquals("MsgTestJMS.Docs:result", Steps.get(msg, "JMSMessage/properties/documentType"));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
	}

	@Test
	void aControlEventBroadcastOverTheTopicReachesItsTrigger() throws Exception {
		String id = id();
		publish("MsgTestWait.Docs:order", rec("id", id));
		// The status calls below use the instance id with ":1" appended.
		String inst = awaitRun("MsgTestWait", "A", "id=" + id), pid = inst + ":1";
		JMSTriggerFacade broadcast = new JMSTriggerFacade("wm.prt.status:BroadcastTrigger");
		// With the broadcast trigger suspended, the change event is published but not processed,
		// so the status stays STAT_RUN.
		broadcast.suspendTrigger();
		try {
			EventPublish.broadcastControlEvent(StatusManager.createChangeEvent(pid, null, null, "10", null, "tester", null, null, null), "wm.prt.status:ChangeCommand");
			assertEquals(ProcessStatus.STAT_RUN, Storage.getStatus(pid, false, true).getStatus());
		} finally {
			broadcast.resumeTrigger();
		}
		// Once the trigger resumes, the held change event is processed and the instance becomes
		// STAT_SUSPD.
		assertTrue(await(() -> Storage.getStatus(pid, false, true).getStatus() == ProcessStatus.STAT_SUSPD));
		EventPublish.broadcastControlEvent(StatusManager.createChangeEvent(pid, null, null, null, null, "tester", null, null, true), "wm.prt.status:ChangeCommand");
		assertEquals(1024, awaitStatus(inst, 1024), "stopped (cancelled)");
	}

	@Test
	void nativeBrokerAndEdaSendsPublishByDocumentTypeAndAnUnknownTransportFails() throws Exception {
		// EDA wraps the document as an event, so its text is found under evt:Body, while NATIVE
		// and BROKER keep it at the top level.
		for (String xport : new String[] { "NATIVE", "BROKER", "EDA" }) {
			String id = id();
			IData data = rec("text", id, "eventTypeName", "{urn:msgtest}note");
			TransportManager.send(xport, null, "MessagingTest.Docs:note", data);
			awaitGot(xport.equals("EDA") ? "MessagingTest.Docs:note/evt:Body/text" : "MessagingTest.Docs:note/text", id, 1);
		}
		// an event broadcast to several destinations keeps its type in each
		String id = id();
		// Two destinations yield two Got pipelines with the same text, each carrying the event
		// type in its header.
		TransportManager.getTransport("EDA").broadcast(new String[] { "d1", "d2" }, "MessagingTest.Docs:note", rec("text", id, "eventTypeName", "{urn:msgtest}note"));
		awaitGot("MessagingTest.Docs:note/evt:Body/text", id, 2);
		assertTrue(Steps.GOT.stream().filter(p -> id.equals(Steps.get(p, "MessagingTest.Docs:note/evt:Body/text")))
				.allMatch(p -> "{urn:msgtest}note".equals(Steps.get(p, "MessagingTest.Docs:note/evt:Header/evt:Type"))));
		// A transport name with no registered transport throws NoSuchTransportException.
		assertThrows(NoSuchTransportException.class, () -> TransportManager.send("NOPE", null, "a:b", rec()));
	}

	@Test
	void repliesGoBackToTheRequester() throws Exception {
		// published with an envelope naming the trigger to reply to
		String tag = id();
		// The _env replyTo names the MsgTest:docs trigger, so Answer's answer document comes back
		// to Got with the same tag.
		publish("MessagingTest.Docs:question", rec("text", "when", "_env", rec("replyTo", "MsgTest:docs", "tag", tag)));
		awaitGot("MessagingTest.Docs:answer/_env/tag", tag, 1);
		// over JMS, to the queue the request's header names, under its correlation id
		String corr = id();
		// The header names MsgTest_REPLY as reply destination, whose trigger MsgTest:replies hands
		// the reply to Got, matched by the correlation id.
		send("MsgTest_REQ", null, rec("JMSReplyTo", "MsgTest_REPLY", "JMSCorrelationID", corr), rec("documentType", "MessagingTest.Docs:question"), rec("text", "how much"));
		awaitGot("JMSMessage/header/JMSCorrelationID", corr, 1);
		IData reply = Steps.GOT.stream().filter(p -> corr.equals(Steps.get(p, "JMSMessage/header/JMSCorrelationID"))).findFirst().get();
		// Answer's reply text is the question prefixed with "re: ".
		assertEquals("re: how much", Steps.get(reply, "JMSMessage/body/data/text"));
		assertEquals("MessagingTest.Docs:answer", Steps.get(reply, "JMSMessage/properties/documentType"));
	}

	@Test
	void propertiesNameTheDocumentSentAndTheGivenAliasIsUsed() throws Exception {
		// a signal: documentType is the wrapper, the signal's own type is its DocType (JMSUtils.getFilter's rule)
		String filter = "%properties/documentType% = \"wm.prt.dispatch:Signal\" and %body/data/DocType% L_EQUALS \"MsgTest.Docs:sig\"";
		jmsTrigger("MsgTest:sig", "MsgTest_SIG", "MessagingTest.Steps:Got", filter);
		// For a signal, getFilter returns exactly the filter registered above: the Signal wrapper
		// type plus the signal's own DocType.
		assertEquals(filter, JMSUtils.getFilter("MsgTest:sig", true, "MsgTest.Docs:sig"));
		String id = id();
		ModelIdentifier mid = new ModelIdentifier("MsgTestJMS", "1");
		// Published as a Signal wrapper to MsgTest_SIG, so the trigger's filter sees both the
		// wrapper type and the DocType.
		EventPublish.publish(rec("DocName", "s", "DocType", "MsgTest.Docs:sig", "Document", rec("id", id)), "wm.prt.dispatch:Signal", true, mid, null, "MsgTest_SIG");
		awaitGot("JMSMessage/body/data/Document/id", id, 1);
		// the test harness broadcast is labelled with the document it sends
		NirvanaUtils.createNirvanaDestination("PETestHarnessTopic", REALM);
		jmsTrigger("MsgTest:harness", "PETestHarnessTopic", "MessagingTest.Steps:Got", null);
		String h = id();
		EventPublish.broadcastTestHarnessEvent("MsgTestJMS", rec("id", h));
		awaitGot("JMSMessage/body/data/id", h, 1);
		assertEquals("wm.prt.debug:ProcessComplete", Steps.GOT.stream().filter(p -> h.equals(Steps.get(p, "JMSMessage/body/data/id"))).findFirst()
				.map(p -> Steps.get(p, "JMSMessage/properties/documentType")).get());
		// the publish's own alias is used (this one is disabled)
		System.setProperty("jms.MsgTestOff.associationType", "0");
		System.setProperty("jms.MsgTestOff.enabled", "false");
		ProcessException e = assertThrows(ProcessException.class,
				() -> EventPublish.publish(rec("id", id()), "MessagingTest.Docs:note", true, mid, "MsgTestOff", "MsgTest_Q"));
		// Walks to the root cause, stopping where a cause is its own cause, so the alias error is
		// found however deeply it is wrapped.
		Throwable cause = e;
		while (cause.getCause() != null && cause.getCause() != cause)
			cause = cause.getCause();
		assertTrue(cause.getMessage().contains("MsgTestOff is disabled"), cause.toString());
	}
}
