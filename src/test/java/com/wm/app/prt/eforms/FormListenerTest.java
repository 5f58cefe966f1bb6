/*
 * Tests form listeners end to end: models are built in code, deployed, fed form files or settings,
 * and undeployed again. Repositories are registered in ListenerManager's shared index through
 * repository, and form files are written with drop so a listener only ever sees complete files.
 * Model shapes come from formStart and waitForSignal, and runs are awaited through
 * EngineTestSupport's awaitRun and await. Because the listeners and the repository index are
 * shared, each test undeploys its models in a finally block so their listeners are switched off
 * again. Tests that write settings or password files delete what they created.
 */
package com.wm.app.prt.eforms;

import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sag.eform.repo.EContentRepository;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.EngineTestSupport;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.IntermediateCatchSignalEvent;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.IsUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Form listeners: the jobs (a form file dropped in a repository folder starts an
 * instance of the model that listens for it; another goes as a signal to a waiting step; a
 * content-server listener is switched on for a model and off when the model goes), the sharing
 * rules of a repository's one listener, and the error paths. The models are built here, their
 * steps prtj.steps:Record; repositories other than the shipped Forms are kept in memory, in
 * temporary folders.
 */
class FormListenerTest {
	/**
	 * A client of the content server at localhost:9001, used only to read back the state of its
	 * listeners.
	 */
	static EContentRepository contentServer;

	@BeforeAll
	static void host() throws Exception {
		EngineTestSupport.start();
		contentServer = new EContentRepository("test", "localhost", "9001", "u", "p");
	}

	@Test
	void formFileStartsInstance() throws Exception {
		PRTFragmentDef f = deploy(formStart("JFormStart", "Forms", "prtj.docs:FormOrder"));
		try {
			// The shipped Forms repository listens in HOME/forms/inbox; the instance is awaited
			// with the form's fields as the Order document.
			String key = drop(new File(HOME, "forms/inbox"), "<order><key>%s</key><qty>3</qty></order>");
			awaitRun("JFormStart", "A", "Order={key=" + key + ",qty=3}");
		} finally {
			undeploy(f);
		}
	}

	@Test
	void formFileSignalsWaitingStep() throws Exception {
		File dir = repository("jSignals", "/in");
		PRTFragmentDef f = deploy(waitForSignal("JFormSignal", "jSignals", "prtj.docs:Approval"));
		try {
			String key = UUID.randomUUID().toString();
			// The start document carries the key that step B later correlates the form on.
			publish("prtj.docs:JFormSignalStart", doc(key));
			awaitRun("JFormSignal", "A", key);
			// The form is written only after A has run, so it reaches B as a signal to the waiting
			// instance.
			drop(new File(dir, "in"), "<approval><key>" + key + "</key><by>Ann</by></approval>");
			awaitRun("JFormSignal", "C", "Approval={key=" + key + ",by=Ann}");
		} finally {
			undeploy(f);
		}
	}

	/** The listener ContentServer;L1 of the content server at localhost:9001 is defined in config/contentserver.cnf. */
	@Test
	void contentServerListenerOnForModelOffWhenItGoes() throws Exception {
		PRTFragmentDef unknown = deploy(formStart("JCspUnknown", "ContentServer;NoSuch", "prtj.docs:CspUnknown"));
		// Deploying a model that names a listener the server does not have leaves L1 disabled, and
		// the server still has exactly one listener.
		assertEquals("No", listener("enable"), "an unknown listener leaves the server unchanged");
		assertEquals(1, contentServer.listAllListenersIData("ContentServer").size());
		undeploy(unknown);
		PRTFragmentDef f = deploy(formStart("JCsp", "ContentServer;L1", "prtj.docs:Csp"));
		PRTFragmentDef sig = deploy(waitForSignal("JCspSig", "ContentServer;L1", "prtj.docs:Csp"));
		// With both models deployed, L1 is switched on for their document type and calls
		// publishCSPSignalAndDoc.
		assertEquals("Yes", listener("enable"));
		assertEquals("prtj.docs:Csp", listener("docTypes"));
		assertEquals("publishCSPSignalAndDoc", listener("serviceName"));
		undeploy(f);
		undeploy(sig);
		// Once no model uses L1 any more, it is switched off again.
		assertEquals("No", listener("enable"));
	}

