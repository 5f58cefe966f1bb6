package com.wm.app.prt.audit;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Reads of the ProcessAudit database (MariaDB from bin/db) for the audit tests. */
final class AuditDb {
	/**
	 * This order is the order of allRows' output, which tests compare as exact text.
	 */
	static final String[] TABLES = { "PRA_PROCESS", "PRA_PROCESS_STEP", "PRA_PROCESS_STEP_LOOP", "PRA_STEP_TRANSITION", "PRA_PROCESS_CUSTOM",
			"PRA_STEP_LOGGEDFIELD", "PRA_STEP_LOOP_LOGGEDFIELD", "PRA_STEP_MESSAGE", "PRA_ERROR", "PRA_PROCESS_ACTION" };

	private AuditDb() {
	}

	/** A new process id (no iteration). */
	static String id() {
		// Hyphens removed: 36 characters become 32.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The first column of each row, as text. */
	static List<String> column(String sql, Object... args) {
		// Each call opens and closes its own connection from the ProcessAudit pool.
		try (Connection conn = JDBCConnectionManager.getConnection("ProcessAudit"); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			List<String> out = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) out.add(rs.getString(1));
			}
			return out;
		} catch (Exception e) {
			// Carries the failing SQL as the message.
			throw new IllegalStateException(sql, e);
		}
	}

	/** The rows of a table for the process id. */
	static int rows(String table, String id) {
		// count(*) always returns one row, so get(0) exists.
		return Integer.parseInt(column("select count(*) from " + table + " where INSTANCEID = ?", id).get(0));
	}

	/** "table=rows" for each table that has rows of the process id. */
	static String allRows(String id) {
		StringBuilder sb = new StringBuilder();
		for (String t : TABLES) {
			int n = rows(t, id);
			// Empty tables are left out, so an instance with no rows gives "".
			if (n > 0) sb.append(sb.length() == 0 ? "" : " ").append(t).append('=').append(n);
		}
		return sb.toString();
	}
}
