package com.wm.app.prt.storage;

import com.wm.app.prt.audit.AuditLogging;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/** Direct SQL on the ProcessEngine database (MariaDB from bin/db) for the storage tests: fixtures and checks. */
public final class Db {
	/**
	 * Only static helpers; every method opens its own connection and disposes it before returning.
	 */
	private Db() {
	}

	/** A new combined pid "uuid:1", unique per call. */
	public static String pid() {
		// The random UUID keeps rows left by other tests or runs from matching this instance's
		// INSTANCEID.
		return UUID.randomUUID() + ":1";
	}

	/** Runs an update and commits; returns the row count. */
	public static int exec(String sql, Object... args) {
		Connection conn = StorageJDBC.connectToProcessEngine();
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so args must match the placeholders in count and order.
			for (int i = 0; i < args.length; i++) stmt.setObject(i + 1, args[i]);
			int rows = stmt.executeUpdate();
			// Committed explicitly so the change is visible to the engine's own connections before
			// the test goes on.
			conn.commit();
			return rows;
		} catch (SQLException e) {
			// The SQL text becomes the message, and the unchecked wrapper lets callers use exec
			// inside lambdas such as forEach.
			throw new IllegalStateException(sql, e);
		} finally {
			// Runs on success and failure alike, so a failing statement still gives its connection
			// back.
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/** The first column of the first row as a string, or null when there is none. */
	public static String one(String sql, Object... args) {
		Connection conn = StorageJDBC.connectToProcessEngine();
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) stmt.setObject(i + 1, args[i]);
			try (ResultSet set = stmt.executeQuery()) {
				return set.next() ? set.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		} finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/** Removes the audit records (ProcessAudit) of an instance, for tests whose instance ran its audit. */
	public static void deleteAudit(String pid) {
		Connection conn = StorageJDBC.connectToProcessAudit();
		try {
			for (String table : new String[] { "PRA_PROCESS", "PRA_PROCESS_STEP", "PRA_PROCESS_STEP_LOOP", "PRA_STEP_TRANSITION", "PRA_PROCESS_CUSTOM",
					"PRA_STEP_LOGGEDFIELD", "PRA_STEP_LOOP_LOGGEDFIELD", "PRA_STEP_MESSAGE", "PRA_ERROR", "PRA_PROCESS_ACTION" })
				try (PreparedStatement stmt = conn.prepareStatement("delete from " + table + " where INSTANCEID = ?")) {
					// The audit tables are keyed by AuditLogging.getProcessID(pid), not by the
					// combined pid itself.
					stmt.setString(1, AuditLogging.getProcessID(pid));
					stmt.executeUpdate();
				}
			// One commit covers the deletes of all ten tables.
			conn.commit();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
	}

	/** The rows of a table whose INSTANCEID is pid. */
	public static int rows(String table, String pid) {
		// count(*) always returns one row, so one() never yields null here; the table name is
		// concatenated, so pass fixed names only.
		return Integer.parseInt(one("select count(*) from " + table + " where INSTANCEID = ?", pid));
	}
}