	/** Models on one repository share its listener while they take the same document type. */
	@Test
	void modelsShareOneListenerPerDocumentType() throws Exception {
		repository("jShared", "/in");
		// The manager is fetched once and read again after each change, so the same instance must
		// reflect every deploy and undeploy.
		EFormCRManager m = (EFormCRManager) ListenerManager.getRepoIndex().get("jShared");
		PRTFragmentDef one = deploy(formStart("JShare1", "jShared", "prtj.docs:Shared"));
		PRTFragmentDef two = deploy(formStart("JShare2", "jShared", "prtj.docs:Shared"));
		PRTFragmentDef other = deploy(formStart("JShare3", "jShared", "prtj.docs:Other"));
		EFormListener listener = m.getListener();
		assertTrue(m.getRepoListenerStatus());
		// The first document type wins: the third model's different type keeps it out of the
		// repository's model index.
		assertEquals(2, m.getModelIndex().size(), "the model with another document type is refused");
		assertFalse(m.getModelIndex().containsKey(other.getModelIdentifier()));
		undeploy(one);
		assertSame(listener, m.getListener(), "the listener stays while a model uses it");
		undeploy(two);
		undeploy(other);
		// The listener is dropped only after the last model, including the refused one, has been
		// undeployed.
		assertNull(m.getListener());
		assertFalse(m.getRepoListenerStatus());
	}

	/** A model wanting the form as a signal and one wanting it as a document: each gets it. */
	@Test
	void signalAndDocumentModelsBothServed() throws Exception {
		File dir = repository("jBoth", "/in");
		PRTFragmentDef doc = deploy(formStart("JBothDoc", "jBoth", "prtj.docs:Both"));
		PRTFragmentDef sig = deploy(waitForSignal("JBothSig", "jBoth", "prtj.docs:Both"));
		try {
			EFormCRManager m = (EFormCRManager) ListenerManager.getRepoIndex().get("jBoth");
			// One model takes the form as a document and the other as a signal, so the shared
			// listener serves both kinds.
			assertEquals(EFormListener.SignalType.isBoth, m.getListener().getSignalType());
			String key = UUID.randomUUID().toString();
			publish("prtj.docs:JBothSigStart", doc(key));
			awaitRun("JBothSig", "A", key);
			drop(new File(dir, "in"), "<approval><key>" + key + "</key></approval>");
			// The same file starts JBothDoc, where formStart names the form Order, and also
			// reaches JBothSig's waiting step B as Approval.
			awaitRun("JBothDoc", "A", "Order={key=" + key + "}");
			awaitRun("JBothSig", "C", "Approval={key=" + key + "}");
		} finally {
			undeploy(doc);
			undeploy(sig);
		}
	}

	/** Over JMS a shared listener sends the form to each of its models' destinations. */
	@Test
	void jmsListenerFeedsEveryModel() throws Exception {
		File dir = repository("jJms", "/in");
		// the document type a user defines (natively, subscribing a model's trigger to it does)
		Namespace.current().putNode(new NSRecord(NSName.create("prtj.docs:Jms")));
		PRTFragmentDef[] fs = new PRTFragmentDef[2];
		for (int i = 0; i < 2; i++) {
			PRTFragmentDef f = formStart("JJms" + i, "jJms", "prtj.docs:Jms");
			// The JMS flag is set before deploy, since deploy is where the listener for the model
			// is set up.
			f.usesJMS = true;
			fs[i] = deploy(f);
			// Each model gets its own trigger on its subscription queue, all calling
			// prtj.steps:Capture, so every delivery can be counted.
			Namespace.current().addJMSTrigger("prtj:JJms" + i, "PE_NONTRANSACTIONAL_ALIAS", JMSUtils.getSubscriptionQueueName(fs[i].getModelIdentifier()),
					"prtj.steps:Capture", new HashMap<String, String>());
		}
		// The previous value is kept so the finally block can restore it, or clear the property if
		// it was unset.
		String was = System.setProperty("jms.PE_NONTRANSACTIONAL_ALIAS.enabled", "true");
		try {
			String key = drop(new File(dir, "in"), "<order><key>%s</key></order>");
			// Exactly two captured messages with the key means the one file went to both models'
			// destinations.
			assertTrue(await(() -> prtj.steps.CAPTURED.stream().filter(m -> m.contains(key)).count() == 2), String.valueOf(prtj.steps.CAPTURED));
		} finally {
			if (was == null) System.clearProperty("jms.PE_NONTRANSACTIONAL_ALIAS.enabled");
			else System.setProperty("jms.PE_NONTRANSACTIONAL_ALIAS.enabled", was);
			undeploy(fs[0]);
			undeploy(fs[1]);
		}
	}

