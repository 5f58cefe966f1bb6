/*
 * These integration tests drive a case step end to end. host() starts the engine and a local case
 * server, deploys the model A -> K -> E, and logs in once to capture a session cookie that the
 * HTTP helpers reuse. The tests publish a document, find its case record by scanning record ids,
 * edit the record over HTTP and fire the callback service. Other tests call the input and output
 * mapping directly, or check the failure messages of startCase and the callback. The static
 * domain, cookie and client are shared by every test, so host() must run first.
 */
package com.wm.app.prt.aacase;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import caseserver.CaseServer;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.CaseDataField;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.IsUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Case steps against the case server stand-in, started here on a free port:
 * A (document) -> K (case claims: Doc/customer and Doc/amount in; status and customer out to
 * Decision) -> E; the case input and output mapping; startCase's and the callback's error paths.
 */
class CaseStepTest {
	/**
	 * The domain comes from the port the case server picked through start(0). The cookie stays
	 * null until login, so the login request itself goes out without a Cookie header.
	 */
	static String domain, cookie;
	static HttpClient HTTP;

	@BeforeAll
	static void host() throws Exception {
		EngineTestSupport.start();
		domain = CaseServer.start(0);
		HTTP = HttpClient.newHttpClient();
		System.setProperty("watt.prt.AACase.domain", domain);
		PRTFragmentDef f = model("JCase", true);
		BaseStep a = step("A", "prtj.steps:Record");
		a.setIsStart(true);
		a.addInputPublish("Doc", "prtj.docs:JCase", false);
		a.addOutputTransition("Server1", "K", null, null);
		f.addStep(a);
		f.addStep(caseStep());
		BaseStep e = step("E", "prtj.steps:Record");
		e.addInputTransition("K");
		f.addStep(e);
		deploy(f);
		// get() throws if the login response has no Set-Cookie header, which fails the whole
		// setup.
		cookie = HTTP.send(post("/login", "<platform><login><userName>worker</userName><password>w</password></login></platform>"),
				HttpResponse.BodyHandlers.ofString()).headers().firstValue("Set-Cookie").get();
	}

	static CaseUserTask caseStep() {
		// Each field pairs a pipeline path with a case field name. The Doc/none and Decision/none
		// entries name fields that neither the document nor the record carries, so they test the
		// skipping of absent values.
		CaseUserTask k = new CaseUserTask(null, null, "claims", domain, "Administrator", "manage",
				new CaseDataField[] { field("Doc/customer", "customer"), field("Doc/amount", "amount"), field("Doc/none", "none") },
				new CaseDataField[] { field("Decision/status", "status"), field("Decision/customer", "customer"), field("Decision/none", "none") });
		k.setStepId("K");
		k.addInputTransition("A");
		k.addOutputTransition("Server1", "E", null, null);
		return k;
	}

	@Test
	void caseFieldsReachTheProcess() throws Exception {
		String pid = startClaim();
		String id = recordOf(pid);
		// The record is set to approved on the server before the callback, so the callback reads
		// the new status back.
		HTTP.send(post("/record/claims/" + id, "<platform><record><status>approved</status></record></platform>"), HttpResponse.BodyHandlers.discarding());
		invoke("wm.prt.AACase:aaCaseCallback", "recordId", id, "caseId", "claims");
		// The customer value comes from the published document and travels through the case record
		// to Decision.
		awaitRun("JCase", "E", "Decision={status=approved,customer=Acme & Co}");
		// the instance has ended: a second callback is ignored
		invoke("wm.prt.AACase:aaCaseCallback", "recordId", id, "caseId", "claims");
		// Exactly one E entry shows that the second callback started no further run.
		assertEquals(1, steps(pid).stream().filter("E"::equals).count());
	}

	@Test
	void startCaseRejectsMissingParameter() {
		ServiceException e = assertThrows(ServiceException.class, () -> invoke("wm.prt.AACase:startCase", "AACaseID", "claims", "AADomain", domain, "AAUserName",
				"u", "CaseData", "<platform><record/></platform>"));
		// The error message must name the missing parameter.
		assertTrue(e.getMessage().contains("AAPassword"), e.getMessage());
	}

	@Test
	void errorPaths() throws Exception {
		// An empty password makes the server refuse the login, and its 401 status must appear in
		// the message.
		ServiceException login = assertThrows(ServiceException.class, () -> invoke("wm.prt.AACase:startCase", "AACaseID", "claims", "AADomain", domain,
				"AAUserName", "u", "AAPassword", "", "CaseData", "<platform><record/></platform>"));
		assertTrue(login.getMessage().contains("401"), login.getMessage());
		ServiceException missing = assertThrows(ServiceException.class, () -> invoke("wm.prt.AACase:aaCaseCallback", "recordId", "999999", "caseId", "claims"));
		assertTrue(missing.getMessage().contains("404"), missing.getMessage());
		// This record is created directly rather than by a process instance. The regex takes its
		// id from the body, so a body of <platform><record><id>12</id></record></platform> gives
		// 12.
		String other = HTTP.send(post("/record/claims", "<platform><record><customer>x</customer></record></platform>"), HttpResponse.BodyHandlers.ofString())
				.body().replaceAll(".*<id>(\\d+)</id>.*", "$1");
		ServiceException foreign = assertThrows(ServiceException.class, () -> invoke("wm.prt.AACase:aaCaseCallback", "recordId", other, "caseId", "claims"));
		assertTrue(foreign.getMessage().contains("names no process step"), foreign.getMessage());
		// Pointing the callback at the unreachable domain localhost:1 must also fail.
		assertThrows(ServiceException.class, () -> invoke("wm.prt.AACase:aaCaseCallback", "recordId", other, "caseId", "claims", "AADomain", "localhost:1"));
	}

