package com.wm.app.prt.storage.cache;

import com.wm.app.prt.log.MessageLogger;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps in memory, in their order, the audit records that could not be written to the ProcessAudit
 * database, and writes them again on the next ProcessAuditCache.put or checkCacheStatus call.
 */
public final class FailedProcessAuditCache {

	/** Records beyond this number are dropped, and the cache reports itself as not usable. */
	private static final int MAX_SIZE = 10000;

	/** A record the database refuses while it is reachable is given up after this many tries. */
	private static final int MAX_TRIES = 3;

	/**
	 * Guarded by the class monitor, which ProcessAuditCache.store also holds across its retry and
	 * write, so entries keep write order.
	 */
	private static final LinkedList<Entry> entries = new LinkedList<Entry>();

	/** Set when a record had to be dropped; cleared once every kept record has been written. */
	private static boolean lost = false;

	private FailedProcessAuditCache() {
	}

	/**
	 * Retries the kept records and tells whether the cache is usable: false while it is full or
	 * records have been dropped since it was last empty (HealthCheck then reports the ProcessAudit
	 * database red). A true answer with size() > 0 means records still wait for the database.
	 */
	public static synchronized boolean checkCacheStatus() {
		retry();
		return !lost && entries.size() < MAX_SIZE;
	}

	/** The number of records waiting to be written. */
	public static synchronized int size() {
		return entries.size();
	}

	static synchronized void add(ProcessAuditCache.Record record) {
		if (entries.size() >= MAX_SIZE) {
			if (!lost) {
				// Only the first drop since the cache was last empty is logged; later drops only
				// keep lost set.
				MessageLogger.exceptionGeneral(31, failure(), false, new Object[] {record.toString()});
			}
			lost = true;
			return;
		}
		entries.add(new Entry(record));
	}

	/**
	 * Writes the kept records in order. Stops at the first one that fails because the database
	 * cannot be reached and answers false, so that newer records queue behind it; answers true
	 * when the database could be reached.
	 */
	static synchronized boolean retry() {
		Iterator<Entry> it = entries.iterator();
		while (it.hasNext()) {
			Entry entry = it.next();
			int result = ProcessAuditCache.write(entry.record);
			// Stop at the first unreachable record so nothing behind it is written ahead of it;
			// its try count is not raised.
			if (result == ProcessAuditCache.UNREACHABLE) {
				return false;
			}
			if (result == ProcessAuditCache.WRITTEN) {
				it.remove();
			} else if (++entry.tries >= MAX_TRIES) {
				MessageLogger.exceptionGeneral(31, failure(), false, new Object[] {entry.record.toString()});
				it.remove();
				lost = true;
			}
		}
		// lost clears only when the queue is fully drained, not when some records got through.
		if (entries.isEmpty()) {
			lost = false;
		}
		return true;
	}

	private static Exception failure() {
		Exception e = ProcessAuditCache.lastError;
		// With no write error seen yet, the log entry carries an IllegalStateException naming the
		// full cache.
		return e != null ? e : new IllegalStateException("failed process audit cache is full");
	}

	private static final class Entry {
		final ProcessAuditCache.Record record;
		int tries = 1;

		Entry(ProcessAuditCache.Record record) {
			this.record = record;
		}
	}
}