	/** Restarting keeps template and document name, the signal type and the running flag. */
	@Test
	void restartKeepsListenerSettings() throws Exception {
		repository("jRestart", "/in");
		PRTFragmentDef f = deploy(waitForSignal("JRestart", "jRestart", "prtj.docs:Restart"));
		try {
			EFormCRManager m = (EFormCRManager) ListenerManager.getRepoIndex().get("jRestart");
			// Clearing the model index and the listener leaves restartListeners only the deployed
			// model to rebuild from.
			m.getModelIndex().clear();
			m.setEFormListener(null);
			assertTrue(ListenerManager.restartListeners("jRestart"));
			// The template and document name come from the model's eForm, approvalForm and
			// Approval, as set in waitForSignal.
			assertEquals("approvalForm", m.getListener().getTemplate());
			assertEquals("Approval", m.getListener().getDocName());
			assertEquals(EFormListener.SignalType.isSignal, m.getListener().getSignalType());
			assertTrue(m.getRepoListenerStatus());
		} finally {
			undeploy(f);
		}
	}

	/** An unknown repository or a content server named without its listener is skipped, not the eForms after it. */
	@Test
	void unknownRepositoryDoesNotStopTheOthers() throws Exception {
		repository("jKnown", "/in");
		PRTFragmentDef f = model("JMixed", true);
		BaseStep a = step("A", "prtj.steps:Record");
		a.setIsStart(true);
		// Neither the unknown repository nor the bare ContentServer, named without ";listener",
		// may stop the known repository after them from being set up.
		a.addInputEForm("Unknown", "prtj.docs:Unknown", false, "t", "jNoSuchRepository");
		a.addInputEForm("Bare", "prtj.docs:Bare", false, "t", "ContentServer");
		a.addInputEForm("Known", "prtj.docs:Known", false, "t", "jKnown");
		f.addStep(a);
		f = deploy(f);
		try {
			// The model reached jKnown, so the two bad eForms before it were skipped rather than
			// aborting the deploy.
			assertTrue(((EFormCRManager) ListenerManager.getRepoIndex().get("jKnown")).getModelIndex().containsKey(f.getModelIdentifier()));
		} finally {
			undeploy(f);
		}
	}

	/** wm.prt.eforms:update writes a repository's settings and moves its models' listeners; an existing one needs overwrite. */
	@Test
	void updateMovesListenersToNewSettings() throws Exception {
		// The settings file and the password store are both left on disk by update, so the finally
		// block removes them.
		File cfg = new File(Server.getResources().getPackageConfigDir("WmPRT"), "jUpdate.JCR"), passman = new File(HOME, "config/passman.cnf");
		boolean hadPassman = passman.exists();
		File first = Files.createTempDirectory("prtj-upd").toFile(), second = Files.createTempDirectory("prtj-upd").toFile();
		PRTFragmentDef f = null;
		// Waits until the HTTP listener port allows the update service, since update calls it.
		assertTrue(await(() -> PortManager.containsNode("HTTPListener@15006", NSName.create("wm.prt.eforms:update"))), "the listener port lets update through");
		try {
			update(first, false);
			f = deploy(formStart("JUpdate", "jUpdate", "prtj.docs:Update"));
			// A second update of an existing repository without overwrite fails, and the message
			// says overwrite is needed.
			ServiceException e = assertThrows(ServiceException.class, () -> update(second, false));
			assertTrue(e.getMessage().contains("overwrite"));
			update(second, true);
			// The form is dropped into the second folder, so the model's instance proves its
			// listener moved to the new settings.
			String key = drop(new File(second, "in"), "<order><key>%s</key></order>");
			awaitRun("JUpdate", "A", "Order={key=" + key + "}");
			EFormCRManager m = (EFormCRManager) ListenerManager.getRepoIndex().get("jUpdate");
			// The password is kept in the password store under the repository's eForm handle
			// rather than in the settings file.
			assertEquals("pw", new PasswordManager(passman).retrievePassword("eFormHandle_jUpdate").toString());
			assertTrue(m.getModelIndex().containsKey(f.getModelIdentifier()));
		} finally {
			if (f != null) undeploy(f);
			cfg.delete();
			if (!hadPassman) passman.delete();
		}
	}

