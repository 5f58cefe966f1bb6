package com.wm.app.prt.tn;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import MessagingTest.Steps;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTBizDocOutputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Partner documents: documents received by the partner-document stand-in
 * (wm.tn.doc:receive, which hands them to wm.prt.tn:receive as config/tn.cnf says) start and join
 * instances of models built here; a step's output document goes back through TNFacade; content
 * mapping stages a step's pipeline and restores it. Then the matching rules and the error paths.
 */
class PartnerDocJobsTest {
	/**
	 * Model id of the volatile model built by tnModel.
	 */
	static final String M = "MsgTestTN";
	static PRTFragmentDef frag, colonFrag;

	/**
	 * A (start, document <p>PO) -> B (joins <p>CHG of the conversation) -> C (content mapping round
	 * trip, output document Invoice on conversation INV-<conv>) -> D (joins <p>ACK whose UserStatus
	 * is ok); the fragment's error transition goes to E.
	 */
	static PRTFragmentDef tnModel(String mid, boolean vol, String p) {
		PRTFragmentDef f = model(mid, vol);
		// The fragment's error transition, taken when a known instance gets a document its step's
		// filter rejects.
		f.error = new com.wm.app.prt.model.PRTTransitionOutputDef();
		f.error.targetServerId = "Server1";
		f.error.targetStepId = "E";
		BaseStep a = bizStep("A", "Order", p + "PO", null, null);
		a.setIsStart(true);
		a.addOutputTransition("Server1", "B", null, null);
		f.addStep(a);
		BaseStep b = bizStep("B", "Change", p + "CHG", "A", null);
		b.addOutputTransition("Server1", "C", null, null);
		f.addStep(b);
		BaseStep c = step("C", "MessagingTest.Steps:Invoice");
		c.addInputTransition("B");
		c.addOutputTransition("Server1", "D", null, null);
		PRTBizDocOutputDef out = new PRTBizDocOutputDef();
		out.docName = "Invoice";
		out.transport = "MessagingTest.Steps:Deliver";
		// The step keeps its first output and adds the business document output, delivered by the
		// service named as transport.
		c.setOutputs(new PRTStepOutputDef[] { c.getOutputs()[0], out });
		f.addStep(c);
		// Only an Ack whose UserStatus is "ok" matches D; "bad" takes the error transition.
		f.addStep(bizStep("D", "Ack", p + "ACK", "C", "%ProcessData/PRTInternal/BizDocs/Ack/UserStatus% = \"ok\""));
		f.addStep(step("E", "MessagingTest.Steps:Record"));
		return f;
	}

	/** A Record step taking the business document; after a step, it joins that step's transition and the document. */
	static BaseStep bizStep(String sid, String name, String type, String after, String filter) {
		BaseStep s = step(sid, "MessagingTest.Steps:Record");
		PRTBizDocInputDef in = new PRTBizDocInputDef();
		in.docName = name;
		in.docType = type;
		in.filter = filter;
		in.senderRole = "Buyer";
		in.receiverRole = "Seller";
		s.addInputBizDoc(in);
		if (after != null) {
			s.addInputTransition(after);
			// The step runs once both the transition from the earlier step and the document have
			// arrived, e.g. for B "(and TX-FROM-A MT_CHG)".
			s.setJoinExpression("(and TX-FROM-" + after + " " + type + ")");
		}
		return s;
	}

	@BeforeAll
	static void deployModels() throws Exception {
		start();
		// Two models with different type prefixes, so neither model's documents match the other's
		// steps; one volatile, one persisted.
		frag = deploy(tnModel(M, true, "MT_"));
		deploy(tnModel("MsgTestTNPersisted", false, "MTP_"));
		// a filter holding ':' (the index key is "type:filter")
		PRTFragmentDef colon = model("MsgTestTNColon", true);
		// With the key "type:filter", this key is "MT_NOTE:" followed by a filter that holds a
		// second ':'.
		BaseStep s = bizStep("N", "Note", "MT_NOTE", null, "%ProcessData/PRTInternal/BizDocs/Note/UserStatus% = \"a:b\"");
		s.setIsStart(true);
		colon.addStep(s);
		colon.error = new com.wm.app.prt.model.PRTTransitionOutputDef();
		colon.error.targetStepId = "N";
		colonFrag = deploy(colon);
	}

	static String conv() {
		// A new conversation per call, so no document joins an instance from an earlier test or
		// run.
		return "c-" + UUID.randomUUID();
	}

