/*
 * These tests call the wm.prt.debug services on the in-process host and check what they return.
 * Instances come from DebuggerTest.startDebug, or from a published document followed by a wait for
 * its recorded run. Each test hands any debug instance it started to wm.prt.debugger:cleanup. The
 * health test points the ProcessEngine JDBC URL at a dead port through a system property. It
 * restores the URL in a finally block, so tests that run later see the database reachable again.
 */
package com.wm.app.prt;

import static com.wm.app.prt.DebuggerTest.call;
import static com.wm.app.prt.DebuggerTest.get;
import static com.wm.app.prt.DebuggerTest.id;
import static com.wm.app.prt.DebuggerTest.line;
import static com.wm.app.prt.DebuggerTest.startDebug;
import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Diagnostics and health through the wm.prt.debug services: inspectDB for a running,
 * a completed and an unknown instance; the diagnostic zip of an instance; the health status with
 * the ProcessEngine database up and unreachable.
 */
class DiagnosticsTest {

	/**
	 * start returns at once if the host is already up, so this class shares the host with the
	 * other test classes; the model is deployed once for all tests here.
	 */
	@BeforeAll
	static void deployModel() throws Exception {
		start();
		deploy(line("DiagLine", false, "A", "B"));
	}

	/**
	 * Returns the status field of the first row of the named table in an inspectDB result, or null
	 * when the table is absent or empty; for example "1 (STAT_RUNNING)" for a running instance.
	 */
	static String status(IData inspect, String table) {
		IData[] rows = (IData[]) get(inspect, table);
		return rows == null || rows.length == 0 ? null : String.valueOf(get(rows[0], "status"));
	}

	@Test
	void inspectDBOfARunningACompletedAndAnUnknownInstance() throws Exception {
		String running = startDebug("DiagLine", "r");
		// Only the instance id is passed here; the completed case below passes the iteration
		// separately.
		IData out = call("wm.prt.debug:inspectDB", "InstanceId", running);
		assertEquals("1 (STAT_RUNNING)", status(out, "PRTProcess"));
		assertEquals("1 (Started)", status(out, "PRA_Process"));

		// A fresh key per run, so awaitRun matches this test's document and not another run of
		// DiagLine.
		String key = UUID.randomUUID().toString();
		publish("EngineTest.Docs:DiagLine", IDataFactory.create(new Object[][] { { "key", key } }));
		// Waiting for step B and then for PRA_PROCESS status COMPLETED (2) means the rows are
		// final before inspectDB reads them.
		String done = awaitRun("DiagLine", "B", key);
		awaitStatus(done, COMPLETED);
		out = call("wm.prt.debug:inspectDB", "InstanceId", done, "InstanceIteration", "1");
		assertEquals("5 (STAT_DONE)", status(out, "PRTProcess"));
		assertEquals("2 (Completed)", status(out, "PRA_Process"));
		// Two step-state rows, one per step passed to line.
		assertEquals(2, ((IData[]) get(out, "PRTStepState")).length);

		// An id in id:iteration form that no instance has, so neither table key comes back at all.
		out = call("wm.prt.debug:inspectDB", "InstanceId", UUID.randomUUID().toString().replace("-", "") + ":1");
		assertNull(get(out, "PRTProcess"));
		assertNull(get(out, "PRA_Process"));
		// Only the debug instance needs cleanup; the completed one is left as it is.
		call("wm.prt.debugger:cleanup", "ProcessInstanceID", running);
	}

	@Test
	void diagnosticZipOfAnInstance() throws Exception {
		String pid = startDebug("DiagLine", "z");
		IData out = call("wm.prt.debug:saveDiagnosticData", "ProcessInstanceID", pid);
		File zip = new File((String) get(out, "zipFile"));
		try {
			assertTrue(zip.isFile());
			// The zip is named after the model, the instance id and the iteration.
			assertEquals("DiagLine_" + id(pid) + "_1.zip", zip.getName());
			List<String> entries = List.of((String[]) get(out, "entries"));
			assertTrue(entries.containsAll(List.of("DB_config.txt", "inspectDB.xml")), entries.toString());
		} finally {
			zip.delete();
			call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
		}
	}

