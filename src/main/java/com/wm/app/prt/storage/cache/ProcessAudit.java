package com.wm.app.prt.storage.cache;

import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of a process instance iteration. PRA_PROCESS holds one row per instance id and
 * iteration: the first record inserts it, later ones update its status, model version and parent
 * as the instance changes.
 */
public class ProcessAudit extends ProcessAuditCache.Record {

	/**
	 * STARTTIME keeps the first record's time through coalesce, while LASTUPDATETIME takes each
	 * record's. Every new status also clears the at-rest mark.
	 */
	private static final String UPD_PROCESS = "update PRA_PROCESS set MODELID = ?, MODELVERSION = ?, STATUS = ?, PARENTINSTANCEID = ?, PARENTINSTANCEITERATION = ?, PARENTSTEPID = ?, PARENTSTEPITERATION = ?, PARENTLOOPITERATION = ?, PARENTSTEPTYPE = ?, STARTTIME = coalesce(STARTTIME, ?), LASTUPDATETIME = ?, ATREST = 0, ATRESTTIME = null where INSTANCEID = ? and INSTANCEITERATION = ?";

	/**
	 * Same columns in the same order as the update, ending with INSTANCEID and INSTANCEITERATION,
	 * so one values array binds both statements.
	 */
	private static final String INS_PROCESS = "insert into PRA_PROCESS (MODELID, MODELVERSION, STATUS, PARENTINSTANCEID, PARENTINSTANCEITERATION, PARENTSTEPID, PARENTSTEPITERATION, PARENTLOOPITERATION, PARENTSTEPTYPE, STARTTIME, LASTUPDATETIME, INSTANCEID, INSTANCEITERATION, ATREST) values (?,?,?,?,?,?,?,?,?,?,?,?,?,0)";

	private static final String SEL_PROCESS = "select MODELID, MODELVERSION, STATUS, PARENTINSTANCEID, PARENTINSTANCEITERATION, PARENTSTEPID, PARENTSTEPITERATION, PARENTLOOPITERATION, PARENTSTEPTYPE, STARTTIME, LASTUPDATETIME, ATREST, ATRESTTIME from PRA_PROCESS where INSTANCEID = ? and INSTANCEITERATION = ?";

	private final String modelId;
	private final String modelVersion;
	private final int status;
	private final String parentInstanceId;
	private final Integer parentIteration;
	private final String parentStepId;
	private final Integer parentStepIteration;
	private final Integer parentLoopIteration;
	private final Integer parentStepType;

	/**
	 * @param instanceId      process instance id, without the iteration
	 * @param iteration       process instance iteration
	 * @param modelId         process model id
	 * @param modelVersion    process model version
	 * @param status          audit status code (AuditStatus)
	 * @param parentInstanceId parent instance id, null for a top-level process
	 * @param parentIteration parent instance iteration
	 * @param parentStepId    the parent's step that started this instance
	 * @param parentStepIteration that step's iteration
	 * @param parentLoopIteration that step's loop iteration
	 * @param parentStepType  kind of the starting step (ProcessData.stepTypeToString)
	 */
	public ProcessAudit(String instanceId, Integer iteration, String modelId, String modelVersion, int status,
			String parentInstanceId, Integer parentIteration, String parentStepId, Integer parentStepIteration,
			Integer parentLoopIteration, Integer parentStepType) {
		super(instanceId, iteration);
		this.modelId = modelId;
		this.modelVersion = modelVersion;
		this.status = status;
		this.parentInstanceId = parentInstanceId;
		this.parentIteration = parentIteration;
		this.parentStepId = parentStepId;
		this.parentStepIteration = parentStepIteration;
		this.parentLoopIteration = parentLoopIteration;
		this.parentStepType = parentStepType;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// Both statements take the same values in the same order.
		Object[] values = {modelId, modelVersion, status, parentInstanceId, parentIteration, parentStepId,
				parentStepIteration, parentLoopIteration, parentStepType, auditTime, auditTime, instanceId, iteration};
		// An update that matches no row means no earlier record of this iteration reached the
		// table, so insert instead.
		if (ProcessAuditCache.statement(conn, UPD_PROCESS, "PRA_UPD_PROCESS", values).executeUpdate() == 0) {
			ProcessAuditCache.statement(conn, INS_PROCESS, "PRA_INS_PROCESS", values).executeUpdate();
		}
	}

	/** The PRA_PROCESS row of one instance iteration, as InspectDB shows it. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// One element per matching PRA_PROCESS row, normally one.
		return ProcessAuditCache.read(SEL_PROCESS, "PRA_SEL_PROCESS", new Object[] {instanceId, iteration}, set -> {
			// Read once because it feeds both the null test and the type name.
			Integer type = ProcessAuditCache.getInt(set, 9);
			// A NULL ATREST reads as 0 and shows as false.
			return IDataFactory.create(new Object[][] {
					{"modelId",                 set.getString(1)},
					{"modelVersion",            set.getString(2)},
					{"status",                  ProcessAuditCache.statusText(ProcessAuditCache.getInt(set, 3))},
					{"parentInstanceId",        set.getString(4)},
					{"parentInstanceIteration", ProcessAuditCache.getInt(set, 5)},
					{"parentStepId",            set.getString(6)},
					{"parentStepIteration",     ProcessAuditCache.getInt(set, 7)},
					{"parentLoopIteration",     ProcessAuditCache.getInt(set, 8)},
					{"parentStepType",          type == null ? null : type + " (" + ProcessData.stepTypeToString(type) + ")"},
					{"startTime",               ProcessAuditCache.getTimestamp(set, 10)},
					{"lastUpdateTime",          ProcessAuditCache.getTimestamp(set, 11)},
					{"atRest",                  Boolean.valueOf(set.getInt(12) != 0)},
					{"atRestTime",              ProcessAuditCache.getTimestamp(set, 13)}
			});
		});
	}
}