	static BizDocEnvelope env(String type, String conv, String status) throws Exception {
		return BizDocEnvelope.create(IDataFactory.create(new Object[][] { { "DocType", type }, { "ConversationID", conv }, { "UserStatus", status },
				{ "SenderID", "buyer" }, { "ReceiverID", "seller" } }));
	}

	/** Receives a document as a partner sends it: wm.tn.doc:receive, which hands it to wm.prt.tn:receive. */
	static IData receive(String type, String conv, String status) throws Exception {
		IData in = IDataFactory.create(new Object[][] { { "DocType", type }, { "ConversationID", conv }, { "UserStatus", status }, { "SenderID", "buyer" },
				{ "ReceiverID", "seller" } });
		return Service.doInvoke(NSName.create("wm.tn.doc:receive"), in);
	}

	/** Starts an instance on a new conversation and joins it with the change document; returns its process id once C ran. */
	static String startToC(String conv, String p) throws Exception {
		receive(p + "PO", conv, "new");
		// A null model matches a run of any model.
		String inst = awaitRun(null, "A", "conv=" + conv);
		receive(p + "CHG", conv, "new");
		// The change document joins the same instance, which then runs C.
		assertEquals(inst, awaitRun(null, "C", "conv=" + conv));
		return inst;
	}

	@Test
	void aBusinessDocumentStartsAnInstanceAndASecondOneOfTheConversationJoinsIt() throws Exception {
		String conv = conv();
		IData out = receive("MT_PO", conv, "new");
		assertNull(IDataUtil.get(out.getCursor(), "errors"));
		String inst = awaitRun(M, "A", "conv=" + conv);
		// The conversation id maps to the instance that the first document started.
		assertEquals(inst, AuditLogging.getProcessID(TNDispatcher.getInstanceId(null, conv)));
		receive("MT_CHG", conv, "new");
		assertEquals(inst, awaitRun(M, "B", "conv=" + conv));
	}

	@Test
	void aStepsOutputDocumentIsHandedBackAndAReplyOnItsConversationCorrelates() throws Exception {
		String conv = conv(), inst = startToC(conv, "MT_");
		// C's output document goes out on conversation "INV-" plus the conversation id, through
		// the Deliver service.
		assertTrue(await(() -> Steps.DELIVERED.stream().anyMatch(p -> ("INV-" + conv).equals(Steps.get(p, "bizdoc/ConversationID")))));
		// The outgoing conversation is registered to the instance, so a reply on it correlates.
		assertEquals(inst, AuditLogging.getProcessID(TNDispatcher.getInstanceId(null, "INV-" + conv)));
		receive("MT_ACK", "INV-" + conv, "ok");
		assertEquals(inst, awaitRun(M, "D", "conv=INV-" + conv));
		assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
	}

	@Test
	void anUnexpectedDocumentForAKnownInstanceTakesTheModelsErrorPath() throws Exception {
		String conv = conv(), inst = startToC(conv, "MT_");
		// "bad" fails D's filter; because the instance is known, the error goes to step E and not
		// to the unhandled services.
		receive("MT_ACK", "INV-" + conv, "bad");
		assertEquals(inst, awaitRun(M, "E", "error=UnexpectedDoc"));
	}

