/*
 * Checks that TestTimerThread.main starts exactly one new TimerThread without an uncaught
 * exception. That thread then sits waiting, lists a timer held in memory in its status, and ends
 * on shutdown while the in-process timer thread stays in place.
 */
package com.wm.app.prt.test;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Db;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.util.timer.TimerThread;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** TestTimerThread.main starts a TimerThread and returns; the thread waits for expiries until shut down. */
class TestTimerThreadTest {

	static Set<Thread> timerThreads() {
		// Snapshot of every live TimerThread, compared before and after main to find the thread it
		// started.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TimerThread && t.isAlive()).collect(Collectors.toSet());
	}

	@Test
	void mainStartsAnIdleThreadThatShutdownEnds() throws Exception {
		// True when no in-process thread existed yet, so this test created it and must shut it
		// down at the end.
		boolean ownInProcess = TimerThread.getInProcess() == null;
		// Made beforehand so the in-process thread is already in the before snapshot and cannot be
		// taken for the one main starts.
		TimerThread.initialiseInProcess(new Properties());
		TimerThread inProcess = TimerThread.getInProcess();
		Set<Thread> before = timerThreads();
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures stderr with auto-flush so it can be checked below for the uncaught-exception
		// message; it is restored in finally even if main throws.
		System.setErr(new PrintStream(buf, true));
		try {
			TestTimerThread.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertFalse(buf.toString().contains("TimerThread: Uncaught exception"), buf.toString());
		Set<Thread> started = new HashSet<>(timerThreads());
		started.removeAll(before);
		assertEquals(1, started.size());
		TimerThread thread = (TimerThread) started.iterator().next();
		// Gives the new thread time to reach its wait; the check accepts both WAITING and
		// TIMED_WAITING.
		Thread.sleep(200);
		assertTrue(thread.getState().toString().endsWith("WAITING"), "waits for the next expiry: " + thread.getState());
		String pid = Db.pid(); // a timer in memory is listed, whatever the database holds
		// Expires an hour from now, so it is listed but does not fire during the test.
		Storage.setTimerEntry(new TimerEntry(pid, null, 0, new ModelIdentifier("m", "1"), new Date(System.currentTimeMillis() + 3600_000L), Timeout.PROCESS_TIMEOUT_TYPE), true);
		try {
			String status = assertTimeoutPreemptively(Duration.ofSeconds(10), thread::getTimerStatus);
			assertTrue(status.startsWith("Timer Thread is running.") && status.contains(pid), status);
		} finally {
			Storage.deleteProcess(pid);
		}
		thread.shutdown();
		thread.join(5000);
		assertFalse(thread.isAlive(), "shutdown ends an idle timer thread");
		assertSame(inProcess, TimerThread.getInProcess(), "another thread's shutdown leaves the in-process one");
		if (ownInProcess)
			inProcess.shutdown();
	}
}
