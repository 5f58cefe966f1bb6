package com.wm.app.prt.storage.cache;

import com.wm.app.prt.audit.AuditAdmin;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of an error of a process instance or of one of its steps (a PRA_ERROR row).
 * Message and stack trace are cut to the lengths AuditAdmin gives for them.
 */
public class ErrorAudit extends ProcessAuditCache.Record {

	/**
	 * write binds its values in this column order, so keep both lists in step. AUDITID is not
	 * listed and is left to the database.
	 */
	private static final String INS_ERROR = "insert into PRA_ERROR (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, ERRORMESSAGE, ERRSTACKTRACE, SERVICENAME, AUDITTIMESTAMP) values (?,?,?,?,?,?,?,?)";

	/**
	 * Columns 1 to 6 are the indexes readFromDatabase reads. Ordering by AUDITID returns the rows
	 * in write order.
	 */
	private static final String SEL_ERROR = "select STEPID, STEPITERATION, ERRORMESSAGE, ERRSTACKTRACE, SERVICENAME, AUDITTIMESTAMP from PRA_ERROR where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
	private final String errorMessage;
	private final String stackTrace;
	private final String serviceName;

	/**
	 * @param instanceId    process instance id, without the iteration
	 * @param iteration     process instance iteration
	 * @param stepId        the failing step, null for an error of the process itself
	 * @param stepIteration that step's iteration, or null
	 * @param errorMessage  the exception message
	 * @param stackTrace    the exception stack trace
	 * @param serviceName   the service running when the error happened ("" if none)
	 */
	public ErrorAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration, String errorMessage,
			String stackTrace, String serviceName) {
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		// Cut once here, so a record kept for a retry is written with the lengths in force when it
		// was made. serviceName is stored uncut.
		this.errorMessage = AuditUtil.trimField(errorMessage, AuditAdmin.getErrorMessageLen());
		this.stackTrace = AuditUtil.trimField(stackTrace, AuditAdmin.getStackTraceLen());
		this.serviceName = serviceName;
	}

	@Override
	void write(Connection conn) throws SQLException {
		ProcessAuditCache.statement(conn, INS_ERROR, "PRA_INS_ERROR", instanceId, iteration, stepId, stepIteration,
				errorMessage, stackTrace, serviceName, auditTime).executeUpdate();
	}

	/** The PRA_ERROR rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// Null when the iteration has no error rows; a failed select returns an "Exception" row
		// instead.
		return ProcessAuditCache.read(SEL_ERROR, "PRA_SEL_ERROR", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"errorMessage",   set.getString(3)},
					{"errStackTrace",  set.getString(4)},
					{"serviceName",    set.getString(5)},
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 6)}
			}));
	}
}
