package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of a transition taken from one step to the next (a PRA_STEP_TRANSITION row).
 */
public class StepTransitionAudit extends ProcessAuditCache.Record {

	/**
	 * Only the source step carries an iteration; the target step is stored by id alone.
	 */
	private static final String INS_TRANSITION = "insert into PRA_STEP_TRANSITION (INSTANCEID, INSTANCEITERATION, SOURCESTEPID, SOURCESTEPITERATION, TARGETSTEPID, AUDITTIMESTAMP) values (?,?,?,?,?,?)";

	private static final String SEL_TRANSITION = "select SOURCESTEPID, SOURCESTEPITERATION, TARGETSTEPID, AUDITTIMESTAMP from PRA_STEP_TRANSITION where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String sourceStepId;
	private final Integer sourceStepIteration;
	private final String targetStepId;

	/**
	 * @param instanceId          process instance id, without the iteration
	 * @param iteration           process instance iteration
	 * @param sourceStepId        the step the transition leaves
	 * @param sourceStepIteration that step's iteration
	 * @param targetStepId        the step the transition goes to
	 */
	public StepTransitionAudit(String instanceId, Integer iteration, String sourceStepId, Integer sourceStepIteration,
			String targetStepId) {
		super(instanceId, iteration);
		this.sourceStepId = sourceStepId;
		this.sourceStepIteration = sourceStepIteration;
		this.targetStepId = targetStepId;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// Arguments follow the column order of INS_TRANSITION.
		ProcessAuditCache.statement(conn, INS_TRANSITION, "PRA_INS_TRANSITION", instanceId, iteration, sourceStepId,
				sourceStepIteration, targetStepId, auditTime).executeUpdate();
	}

	/** The PRA_STEP_TRANSITION rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// Column numbers follow the select list of SEL_TRANSITION.
		return ProcessAuditCache.read(SEL_TRANSITION, "PRA_SEL_TRANSITION", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(new Object[][] {
					{"sourceStepId",        set.getString(1)},
					{"sourceStepIteration", ProcessAuditCache.getInt(set, 2)},
					{"targetStepId",        set.getString(3)},
					{"auditTimestamp",      ProcessAuditCache.getTimestamp(set, 4)}
			}));
	}
}
