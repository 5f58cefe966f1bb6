package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of an activity message logged by a step (a PRA_STEP_MESSAGE row). The brief
 * message is cut to 240 and the full message to 1024 characters, the sizes of their columns.
 */
public class StepMessageAudit extends ProcessAuditCache.Record {

	private static final String INS_MESSAGE = "insert into PRA_STEP_MESSAGE (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, ENTRYTYPE, BRIEFMESSAGE, FULLMESSAGE, AUDITTIMESTAMP) values (?,?,?,?,?,?,?,?)";

	private static final String SEL_MESSAGE = "select STEPID, STEPITERATION, ENTRYTYPE, BRIEFMESSAGE, FULLMESSAGE, AUDITTIMESTAMP from PRA_STEP_MESSAGE where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
	/**
	 * A primitive, so ENTRYTYPE is always bound with a value, never SQL null.
	 */
	private final int entryType;
	private final String briefMessage;
	private final String fullMessage;

	/**
	 * @param instanceId    process instance id, without the iteration
	 * @param iteration     process instance iteration
	 * @param stepId        step id
	 * @param stepIteration step iteration
	 * @param entryType     kind of entry (PRTConstants.getEntryTypeString)
	 * @param briefMessage  the summary message
	 * @param fullMessage   the detailed message
	 */
	public StepMessageAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration, int entryType,
			String briefMessage, String fullMessage) {
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.entryType = entryType;
		// Cut here, once, so the insert never exceeds the column sizes of 240 and 1024 characters.
		this.briefMessage = AuditUtil.trimField(briefMessage, 240);
		this.fullMessage = AuditUtil.trimField(fullMessage, 1024);
	}

	@Override
	void write(Connection conn) throws SQLException {
		// Arguments follow the column order of INS_MESSAGE.
		ProcessAuditCache.statement(conn, INS_MESSAGE, "PRA_INS_MESSAGE", instanceId, iteration, stepId, stepIteration,
				entryType, briefMessage, fullMessage, auditTime).executeUpdate();
	}

	/** The PRA_STEP_MESSAGE rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// Column numbers follow the select list of SEL_MESSAGE, with ENTRYTYPE third.
		return ProcessAuditCache.read(SEL_MESSAGE, "PRA_SEL_MESSAGE", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"entryType",      ProcessAuditCache.getInt(set, 3)},
					{"briefMessage",   set.getString(4)},
					{"fullMessage",    set.getString(5)},
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 6)}
			}));
	}
}
