/*
 * A single test switches PRTProperties.checkDuplicates on, deploys the one-step model DupLine, and
 * checks that its trigger uses the resolver. It publishes a first, a redelivered copy and a new
 * redelivered document, then asks the resolver directly. The flag is static, so it is reset in
 * finally, and tests that run later see it off.
 */
package com.wm.app.prt;

import static com.wm.app.prt.DebuggerTest.call;
import static com.wm.app.prt.DebuggerTest.get;
import static com.wm.app.prt.DebuggerTest.key;
import static com.wm.app.prt.DebuggerTest.line;
import static com.wm.app.prt.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Duplicate detection with watt.prt.checkDuplicates on: the input trigger of a persisted
 * model gets the resolver wm.prt.duplicate:checkDuplicates, which the trigger asks about a document
 * delivered again (_env/redelivered); a duplicate of a document an instance took is dropped, a new
 * one runs.
 */
class DuplicateDetectionTest {

	/**
	 * Builds a document with the key and an _env holding uuid and redelivered; the tests pass the
	 * same value as key and uuid.
	 */
	static IData doc(String key, String uuid, boolean redelivered) {
		return IDataFactory.create(new Object[][] { { "key", key }, { "_env", IDataFactory.create(new Object[][] { { "uuid", uuid }, { "redelivered", redelivered } }) } });
	}

	@Test
	void aRedeliveredDuplicateIsDroppedAndANewDocumentRuns() throws Exception {
		start();
		// Set before deploy, since the trigger checked just after deploy must already have
		// in-doubt detection.
		PRTProperties.checkDuplicates = true;
		try {
			deploy(line("DupLine", false, "A"));
			Trigger trigger = (Trigger) Namespace.current().getNode("DupLine:trigger");
			assertTrue(trigger.isInDoubtDetection());
			assertEquals(NSName.create("wm.prt.duplicate:checkDuplicates"), trigger.getResolverServiceName());

			String first = key(), next = key();
			publish("EngineTest.Docs:DupLine", doc(first, first, false));
			awaitRun("DupLine", "A", first);
			// A redelivered copy of a document an instance already took; it must not start a
			// second run.
			publish("EngineTest.Docs:DupLine", doc(first, first, true));
			// Redelivered but never taken, so it still runs.
			publish("EngineTest.Docs:DupLine", doc(next, next, true));
			awaitRun("DupLine", "A", next);
			// All document counts at zero means both redelivered documents were handled before the
			// runs are counted.
			assertTrue(await(() -> Arrays.stream(trigger.getDocumentCounts()).sum() == 0));
			assertEquals(1, records("DupLine", null).stream().filter(r -> field(r, "note").contains(first)).count());

			// next was taken by an instance above, so it is a duplicate; a fresh key is NEW; a
			// document without _env is IN_DOUBT.
			assertEquals("DUPLICATE", get(call("wm.prt.duplicate:checkDuplicates", "EngineTest.Docs:DupLine", doc(next, next, true)), "status"));
			assertEquals("NEW", get(call("wm.prt.duplicate:checkDuplicates", "EngineTest.Docs:DupLine", doc(key(), key(), true)), "status"));
			assertEquals("IN_DOUBT", get(call("wm.prt.duplicate:checkDuplicates", "EngineTest.Docs:DupLine", IDataFactory.create()), "status"));
		} finally {
			PRTProperties.checkDuplicates = false;
		}
	}
}