	@Test
	void aContentMappingRoundTripRestoresThePipeline() throws Exception {
		// in a step (C notes whether its pipeline came back as it was)
		String conv = conv();
		startToC(conv, "MT_");
		// C records cm=true when its pipeline came back unchanged from the mapping.
		awaitRun(M, "C", "conv=" + conv + " cm=true");
		// through the services, on a pipeline of a step of the model
		IData pdata = IDataFactory.create(new Object[][] { { "ProcessModelID", M }, { "ProcessModelVersion", frag.getModelVersion() }, { "LogicalServer", "Server1" },
				{ "ConversationID", "cm-1" }, { "Roles", IDataFactory.create(new Object[][] { { "Buyer", IDataFactory.create(new Object[][] { { "ProfileID", "buyer" } }) } }) },
				{ "PRTInternal", IDataFactory.create(new Object[][] { { "BizDocs", IDataFactory.create(new Object[][] { { "___bdid___", IDataFactory.create(new Object[][] { { "Order", "id-1" } }) } }) },
						{ "PubDocs", IDataFactory.create(new Object[][] { { "note", "x" } }) } }) } });
		IData pipe = IDataFactory.create(new Object[][] { { "ProcessData", pdata }, { "Order", "id-1" }, { "note", IDataFactory.create(new Object[][] { { "t", "1" } }) } });
		// A deep copy, because prt2cm changes the pipeline in place.
		IData before = IDataUtil.deepClone(pipe);
		Service.doInvoke(NSName.create("wm.prt.tn:prt2cm"), pipe);
		// prt2cm takes ProcessData and the published documents out of the pipeline and maps the
		// business document, conversation and roles into documents, parameters and roles.
		assertNull(Steps.get(pipe, "ProcessData"));
		assertNull(Steps.get(pipe, "note"));
		assertEquals("id-1", Steps.get(pipe, "documents/Order"));
		assertEquals("cm-1", Steps.get(pipe, "parameters/id"));
		assertEquals("false", Steps.get(pipe, "parameters/synch"));
		assertEquals("buyer", Steps.get(pipe, "roles/Buyer"));
		Service.doInvoke(NSName.create("wm.prt.tn:cm2prt"), pipe);
		// cm2prt must restore every value, compared in flattened form.
		assertEquals(Steps.flat(before), Steps.flat(pipe));
	}

	// ---- matching rules

	@Test
	void documentsMatchStepsByTypeAndFilter() throws Exception {
		// A null model id and version match any model.
		ModelIdentifier any = new ModelIdentifier(null, null), mid = frag.getModelIdentifier();
		TNDispatcher.MatchResult r = TNDispatcher.matchBizDoc(env("MT_ACK", "x", "ok"), any, false);
		assertEquals("D", r.step.getStepId());
		assertNull(r.error);
		// filter false: no match for any model, the model's error for a given one (with the step it was matched against)
		assertNull(TNDispatcher.matchBizDoc(env("MT_ACK", "x", "bad"), any, false));
		r = TNDispatcher.matchBizDoc(env("MT_ACK", "x", "bad"), mid, false);
		assertEquals("E", r.error.targetStepId);
		assertEquals("D", r.step.getStepId());
		assertNotNull(r.toEvent());
		// only start steps when an instance is to start; unknown types match nothing
		assertNull(TNDispatcher.matchBizDoc(env("MT_ACK", "x", "ok"), any, true));
		assertEquals("A", TNDispatcher.matchBizDoc(env("MT_PO", "x", "new"), any, true).step.getStepId());
		assertNull(TNDispatcher.matchBizDoc(env("MT_UNKNOWN", "x", "ok"), any, false));
		// a filter holding ':'
		assertEquals("N", TNDispatcher.matchBizDoc(env("MT_NOTE", "x", "a:b"), any, true).step.getStepId());
		// "a" fails the filter, which compares against the whole "a:b".
		assertNull(TNDispatcher.matchBizDoc(env("MT_NOTE", "x", "a"), any, true));
	}

	@Test
	void conversationsAreCorrelatedInTheirOwnGroupAndNameTheInstance() throws Exception {
		String conv = conv();
		receive("MTP_PO", conv, "new");
		String inst = awaitRun("MsgTestTNPersisted", "A", "conv=" + conv);
		// The persisted model's conversation is kept in the partner-document group only.
		assertEquals(inst, AuditLogging.getProcessID(CrossRef.lookup(CrossRef.GROUP_TN, conv, false).pid));
		assertNull(CrossRef.lookup(CrossRef.GROUP_IS, conv, false));
		// The instance's process id, inst + ":1", carries the conversation as its custom id.
		assertEquals(conv, Storage.getCustomID(inst + ":1"));
		// a second document of the conversation joins the same instance
		receive("MTP_CHG", conv, "new");
		assertEquals(inst, awaitRun("MsgTestTNPersisted", "B", "conv=" + conv));
	}

	// ---- error paths

