package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of one loop iteration of a step starting or ending (a PRA_PROCESS_STEP_LOOP row).
 */
public class ProcessStepLoopAudit extends ProcessAuditCache.Record {

	/**
	 * write binds in this column order; AUDITID is left to the database and gives the read order.
	 */
	private static final String INS_STEP_LOOP = "insert into PRA_PROCESS_STEP_LOOP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, STATUS, AUDITTIMESTAMP) values (?,?,?,?,?,?,?)";

	/**
	 * A loop iteration may have several rows, one for each status written for it.
	 */
	private static final String SEL_STEP_LOOP = "select STEPID, STEPITERATION, LOOPITERATION, STATUS, AUDITTIMESTAMP from PRA_PROCESS_STEP_LOOP where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
	private final Integer loopIteration;
	private final int status;

	/**
	 * @param instanceId    process instance id, without the iteration
	 * @param iteration     process instance iteration
	 * @param stepId        step id
	 * @param stepIteration step iteration
	 * @param loopIteration loop iteration of the step
	 * @param status        audit status code (AuditStatus)
	 */
	public ProcessStepLoopAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration,
			Integer loopIteration, int status) {
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.loopIteration = loopIteration;
		this.status = status;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// status is a primitive and never NULL; the Integer fields bind as SQL NULL when null.
		ProcessAuditCache.statement(conn, INS_STEP_LOOP, "PRA_INS_STEP_LOOP", instanceId, iteration, stepId, stepIteration,
				loopIteration, status, auditTime).executeUpdate();
	}

	/** The PRA_PROCESS_STEP_LOOP rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// statusText shows a stored code as "code (name)", or as the plain number when AuditStatus
		// has no name for it.
		return ProcessAuditCache.read(SEL_STEP_LOOP, "PRA_SEL_STEP_LOOP", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"loopIteration",  ProcessAuditCache.getInt(set, 3)},
					{"status",         ProcessAuditCache.statusText(ProcessAuditCache.getInt(set, 4))},
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 5)}
			}));
	}
}
