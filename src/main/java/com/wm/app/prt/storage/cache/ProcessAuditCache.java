package com.wm.app.prt.storage.cache;

import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.FwException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes audit records to the ProcessAudit database. A put writes the record at once and commits;
 * a record that cannot be written is handed to FailedProcessAuditCache, which keeps it in memory
 * and writes it again on a later put or checkCacheStatus call. A put never throws to its caller.
 */
public final class ProcessAuditCache {

	/**
	 * A put first retries the failed records; while the database stays unreachable, that retry is
	 * made at most once in this many milliseconds and later records simply queue behind them.
	 */
	private static final long RETRY_INTERVAL = 5000L;

	/** When the database was last found unreachable; 0 once a write succeeds again. */
	private static long lastUnreachable = 0L;

	/** True from a failed write to the next successful one, so a failure is logged only once. */
	private static boolean failing = false;

	/** The exception of the last failed write, for the log entry of a record that is given up. */
	static Exception lastError = null;

	private ProcessAuditCache() {
	}

	public static void put(ProcessAudit record) { store(record); }
	public static void put(ProcessAtRestAudit record) { store(record); }
	public static void put(ProcessStepAudit record) { store(record); }
	public static void put(ProcessStepLoopAudit record) { store(record); }
	public static void put(StepTransitionAudit record) { store(record); }
	public static void put(ProcessCustomAudit record) { store(record); }
	public static void put(StepLoggedFieldAudit record) { store(record); }
	public static void put(StepLoopLoggedFieldAudit record) { store(record); }
	public static void put(StepMessageAudit record) { store(record); }
	public static void put(ErrorAudit record) { store(record); }
	public static void put(ProcessActionAudit record) { store(record); }

	/**
	 * Older failed records go first so that the order of the writes is kept: while they cannot be
	 * written the new record joins them instead of being written ahead of them.
	 */
	private static void store(Record record) {
		// Same monitor as FailedProcessAuditCache's synchronized methods, so no other put can
		// write between the retry and this write, or queue out of order.
		synchronized (FailedProcessAuditCache.class) {
			// With an empty queue the record is written at once. Otherwise the queue is retried at
			// most once per RETRY_INTERVAL: unreachable at t=10000 ms, a put at 12000 only queues,
			// one at 15000 retries. lastUnreachable 0 lets the retry run at once.
			boolean reachable = FailedProcessAuditCache.size() == 0
					|| (System.currentTimeMillis() - lastUnreachable >= RETRY_INTERVAL && FailedProcessAuditCache.retry());
			// Queued when the older records could not be written, or when its own write was
			// rejected or found no database.
			if (!reachable || write(record) != WRITTEN) {
				FailedProcessAuditCache.add(record);
			}
		}
	}

	/**
	 * Results of write. retry stops at UNREACHABLE and counts REJECTED as a failed try.
	 */
	static final int WRITTEN = 0;
	static final int REJECTED = 1;     // the database is up but refused this record
	static final int UNREACHABLE = 2;  // no connection, or the connection broke

