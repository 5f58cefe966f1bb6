package com.wm.app.prt;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The engine inside the host for tests: the host is started once per JVM, in-process, with
 * watt.server.home the repository root (packages/ and config/ as they are), by the host's own
 * loading code, so WmPRT's startup service reads packages/PRTSamples as at a real start. Helpers
 * publish a document, deploy a model built in code, and wait (at most WAIT_MS) for the runs the
 * step services record (PRTSamples.trace) and for an instance's status in PRA_PROCESS.
 */
public final class EngineTestSupport {
	/**
	 * Uses basedir when the build sets it, otherwise the working directory.
	 */
	public static final File HOME = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
	/** PRA_PROCESS.STATUS as AuditProcess writes it. */
	public static final int STARTED = 1, COMPLETED = 2, FAILED = 4;
	/**
	 * Upper bound for every await, awaitRun and awaitStatus.
	 */
	public static final long WAIT_MS = 5000;
	private static boolean started;

	static {
		// before any host class reads it
		System.setProperty("watt.server.home", HOME.getPath());
	}

	private EngineTestSupport() {
	}

	/**
	 * Starts the host once: Server.main itself, on a daemon thread whose console input never
	 * ends (no quit), so the settings, packages, startup services and shutdown hook are those of
	 * the real start; returns when its startup services have run.
	 */
	public static synchronized void start() {
		// Guarded by synchronized and this flag, so every test class may call start.
		if (started) return;
		// An array so the host thread can hand back its error.
		Throwable[] failed = new Throwable[1];
		// read blocks until interrupted and then throws, never returning -1, so the host's console
		// loop never sees end of input.
		System.setIn(new InputStream() {
			@Override
			public int read() throws IOException {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				throw new IOException("console closed");
			}
		});
		Thread host = new Thread(() -> {
			try {
				Server.main(new String[0]);
			} catch (Throwable t) {
				failed[0] = t;
			}
		}, "host console");
		// A daemon thread, so the JVM can exit when the tests end.
		host.setDaemon(true);
		host.start();
		try {
			// Server keeps the latch in a private static field, so it is read by reflection.
			Field f = Server.class.getDeclaredField("STARTED");
			f.setAccessible(true);
			CountDownLatch up = (CountDownLatch) f.get(null);
			// Polls every 100 ms for up to 60 s. It fails early if the host thread died, with that
			// thread's error as the cause; the cause is null on timeout.
			for (long end = System.currentTimeMillis() + 60000; !up.await(100, TimeUnit.MILLISECONDS);)
				if (!host.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("host start failed", failed[0]);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException("host start failed", e);
		}
		// Proves the sample package was loaded, which RunProcessTest relies on.
		if (ModelIndexer.identifyTrigger("SplitAndJoin:trigger") == null)
			throw new IllegalStateException("WmPRT's startup did not read packages/PRTSamples; see logs/server.log");
		// Set only after success, so a failed start is tried again by the next caller.
		started = true;
	}

	/** Runs WmPRT's startup or shutdown service (wm.prt.admin:<name>) through the host, as its start and quit do. */
	public static void admin(String name) throws Exception {
		start();
		Service.doInvoke(NSName.create("wm.prt.admin:" + name), IDataFactory.create());
	}

	/** Publishes a document as the typed command `publish` does (pub.publish:publish). */
	public static void publish(String docType, IData doc) throws Exception {
		IData pipe = IDataFactory.create(new Object[][] { { "documentTypeName", docType }, { "document", doc } });
		Service.doInvoke(NSName.create("pub.publish:publish"), pipe);
	}

	/**
	 * Deploys a model built in code as reading its file from a package does: written as XML and
	 * read back (so later edits of the built objects count), indexed (its input trigger
	 * subscribed), known to Storage. Returns the fragment deployed.
	 */
	public static PRTFragmentDef deploy(PRTFragmentDef built) {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData read;
		try {
			// Round-trips through the XML coder, so the deployed fragment is a separate object
			// from the built one.
			read = coder.decodeFromBytes(coder.encodeToBytes(IDataFactory.create(new Object[][] { { "fragment", built } })));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		IDataCursor c = read.getCursor();
		PRTFragmentDef frag = (PRTFragmentDef) IDataUtil.get(c, "fragment");
		c.destroy();
		ModelIndexer.add(frag);
		Storage.setModelExists(frag.getModelIdentifier(), true);
		Storage.refreshQoSCache(frag.getModelIdentifier());
		return frag;
	}

	/** A one-fragment model (fragment Server1, trigger model:trigger) to add steps to. */
	public static PRTFragmentDef model(String modelId, boolean volatileTracking) {
		PRTFragmentDef f = new PRTFragmentDef();
		f.setModelId(modelId);
		f.fragmentId = "Server1";
		f.triggerName = modelId + ":trigger";
		f.volatileTracking = volatileTracking;
		return f;
	}

	/** A step to configure and then add (PRTFragmentDef.addStep completes its definition). */
	public static BaseStep step(String sid, String service) {
		BaseStep s = new BaseStep();
		s.setStepId(sid);
		s.setServiceName(service);
		return s;
	}

	/** The records (model, step, instance, try, note) of the sample step services, oldest first; a null argument matches any. */
	public static List<IData> records(String model, String instance) throws Exception {
		IData in = IDataFactory.create(new Object[][] { { "model", model }, { "instance", instance } });
		IData out = Service.doInvoke(NSName.create("PRTSamples.trace:list"), in);
		IDataCursor c = out.getCursor();
		IData[] recs = IDataUtil.getIDataArray(c, "records");
		c.destroy();
		// Always a new mutable list, empty when the service returns no records.
		return recs == null ? new ArrayList<>() : new ArrayList<>(List.of(recs));
	}

	public static String field(IData record, String key) {
		IDataCursor c = record.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}

	/** The steps an instance ran, in the order their services recorded them. */
	public static List<String> steps(String instance) throws Exception {
		List<String> out = new ArrayList<>();
		for (IData r : records(null, instance)) out.add(field(r, "step"));
		return out;
	}

	/** Waits for a step of the model whose note holds text to run; returns its instance (the process id). */
	public static String awaitRun(String model, String step, String text) throws Exception {
		String[] found = new String[1];
		await(() -> {
			try {
				for (IData r : records(model, null))
					if ((step == null || step.equals(field(r, "step"))) && String.valueOf(field(r, "note")).contains(text)) found[0] = field(r, "instance");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		// A timeout fails the test here, so callers always get an instance.
		if (found[0] == null) throw new AssertionError("no run of " + model + (step == null ? "" : " step " + step) + " noting " + text + " in " + WAIT_MS + " ms");
		return found[0];
	}

	/** Waits until the instance (the process id, iteration 1) has the PRA_PROCESS status; returns the status it has then. */
	public static int awaitStatus(String instance, int status) {
		int[] seen = new int[1];
		// Keeps the last status read, so the caller's assertEquals shows the actual value after a
		// timeout.
		await(() -> (seen[0] = auditStatus(instance)) == status);
		return seen[0];
	}

	/** The PRA_PROCESS status of the instance's iteration 1, 0 when it has no row. */
	public static int auditStatus(String instance) {
		try (Connection conn = JDBCConnectionManager.getConnection("ProcessAudit");
				PreparedStatement ps = conn.prepareStatement("select STATUS from PRA_PROCESS where INSTANCEID = ? and INSTANCEITERATION = 1")) {
			ps.setString(1, instance);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Polls until the condition holds or WAIT_MS have passed; returns whether it holds. */
	public static boolean await(BooleanSupplier condition) {
		// The condition is checked at least once, then every 20 ms. An interrupt keeps the flag
		// set and gives false.
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