	@Test
	void diagnosticZipOfAModelReadFromAPackageHoldsItsDefinitionQoSEngineVersionAndPackage() throws Exception {
		// a persisted model in a package of its own, read as the engine reads a package's model files
		File pkg = new File(HOME, "packages/DiagTestPkg"), wmprt = new File(pkg, "config/wmprt");
		// mkdirs returns false when the directory already exists, so either result is accepted as
		// long as the directory is there.
		assertTrue(wmprt.mkdirs() || wmprt.isDirectory());
		PRTFragmentDef built = line("DiagPkgLine", false, "A", "B");
		File file = new File(wmprt, "DiagPkgLine.Server1.xml");
		ModelManager.saveFragment(file, built);
		String pid = null;
		File zip = null;
		try {
			ModelManager.rereadPackage("DiagTestPkg");
			// The index must record the package, since the zip is expected to carry that package
			// as DiagTestPkg.zip.
			assertEquals("DiagTestPkg", ModelIndexer.getFirstFragforMid(built.getModelIdentifier()).packageName);
			pid = startDebug("DiagPkgLine", "p");
			IData out = call("wm.prt.debug:saveDiagnosticData", "ProcessInstanceID", pid);
			zip = new File((String) get(out, "zipFile"));
			List<String> entries = List.of((String[]) get(out, "entries"));
			assertTrue(entries.containsAll(List.of("DiagPkgLine.process", "QoS_settings.txt", "WmPRT_version.txt", "DiagTestPkg.zip")), entries.toString());
			assertFalse(entries.contains("errors.txt"), entries.toString());
			try (ZipFile zf = new ZipFile(zip)) {
				// The definition entry must be byte for byte the file written above.
				assertArrayEquals(Files.readAllBytes(file.toPath()), zf.getInputStream(zf.getEntry("DiagPkgLine.process")).readAllBytes());
				String qos = new String(zf.getInputStream(zf.getEntry("QoS_settings.txt")).readAllBytes(), "UTF-8");
				assertTrue(qos.contains("ModelID: DiagPkgLine") && qos.contains("VolatileTracking: false") && qos.contains("LoggingLevel: ")
						&& qos.contains("StepID: B") && !qos.contains("message"), qos);
				assertTrue(new String(zf.getInputStream(zf.getEntry("WmPRT_version.txt")).readAllBytes(), "UTF-8").startsWith("Package :WmPRT\nVersion :1.0"));
			}
		} finally {
			// Either may still be null if the test failed before setting it.
			if (zip != null)
				zip.delete();
			if (pid != null)
				call("wm.prt.debugger:cleanup", "ProcessInstanceID", pid);
			// Directories go innermost first, because File.delete removes only empty ones; wmprt's
			// parent is config.
			ModelManager.removeFragment(built.getModelIdentifier(), "Server1");
			file.delete();
			wmprt.delete();
			wmprt.getParentFile().delete();
			pkg.delete();
		}
	}

	/**
	 * Calls getHealthStatus afresh on each call and returns the status of the named check; a
	 * missing check fails the test.
	 */
	static int check(String name) throws Exception {
		for (IData c : (IData[]) get(call("wm.prt.debug:getHealthStatus"), "checks"))
			if (name.equals(get(c, "name")))
				return (Integer) get(c, "status");
		throw new AssertionError("no check " + name);
	}

	@Test
	void healthWithTheDatabaseUpAndUnreachable() throws Exception {
		// With the database reachable, both checks report 1.
		assertEquals(1, check("PE_DB"));
		assertEquals(1, check("PA_DB"));
		// the alias pointed at a port nothing listens on; the pooled connections dropped
		System.setProperty("jdbc.ProcessEngine.url", "jdbc:mariadb://localhost:1/prtengine");
		try {
			// Without dropping the idle connections, a pooled connection opened with the old URL
			// could still answer the check.
			StorageJDBC.closeIdleConnections();
			assertEquals(3, check("PE_DB"));
			// Only PE_DB turns to 3; PA_DB keeps 1, since only the ProcessEngine URL changed.
			assertEquals(1, check("PA_DB"));
		} finally {
			System.clearProperty("jdbc.ProcessEngine.url");
			StorageJDBC.closeIdleConnections();
		}
		assertEquals(1, check("PE_DB"));
	}
}
