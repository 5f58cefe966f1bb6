package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of a custom id given to a process instance (a PRA_PROCESS_CUSTOM row). It
 * belongs to the instance id, not to one iteration.
 */
public class ProcessCustomAudit extends ProcessAuditCache.Record {

	private static final String INS_CUSTOM = "insert into PRA_PROCESS_CUSTOM (INSTANCEID, CUSTOMID, AUDITTIMESTAMP) values (?,?,?)";

	private static final String SEL_CUSTOM = "select CUSTOMID, AUDITTIMESTAMP from PRA_PROCESS_CUSTOM where INSTANCEID = ? order by AUDITID";

	private final String customId;

	/**
	 * @param instanceId process instance id, without the iteration
	 * @param customId   the custom id for use by the user or application
	 */
	public ProcessCustomAudit(String instanceId, String customId) {
		// No iteration: PRA_PROCESS_CUSTOM has no INSTANCEITERATION column, so toString shows null
		// for it.
		super(instanceId, null);
		this.customId = customId;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// Every put adds a new row; giving the same custom id twice stores it twice.
		ProcessAuditCache.statement(conn, INS_CUSTOM, "PRA_INS_CUSTOM", instanceId, customId, auditTime).executeUpdate();
	}

	/** The custom ids of an instance in the order they were given. */
	public static IData[] readFromDatabase(String instanceId) {
		// Every iteration of the instance shares these rows.
		return ProcessAuditCache.read(SEL_CUSTOM, "PRA_SEL_CUSTOM", new Object[] {instanceId}, set ->
			IDataFactory.create(new Object[][] {
					{"customId",       set.getString(1)},
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 2)}
			}));
	}
}