	/** A plain-text password in a settings file is used from the first read on and kept; content-server settings. */
	@Test
	void settingsFilesRead() throws Exception {
		File cfg = Server.getResources().getPackageConfigDir("WmPRT"), jcr = new File(cfg, "jPlain.JCR"), csp = new File(cfg, "jPlain.CSP");
		File passman = new File(HOME, "config/passman.cnf");
		boolean hadPassman = passman.exists();
		try {
			// Both settings files are written with the password in plain text, as a user might
			// write them by hand.
			IDataCodingUtil.getXmlCoder().writeToFile(jcr, IDataFactory.create(new Object[][] { { "host", "localhost" }, { "port", "0" },
					{ "path", Files.createTempDirectory("prtj-plain").toString() }, { "login", "u" }, { "password", "s3cret" }, { "listeningPath", "/in" } }));
			IDataCodingUtil.getXmlCoder().writeToFile(csp, IDataFactory.create(new Object[][] { { "host", "localhost" }, { "port", "9001" }, { "login", "u" },
					{ "password", "s3cret" }, { "cmpStartNodes", "1,5" }, { "crudValues", "x-x-" } }));
			CRManager e = CRManagerFactory.createNewInstance(jcr.getName()), c = CRManagerFactory.createNewInstance(csp.getName());
			e.readCRFile();
			c.readCRFile();
			// The plain password is taken as-is on the first read.
			assertEquals("s3cret", e.password);
			assertEquals("s3cret", c.password);
			PasswordManager pm = new PasswordManager(passman);
			// The JCR file's password is stored under eFormHandle_ and the CSP file's under
			// btHandle_, each followed by the repository name.
			assertEquals("s3cret", pm.retrievePassword("eFormHandle_jPlain").toString());
			assertEquals("s3cret", pm.retrievePassword("btHandle_jPlain").toString());
			// After the read, the JCR file holds the password as bytes instead of the plain
			// string.
			assertTrue(IsUtils.accessVariableInQName(IDataCodingUtil.getXmlCoder().readFromFile(jcr), "password") instanceof byte[], "no plain text left");
			IData listener = ((CSPContentManager) c).toListenerIData();
			// cmpStartNodes "1,5" becomes the listener's node ids, and crudValues "x-x-" becomes
			// the event types CREATE and UPDATE.
			assertArrayEquals(new String[] { "1", "5" }, (String[]) IsUtils.accessVariableInQName(listener, "nodeIDs"));
			assertArrayEquals(new String[] { "CREATE", "UPDATE" }, (String[]) IsUtils.accessVariableInQName(listener, "eventType"));
			// With port 9001 in the settings, the dashboard reports stream port 9002.
			assertEquals("9002", IsUtils.accessStringVariableInQName(((CSPContentManager) c).toDashboardIData(), "streamPort"));
			// A manager built without node or event settings falls back to node 7 and CREATE
			// alone.
			IData dflt = new CSPContentManager("jDefault", "localhost", "9001", "u", "p").toListenerIData();
			assertArrayEquals(new String[] { "7" }, (String[]) IsUtils.accessVariableInQName(dflt, "nodeIDs"));
			assertArrayEquals(new String[] { "CREATE" }, (String[]) IsUtils.accessVariableInQName(dflt, "eventType"));
		} finally {
			jcr.delete();
			csp.delete();
			if (!hadPassman) passman.delete();
		}
	}