	@Test
	void aDocumentNoModelTakesGoesToTheUnhandledDocumentServicesWhichKeepConcurrentAdds() throws Exception {
		String conv = conv(), svc = "MessagingTest.Steps:Unhandled";
		Service.doInvoke(NSName.create("wm.prt.tn:addUnhandledDocService"), IDataFactory.create(new Object[][] { { "svc", svc } }));
		try {
			assertTrue(List.of(services()).contains(svc));
			receive("MT_NOBODY", conv, "new");
			assertTrue(await(() -> Steps.UNHANDLED.stream().anyMatch(p -> conv.equals(Steps.get(p, "cid")))));
		} finally {
			Service.doInvoke(NSName.create("wm.prt.tn:removeUnhandledDocService"), IDataFactory.create(new Object[][] { { "svc", svc } }));
		}
		assertFalse(List.of(services()).contains(svc));
		// adds from several threads at once are all kept
		Thread[] adders = new Thread[8];
		for (int t = 0; t < adders.length; t++) {
			String prefix = "Concurrent.t" + t + ":s";
			(adders[t] = new Thread(() -> IntStream.range(0, 2000).forEach(i -> TNDispatcher.addUnhandledDocService(prefix + i)))).start();
		}
		for (Thread t : adders)
			t.join();
		List<String> added = Arrays.stream(services()).filter(s -> s != null && s.startsWith("Concurrent.")).toList();
		// Removed before the assertion, so a failed count still leaves the list clean.
		added.forEach(TNDispatcher::removeUnhandledDocService);
		assertEquals(16000, added.size());
	}

	@Test
	void aDocumentForAnEndedInstanceGoesToTheUnhandledDocumentServices() throws Exception {
		String svc = "MessagingTest.Steps:Unhandled";
		Service.doInvoke(NSName.create("wm.prt.tn:addUnhandledDocService"), IDataFactory.create(new Object[][] { { "svc", svc } }));
		try {
			// Once for the volatile model and once for the persisted one.
			for (String p : new String[] { "MT_", "MTP_" }) {
				String conv = conv(), inst = startToC(conv, p);
				assertTrue(await(() -> Steps.DELIVERED.stream().anyMatch(d -> ("INV-" + conv).equals(Steps.get(d, "bizdoc/ConversationID")))));
				receive(p + "ACK", "INV-" + conv, "ok");
				assertEquals(COMPLETED, awaitStatus(inst, COMPLETED));
				// A late document for a completed instance gives the sender no error and goes to
				// the unhandled document services.
				IData out = receive(p + "CHG", conv, "late");
				assertNull(IDataUtil.get(out.getCursor(), "errors"), p);
				assertTrue(await(() -> Steps.UNHANDLED.stream().anyMatch(u -> conv.equals(Steps.get(u, "cid")))), p);
			}
		} finally {
			Service.doInvoke(NSName.create("wm.prt.tn:removeUnhandledDocService"), IDataFactory.create(new Object[][] { { "svc", svc } }));
		}
	}

	static String[] services() throws Exception {
		IData out = Service.doInvoke(NSName.create("wm.prt.tn:listUnhandledDocServices"), IDataFactory.create());
		IDataCursor c = out.getCursor();
		String[] services = (String[]) IDataUtil.get(c, "services");
		c.destroy();
		return services;
	}

	@Test
	void errorsOfReceivingAreReported() throws Exception {
		// no conversation id
		IData out = receive("MT_PO", null, "new");
		String[] errors = (String[]) IDataUtil.get(out.getCursor(), "errors");
		assertEquals(1, errors.length);
		assertTrue(errors[0].startsWith("wm.prt.tn:receive"), errors[0]);
		// no document
		assertThrows(ServiceException.class, () -> Service.doInvoke(NSName.create("wm.prt.tn:receive"), IDataFactory.create()));
		// for a model given: a document its start step does not take, with no instance to route the error to
		assertThrows(ProcessException.class, () -> TNDispatcher.handleBizDoc(env("MT_NOTE", conv(), "x"), null, colonFrag.getModelIdentifier()));
		// a document only a later step takes, with no instance: unhandled
		assertNull(TNDispatcher.handleBizDoc(env("MT_ACK", conv(), "bad"), null, frag.getModelIdentifier()));
	}

	@Test
	void outputDocumentsMustBeBusinessDocuments() throws Exception {
		PRTBizDocOutputDef out = new PRTBizDocOutputDef();
		out.docName = "Invoice";
		IData pipe = IDataFactory.create(new Object[][] { { "other", "x" } });
		// Without the named document in the pipeline, the pipeline is returned as it was.
		assertSame(pipe, TNFacade.handleBizDocOutput(out, frag, pipe, "p:1"));
		IDataCursor c = pipe.getCursor();
		IDataUtil.put(c, "Invoice", "not a document");
		c.destroy();
		// The named value is a string, not a business document.
		assertThrows(ProcessException.class, () -> TNFacade.handleBizDocOutput(out, frag, pipe, "p:1"));
	}
}