	/**
	 * Writes one record in its own transaction and commits. The caller decides whether a record
	 * that failed is kept.
	 */
	static int write(Record record) {
		Connection conn = null;
		try {
			// Each write takes its own connection and hands it back in finally.
			conn = StorageJDBC.connectToProcessAudit();
			if (conn == null) {
				// Handled like any other connection failure: conn stays null, so the catch returns
				// UNREACHABLE.
				throw new SQLException("no ProcessAudit connection");
			}
			record.write(conn);
			conn.commit();
			// Ends the failing run and the retry wait, so the next failure is logged again.
			failing = false;
			lastUnreachable = 0L;
			return WRITTEN;
		} catch (Exception e) {
			lastError = e;
			// Only the first failure of a run is logged; the records after it fail silently until
			// a write succeeds.
			if (!failing) {
				MessageLogger.exceptionGeneral(31, e, false, new Object[] {record.toString()});
				failing = true;
			}
			boolean valid = false;
			try {
				// isValid with a 5 second timeout tells a refused record from a dead connection;
				// an exception here counts as not valid.
				valid = conn != null && conn.isValid(5);
			} catch (Exception ignore) {
			}
			if (valid) {
				// lastUnreachable is left as it is, so a refused record does not start a retry
				// wait.
				return REJECTED;
			}
			if (conn != null) {
				// The connection may have been terminated and has to leave the pool.
				StorageJDBC.removeConnectionFromPool(conn, "ProcessAudit");
			}
			// Starts the RETRY_INTERVAL wait that store checks before retrying the queue.
			lastUnreachable = System.currentTimeMillis();
			return UNREACHABLE;
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
	}

	/**
	 * Runs a select on the ProcessAudit database and turns every row into an IData. Null when no
	 * row is found; a failure is returned as a last row holding the stack trace under "Exception",
	 * as InspectDB does for its own tables.
	 */
	static IData[] read(String sql, String key, Object[] args, RowReader reader) {
		Connection conn = null;
		ResultSet set = null;
		List<IData> rows = new ArrayList<IData>();
		try {
			conn = StorageJDBC.connectToProcessAudit();
			set = statement(conn, sql, key, args).executeQuery();
			while (set.next()) {
				rows.add(reader.read(set));
			}
		} catch (Exception e) {
			// Rows read before the failure are kept, and the Exception row comes after them.
			rows.add(IDataFactory.create(new Object[][] {{"Exception", FwException.stack(e)}}));
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}
		// Null rather than an empty array when the select finds no row.
		return rows.isEmpty() ? null : rows.toArray(new IData[rows.size()]);
	}

	interface RowReader {
		IData read(ResultSet set) throws Exception;
	}

	// --------------------------------------------------------------------------------
	// helpers shared by the record classes
	// --------------------------------------------------------------------------------

	/**
	 * The cached statement of the connection for the SQL, with the values bound in order; a null
	 * value is bound as SQL NULL and a java.util.Date as a timestamp.
	 */
	static PreparedStatement statement(Connection conn, String sql, String key, Object... values) throws SQLException {
		PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, sql, key);
		// JDBC parameters count from 1.
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			if (value == null) {
				stmt.setNull(i + 1, Types.NULL);
			} else if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
				stmt.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
			} else {
				stmt.setObject(i + 1, value);
			}
		}
		return stmt;
	}

	static Integer getInt(ResultSet set, int i) throws SQLException {
		int value = set.getInt(i);
		// wasNull must follow getInt on the same column, because getInt returns 0 for NULL.
		return set.wasNull() ? null : Integer.valueOf(value);
	}

	static String getTimestamp(ResultSet set, int i) throws SQLException {
		Timestamp value = set.getTimestamp(i);
		return value == null ? null : value.toString();
	}

	/** "code (name)" as InspectDB shows the engine's status, so the raw value stays visible. */
	static String statusText(Integer status) {
		String name = status == null ? null : AuditStatus.codeToString(status.intValue());
		// A code AuditStatus names gives "code (name)", a code it does not name gives the plain
		// number, and null gives null.
		return name == null ? (status == null ? null : status.toString()) : status + " (" + name + ")";
	}

	/**
	 * What every audit record has: the process instance id and iteration it belongs to and the
	 * time it was made (the event's time, not the time of a delayed write).
	 */
	abstract static class Record {
		final String instanceId;
		final Integer iteration;
		/**
		 * Set at construction, so a record written later from the queue keeps the event's time.
		 */
		final Timestamp auditTime = new Timestamp(System.currentTimeMillis());

		Record(String instanceId, Integer iteration) {
			this.instanceId = instanceId;
			this.iteration = iteration;
		}

		/** Runs the record's statements on the connection; the caller commits. */
		abstract void write(Connection conn) throws SQLException;

		@Override
		public String toString() {
			// Used in the log entries of failed and dropped records.
			return getClass().getSimpleName() + "[" + instanceId + ":" + iteration + " " + auditTime + "]";
		}
	}
}