	@Test
	void inputMapping() {
		IData pd = IDataFactory.create(new Object[][] { { "ProcessInstanceID", "p1" }, { "ProcessIteration", "2" }, { "ProcessModelID", "M" },
				{ "ProcessModelVersion", "3" }, { "ProcessStepID", "K" }, { "LogicalServer", "Server1" } });
		IData pipe = IDataFactory.create(new Object[][] { { "Doc", IDataFactory.create(new Object[][] { { "customer", "A<B>" }, { "amount", "5" } }) },
				{ "ProcessData", pd } });
		// Doc values are XML-escaped, so A<B> becomes A&lt;B&gt;. The ProcessData values follow
		// under suffixed lowercase names, and the password is the one given to the step.
		IData in = Case.prepareCaseInput(pipe, caseStep());
		assertEquals("claims", IsUtils.accessStringVariableInQName(in, "AACaseID"));
		assertEquals("manage", IsUtils.accessStringVariableInQName(in, "AAPassword"));
		assertEquals("<platform><record><customer>A&lt;B&gt;</customer><amount>5</amount><processmodelid_899521965>M</processmodelid_899521965>"
				+ "<processmodelversion_899521965>3</processmodelversion_899521965><logicalserver_899521965>Server1</logicalserver_899521965>"
				+ "<processstepid_899521965>K</processstepid_899521965><cases_processinstanceid_899521965>p1</cases_processinstanceid_899521965>"
				+ "<processiteration_899521965>2</processiteration_899521965></record></platform>", IsUtils.accessStringVariableInQName(in, "CaseData"));
	}

	@Test
	void outputMapping() {
		IData pipe = IDataFactory.create(new Object[][] { { "Outputs", IDataFactory.create(new Object[][] { { "status", "ok" }, { "customer", "C" }, { "id", "7" } }) },
				{ "Decision", IDataFactory.create(new Object[][] { { "kept", "y" } }) } });
		// Mapped record fields are copied into the existing Decision, which keeps kept; id is not
		// in the output mapping and is dropped.
		assertTrue(Case.mapCaseOutput(pipe, caseStep()));
		assertNull(IsUtils.accessVariableInQName(pipe, "Outputs"), "the record leaves the pipeline");
		assertEquals("ok", IsUtils.accessStringVariableInQName(pipe, "Decision:status"));
		assertEquals("C", IsUtils.accessStringVariableInQName(pipe, "Decision:customer"));
		assertEquals("y", IsUtils.accessStringVariableInQName(pipe, "Decision:kept"));
		assertNull(IsUtils.accessVariableInQName(pipe, "Decision:none"), "a field the record lacks is left out");
		// The first call removed Outputs, so this call finds no record.
		assertFalse(Case.mapCaseOutput(pipe, caseStep()), "no record: the step has not been resumed");
	}

	/** Publishes a claim; returns its instance once step A ran. */
	static String startClaim() throws Exception {
		// The random key lets awaitRun pick out this run's A record among runs from other tests.
		String key = UUID.randomUUID().toString();
		publish("prtj.docs:JCase", IDataFactory.create(new Object[][] { { "key", key }, { "customer", "Acme & Co" }, { "amount", "900" } }));
		return awaitRun("JCase", "A", key);
	}

	/** The id of the instance's case record, read from the case server (ids run from 1 without gaps). */
	static String recordOf(String pid) throws Exception {
		String[] id = new String[1];
		assertTrue(await(() -> {
			try {
				// Ids are probed upward from 1. A non-200 response means the probe has passed the
				// last record, so the attempt returns false and await tries again. With records 1
				// to 3 and the pid in record 2, the loop stops at i=2.
				for (int i = 1; id[0] == null; i++) {
					HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(uri("/record/claims/" + i)).header("Cookie", cookie).build(),
							HttpResponse.BodyHandlers.ofString());
					if (r.statusCode() != 200) return false;
					// Framing the pid with > and < matches a whole element value, not part of a
					// longer one.
					if (r.body().contains(">" + pid + "<")) id[0] = String.valueOf(i);
				}
				return true;
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped.
				throw new IllegalStateException(e);
			}
		}), "no case record for " + pid);
		return id[0];
	}

	static HttpRequest post(String path, String xml) {
		HttpRequest.Builder b = HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(xml)).header("Content-Type", "application/xml");
		// During login the cookie is still null and no Cookie header is sent.
		return (cookie == null ? b : b.header("Cookie", cookie)).build();
	}

	static URI uri(String path) {
		return URI.create("https://" + domain + "/networking/rest" + path);
	}

	static CaseDataField field(String path, String caseField) {
		CaseDataField d = new CaseDataField();
		// fieldName holds the pipeline path and fieldValue holds the case field name.
		d.setIData(IDataFactory.create(new Object[][] { { "fieldName", path }, { "fieldValue", caseField } }));
		return d;
	}

	static IData invoke(String svc, Object... pairs) throws Exception {
		// Arguments alternate between name and value. The length is halved with rounding down, so
		// 5 arguments give 2 pairs and the last one is ignored.
		Object[][] p = new Object[pairs.length / 2][];
		for (int i = 0; i < p.length; i++) p[i] = new Object[] { pairs[2 * i], pairs[2 * i + 1] };
		return Service.doInvoke(NSName.create(svc), IDataFactory.create(p));
	}
}
