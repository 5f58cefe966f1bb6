package com.wm.app.prt.storage.cache;

import com.wm.app.prt.audit.AuditAdmin;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The audit record of one logged field value of a step's input or output (a PRA_STEP_LOGGEDFIELD
 * row). The value goes to the column of its type: a string, a number or a date.
 */
public class StepLoggedFieldAudit extends ProcessAuditCache.Record {

	private static final String INS_FIELD = "insert into PRA_STEP_LOGGEDFIELD (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, DOCUMENTNAME, FIELDNAME, FIELDALIAS, STRINGVALUE, NUMBERVALUE, DATEVALUE, INPUTFIELD, AUDITTIMESTAMP) values (?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String SEL_FIELD = "select STEPID, STEPITERATION, DOCUMENTNAME, FIELDNAME, FIELDALIAS, STRINGVALUE, NUMBERVALUE, DATEVALUE, INPUTFIELD, AUDITTIMESTAMP from PRA_STEP_LOGGEDFIELD where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITID";

	private final String stepId;
	private final Integer stepIteration;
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
	 * @param documentName  the logged document the field belongs to
	 * @param fieldName     field name
	 * @param fieldAlias    field alias
	 * @param value         a String, a Number or a Date (one array element for array fields)
	 * @param input         true for a field of the step's input, false for its output
	 */
	public StepLoggedFieldAudit(String instanceId, Integer iteration, String stepId, Integer stepIteration,
			String documentName, String fieldName, String fieldAlias, Object value, Boolean input) {
		super(instanceId, iteration);
		this.stepId = stepId;
		this.stepIteration = stepIteration;
		this.documentName = documentName;
		this.fieldName = fieldName;
		this.fieldAlias = fieldAlias;
		// Typed and cut at construction, so a queued record holds the final column values.
		this.value = typedValue(value);
		this.input = input;
	}

	/**
	 * The value as {string, number, date}, one of them set. Strings, array elements included, are
	 * cut to the string column's size; any other type is stored as its text.
	 */
	static Object[] typedValue(Object value) {
		// Every Number, integer types included, is stored as a double. Above 2^53 a long loses
		// precision: 9007199254740993 becomes 9007199254740992.
		if (value instanceof Number) {
			return new Object[] {null, Double.valueOf(((Number) value).doubleValue()), null};
		}
		// Only the millisecond time is kept; a Timestamp's nanoseconds beyond it are dropped.
		if (value instanceof java.util.Date) {
			return new Object[] {null, null, new Timestamp(((java.util.Date) value).getTime())};
		}
		// Strings and any other type go to STRINGVALUE as text, cut to getStringValueLen. A null
		// value leaves all three columns null.
		return new Object[] {AuditUtil.trimField(value == null ? null : value.toString(), AuditAdmin.getStringValueLen()), null, null};
	}

	static Integer inputFlag(Boolean input) {
		// A null input counts as an output field (0).
		return Boolean.TRUE.equals(input) ? 1 : 0;
	}

	/** The value columns starting at i, then the input flag, as readFromDatabase shows them. */
	static Object[][] valueEntries(ResultSet set, int i) throws SQLException {
		// wasNull refers to this getDouble, which returns 0.0 for NULL, so it is checked right
		// after.
		double number = set.getDouble(i + 1);
		Double numberValue = set.wasNull() ? null : Double.valueOf(number);
		return new Object[][] {
				{"stringValue", set.getString(i)},
				{"numberValue", numberValue},
				{"dateValue",   ProcessAuditCache.getTimestamp(set, i + 2)},
				{"input",       Boolean.valueOf(set.getInt(i + 3) != 0)}
		};
	}

	/**
	 * Entries keep their order: a's first, then b's.
	 */
	static Object[][] join(Object[][] a, Object[][] b) {
		Object[][] all = new Object[a.length + b.length][];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Override
	void write(Connection conn) throws SQLException {
		// value[0..2] go to STRINGVALUE, NUMBERVALUE and DATEVALUE, with at most one of them
		// non-null.
		ProcessAuditCache.statement(conn, INS_FIELD, "PRA_INS_FIELD", instanceId, iteration, stepId, stepIteration,
				documentName, fieldName, fieldAlias, value[0], value[1], value[2], inputFlag(input), auditTime).executeUpdate();
	}

	/** The PRA_STEP_LOGGEDFIELD rows of one instance iteration in the order they were written. */
	public static IData[] readFromDatabase(String instanceId, int iteration) {
		// Key order is the five step fields, the value entries from column 6, then the timestamp
		// from column 10.
		return ProcessAuditCache.read(SEL_FIELD, "PRA_SEL_FIELD", new Object[] {instanceId, iteration}, set ->
			IDataFactory.create(join(new Object[][] {
					{"stepId",         set.getString(1)},
					{"stepIteration",  ProcessAuditCache.getInt(set, 2)},
					{"documentName",   set.getString(3)},
					{"fieldName",      set.getString(4)},
					{"fieldAlias",     set.getString(5)}
			}, join(valueEntries(set, 6), new Object[][] {
					{"auditTimestamp", ProcessAuditCache.getTimestamp(set, 10)}
			}))));
	}
}
