package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of an action a user took on a process instance or one of its steps (a
 * PRA_PROCESS_ACTION row).
 */
public class ProcessActionAudit extends ProcessAuditCache.Record {

	/**
	 * write binds in this column order; AUDITID is not listed and is left to the database.
	 */
	private static final String INS_ACTION = "insert into PRA_PROCESS_ACTION (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, ACTION, USERNAME, AUDITTIMESTAMP) values (?,?,?,?,?,?,?)";

	/**
	 * Ordered by AUDITID, the database-assigned column, to return the rows in write order.
	 */
	private static final String SEL_ACTION = "select STEPID, STEPITERATION, ACTION, USERNAME, AUDITTIMESTAMP from PRA_PROCESS_ACTION where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
	private final Integer action;
	private final String userName;

	/**
	 * @param instanceId    process instance id, without the iteration
	 * @param iteration     process instance iteration
	 * @param stepId        step id
	 * @param stepIteration step iteration
	 * @param action        the action taken
	 * @param userName      the user who took it
	 */
	public ProcessActionAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration, Integer action,
			String userName) {
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.action = action;
		this.userName = userName;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// stepId, stepIteration and action may be null; statement binds them as SQL NULL.
		ProcessAuditCache.statement(conn, INS_ACTION, "PRA_INS_ACTION", instanceId, iteration, stepId, stepIteration,
				action, userName, auditTime).executeUpdate();
	}

	/** The PRA_PROCESS_ACTION rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// getInt keeps a NULL column as null instead of the 0 that ResultSet.getInt returns.
		return ProcessAuditCache.read(SEL_ACTION, "PRA_SEL_ACTION", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"action",         ProcessAuditCache.getInt(set, 3)},
					{"userName",       set.getString(4)},
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 5)}
			}));
	}
}
