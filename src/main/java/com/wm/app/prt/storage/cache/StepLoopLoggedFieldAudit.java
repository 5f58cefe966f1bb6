package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The audit record of one logged field value of a loop iteration of a step (a
 * PRA_STEP_LOOP_LOGGEDFIELD row); as StepLoggedFieldAudit with the loop iteration added.
 */
public class StepLoopLoggedFieldAudit extends ProcessAuditCache.Record {

	/**
	 * The placeholders follow this column order; write binds its arguments in the same order, so a
	 * column added here needs its argument at the same position there.
	 */
	private static final String INS_LOOP_FIELD = "insert into PRA_STEP_LOOP_LOGGEDFIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, LOOPITERATION, DOCUMENTNAME, FIELDNAME, FIELDALIAS, STRINGVALUE, NUMBERVALUE, DATEVALUE, INPUTFIELD, AUDITTIMESTAMP) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * The row lambda in readFromDatabase reads columns by their position in this select list, so
	 * reordering it means renumbering those reads.
	 */
	private static final String SEL_LOOP_FIELD = "select STEPID, STEPITERATION, LOOPITERATION, DOCUMENTNAME, FIELDNAME, FIELDALIAS, STRINGVALUE, NUMBERVALUE, DATEVALUE, INPUTFIELD, AUDITTIMESTAMP from PRA_STEP_LOOP_LOGGEDFIELD where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
	private final Integer loopIteration;
	private final String documentName;
	private final String fieldName;
	private final String fieldAlias;
	private final Object[] value;
	private final Boolean input;

	/**
	 * @param instanceId    process instance id, without the iteration
	 * @param iteration     process instance iteration
	 * @param stepId        step id
	 * @param stepIteration step iteration
	 * @param loopIteration loop iteration of the step
	 * @param documentName  the logged document the field belongs to
	 * @param fieldName     field name
	 * @param fieldAlias    field alias
	 * @param value         a String, a Number or a Date (one array element for array fields)
	 * @param input         true for a field of the step's input, false for its output
	 */
	public StepLoopLoggedFieldAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration,
			Integer loopIteration, String documentName, String fieldName, String fieldAlias, Object value, Boolean input) {
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.loopIteration = loopIteration;
		this.documentName = documentName;
		this.fieldName = fieldName;
		this.fieldAlias = fieldAlias;
		// typedValue turns the value into at least three slots, which write binds to STRINGVALUE,
		// NUMBERVALUE and DATEVALUE in that order.
		this.value = StepLoggedFieldAudit.typedValue(value);
		this.input = input;
	}

	@Override
	void write(Connection conn) throws SQLException {
		ProcessAuditCache.statement(conn, INS_LOOP_FIELD, "PRA_INS_LOOP_FIELD", instanceId, iteration, stepId, stepIteration,
				loopIteration, documentName, fieldName, fieldAlias, value[0], value[1], value[2],
				StepLoggedFieldAudit.inputFlag(input), auditTime).executeUpdate();
	}

	/** The PRA_STEP_LOOP_LOGGEDFIELD rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// valueEntries reads from column 7 on, and the timestamp is taken from column 11, after
		// DATEVALUE and INPUTFIELD.
		return ProcessAuditCache.read(SEL_LOOP_FIELD, "PRA_SEL_LOOP_FIELD", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(StepLoggedFieldAudit.join(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"loopIteration",  ProcessAuditCache.getInt(set, 3)},
					{"documentName",   set.getString(4)},
					{"fieldName",      set.getString(5)},
					{"fieldAlias",     set.getString(6)}
			}, StepLoggedFieldAudit.join(StepLoggedFieldAudit.valueEntries(set, 7), new Object[][] {
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 11)}
			}))));
	}
}
