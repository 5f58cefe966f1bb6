package com.wm.app.prt.storage.cache;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of a step status change (started, ended, failed, waiting ...). Each one is a
 * new PRA_PROCESS_STEP row. The pipeline, when given, is encoded when the record is made, because
 * the caller changes the pipe right after the put.
 */
public class ProcessStepAudit extends ProcessAuditCache.Record {

	private static final String INS_STEP = "insert into PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, SYSTEMTYPE, SUBPROCESS, PIPELINE, AUDITTIMESTAMP) values (?,?,?,?,?,?,?,?,?)";

	private static final String SEL_STEP = "select STEPID, STEPITERATION, STATUS, SYSTEMTYPE, SUBPROCESS, PIPELINE, AUDITTIMESTAMP from PRA_PROCESS_STEP where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
	private final int status;
	private final Integer system;
	private final String subprocess;
	private final byte[] pipeline;

	/**
	 * @param instanceId    process instance id, without the iteration
	 * @param iteration     process instance iteration
	 * @param stepId        step id
	 * @param stepIteration step iteration (attempt)
	 * @param status        audit status code (AuditStatus)
	 * @param system        AuditConstants.SYS_IS or SYS_WF
	 * @param subprocess    the subprocess the step started, if any
	 * @param pipeline      the step's pipeline to keep (for resubmission), or null
	 */
	public ProcessStepAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration, int status,
			Integer system, String subprocess, IData pipeline) {
		// Called first so that toString, used in the catch below, already has the id, iteration
		// and time.
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.status = status;
		this.system = system;
		this.subprocess = subprocess;
		byte[] bytes = null;
		if (pipeline != null) {
			try {
				// Encoded now, so a queued write stores the pipe as it was at the put, not after
				// the caller changes it.
				bytes = IDataCodingUtil.binEncode(pipeline);
			} catch (ProcessException e) {
				// The step is still audited, only without its pipeline.
				MessageLogger.exceptionGeneral(31, e, false, new Object[] {toString()});
			}
		}
		// Null when no pipeline was given or encoding failed; PIPELINE is then bound as SQL NULL.
		this.pipeline = bytes;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// status is a primitive and always bound; system, subprocess and pipeline may be SQL NULL.
		ProcessAuditCache.statement(conn, INS_STEP, "PRA_INS_STEP", instanceId, iteration, stepId, stepIteration,
				status, system, subprocess, pipeline, auditTime).executeUpdate();
	}

	/** The PRA_PROCESS_STEP rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// A binDecode failure ends the read; read returns the rows so far plus an "Exception" row.
		return ProcessAuditCache.read(SEL_STEP, "PRA_SEL_STEP", new Object[] {instanceId, iteration}, set -> {
			// Read first so that a NULL column skips binDecode.
			byte[] bytes = set.getBytes(6);
			return IDataFactory.create(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"status",         ProcessAuditCache.statusText(ProcessAuditCache.getInt(set, 3))},
					{"system",         ProcessAuditCache.getInt(set, 4)},
					{"subprocess",     set.getString(5)},
					{"pipeline",       bytes == null ? null : IDataCodingUtil.binDecode(bytes)},
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 7)}
			});
		});
	}
}
