/*
 * Runs TestStorage.main against the live database under a MariaDB named lock, then checks its
 * stored model ids and the order of the pops in its output. A second test shows that a suspension
 * pushed on a caller's connection persists only if that connection commits.
 */
package com.wm.app.prt.test;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.storage.Db;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** TestStorage.main against the live storage (MariaDB from bin/db), and a suspension pushed on the caller's connection. */
class TestStorageTest {

	@Test
	void mainEndsAfterPoppingTheSuspensionsAndReadingTheModelIds() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main uses fixed ids ("foo", "pid0".."pid9"): test runs in other JVMs on the same database wait
		Connection lock = StorageJDBC.connectToProcessEngine();
		// GET_LOCK returns "1" once the lock is held, waiting at most 60 s for another holder.
		assertEquals("1", query(lock, "select GET_LOCK('prt.TestStorage', 60)"));
		System.setErr(new PrintStream(buf, true));
		try {
			// The preemptive timeout runs main on another thread and fails after 30 s instead of
			// hanging.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> TestStorage.main(new String[0]));
			for (int i = 0; i < 10; i++)
				assertEquals("mid" + i, Db.one("select MODELID from PRTPROCESS where INSTANCEID = ?", "pid" + i));
		} finally {
			System.setErr(err);
			// The fixed ids are deleted before the lock is released, so the next run starts clean.
			Storage.deleteProcess("foo");
			for (int i = 0; i < 10; i++)
				Storage.deleteProcess("pid" + i);
			query(lock, "select RELEASE_LOCK('prt.TestStorage')");
			StorageJDBC.disposeProcessEngineConnection(lock, null);
		}
		// Only the first 4,000 characters are searched; the markers must appear within them.
		String out = buf.size() > 4000 ? buf.toString().substring(0, 4000) : buf.toString();
		// The part between the "(pop)" and "create process ctx" markers must show susp0 to susp9
		// in order.
		String pops = out.substring(out.indexOf("(pop)"), out.indexOf("create process ctx"));
		Matcher m = Pattern.compile("\\[susp(\\d)\\]").matcher(pops);
		StringBuilder order = new StringBuilder();
		while (m.find())
			order.append(m.group(1));
		assertEquals("0123456789", order.toString(), pops);
		assertTrue(pops.contains("\n10 calls"), pops);
		String mids = out.substring(out.indexOf("model ID (get)"));
		for (int i = 0; i < 10; i++)
			assertTrue(mids.contains("pid" + i + "=mid" + i + " "), mids);
	}

	static String query(Connection conn, String sql) throws SQLException {
		try (ResultSet set = conn.createStatement().executeQuery(sql)) {
			return set.next() ? set.getString(1) : null;
		}
	}

	@Test
	void suspensionPushedOnTheCallersConnectionIsPartOfItsTransaction() throws Exception {
		String pid = Db.pid();
		Storage.createProcessContext(pid, null, null, false);
		try {
			Connection conn = StorageJDBC.connectToProcessEngine();
			Storage.pushSuspensionList(pid, conn, "A");
			StorageJDBC.disposeProcessEngineConnection(conn, null); // no commit: rolled back
			assertNull(Storage.getSuspensionList(pid));
			conn = StorageJDBC.connectToProcessEngine();
			Storage.pushSuspensionList(pid, conn, "B");
			// This time the push is committed, so B is read back.
			conn.commit();
			StorageJDBC.disposeProcessEngineConnection(conn, null);
			assertEquals("B", Storage.getSuspensionList(pid).get(0).getStepId());
		} finally {
			Storage.deleteProcess(pid);
		}
	}
}