	/**
	 * overwrite is passed as the string "true" or "false", as the service reads it from its input.
	 */
	private static void update(File folder, boolean overwrite) throws Exception {
		Service.doInvoke(NSName.create("wm.prt.eforms:update"), IDataFactory.create(new Object[][] { { "friendlyName", "jUpdate" }, { "host", "localhost" },
				{ "port", "0" }, { "path", folder.getPath() }, { "login", "u" }, { "password", "pw" }, { "listeningPath", "/in" }, { "overwrite", String.valueOf(overwrite) } }));
	}

	/** A repository in a new temporary folder, known to the listener manager without a settings file; returns the folder. */
	static File repository(String name, String listeningPath) throws Exception {
		// A new temporary folder per call keeps files dropped by one test out of another's
		// repository.
		File dir = Files.createTempDirectory("prtj-forms").toFile();
		// Registering directly in the shared index means no settings file is read or written.
		ListenerManager.getRepoIndex().put(name, new EFormCRManager(name, "localhost", "0", "u", "p", dir.getPath(), listeningPath, "/templates", "UTF-8"));
		return dir;
	}

	/** Writes the form (%s: a new key) into the folder as a finished file; returns the key. */
	static String drop(File folder, String form) throws Exception {
		String key = UUID.randomUUID().toString();
		// mkdirs creates the listening subfolder, which the repository folder does not have at
		// first.
		folder.mkdirs();
		// The form is written first under a dot-prefixed name, then moved atomically to key.xml,
		// so a listener never reads a half-written file.
		File tmp = new File(folder, "." + key);
		Files.writeString(tmp.toPath(), form.replace("%s", key));
		Files.move(tmp.toPath(), new File(folder, key + ".xml").toPath(), StandardCopyOption.ATOMIC_MOVE);
		return key;
	}

	/** A: starts from form Order (template orderForm) of the repository. */
	static PRTFragmentDef formStart(String mid, String repo, String docType) {
		// The model has one start step, A, which takes the form named Order with template
		// orderForm from the given repository.
		PRTFragmentDef f = model(mid, true);
		BaseStep a = step("A", "prtj.steps:Record");
		a.setIsStart(true);
		a.addInputEForm("Order", docType, false, "orderForm", repo);
		f.addStep(a);
		return f;
	}

	/** A (document <mid>Start) -> B (signal form Approval of the repository, correlated by key) -> C. */
	static PRTFragmentDef waitForSignal(String mid, String repo, String docType) {
		PRTFragmentDef f = model(mid, true);
		BaseStep a = step("A", "prtj.steps:Record");
		a.setIsStart(true);
		a.addInputPublish("Doc", "prtj.docs:" + mid + "Start", false);
		// A's correlation field must match B's, so the form with the same key reaches the instance
		// that A started.
		a.setCorrelField("key");
		a.addOutputTransition("Server1", "B", null, null);
		f.addStep(a);
		IntermediateCatchSignalEvent b = new IntermediateCatchSignalEvent();
		b.setStepId("B");
		b.addInputTransition("A");
		b.addInputEForm("Approval", docType, false, "approvalForm", repo);
		b.setCorrelField("key");
		// B waits for both the transition from A and the Approval form before passing on to C.
		b.setJoinExpression("(and TX-FROM-A Approval)");
		b.addOutputTransition("Server1", "C", null, null);
		f.addStep(b);
		BaseStep c = step("C", "prtj.steps:Record");
		c.addInputTransition("B");
		f.addStep(c);
		return f;
	}

	static IData doc(String key) {
		return IDataFactory.create(new Object[][] { { "key", key } });
	}

	static void undeploy(PRTFragmentDef f) {
		// Removing the model's fragment from the index is what releases its listeners in the tests
		// above.
		ModelIndexer.remove(new FragmentIdentifier(f.getModelIdentifier(), f.fragmentId));
	}

	private static String listener(String field) throws Exception {
		// Scans every listener of the server for ContentServer;L1 and returns the named field, or
		// null if L1 is not listed.
		for (IData l : contentServer.listAllListenersIData("ContentServer")) {
			IDataCursor c = l.getCursor();
			String name = IDataUtil.getString(c, "friendlyName"), v = IDataUtil.getString(c, field);
			c.destroy();
			if (name.equals("ContentServer;L1")) return v;
		}
		return null;
	}
}
