package com.wm.app.prt.storage.cache;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Marks a process instance iteration as at rest (ended, failed or canceled, so nothing more runs
 * for it) in its PRA_PROCESS row. A later status of the same iteration clears the mark again.
 */
public class ProcessAtRestAudit extends ProcessAuditCache.Record {

	/**
	 * Unlike the other records, auditTime is bound first here, then id and iteration.
	 */
	private static final String UPD_AT_REST = "update PRA_PROCESS set ATREST = 1, ATRESTTIME = ? where INSTANCEID = ? and INSTANCEITERATION = ?";

	private static final String INS_AT_REST = "insert into PRA_PROCESS (ATRESTTIME, INSTANCEID, INSTANCEITERATION, ATREST) values (?,?,?,1)";

	/**
	 * @param instanceId process instance id, without the iteration
	 * @param iteration  process instance iteration
	 */
	public ProcessAtRestAudit(String instanceId, Integer iteration) {
		super(instanceId, iteration);
	}

	@Override
	void write(Connection conn) throws SQLException {
		// Normally the process record is already there; if it was refused the mark still gets a row.
		if (ProcessAuditCache.statement(conn, UPD_AT_REST, "PRA_UPD_AT_REST", auditTime, instanceId, iteration).executeUpdate() == 0) {
			// No row matched, so insert one that holds only the mark. A ProcessAudit written later
			// finds this row, updates it and clears ATREST.
			ProcessAuditCache.statement(conn, INS_AT_REST, "PRA_INS_AT_REST", auditTime, instanceId, iteration).executeUpdate();
		}
	}
}
