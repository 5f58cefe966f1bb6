/*
 * Holds string constants whose values match their field names, grouped by the part of the runtime
 * that throws them. Only the value is looked up, so a field can be renamed freely, but a value can
 * change only together with its bundle row. The private constructor means the class is never
 * instantiated.
 */
package com.wm.app.prt.resources;

/**
 * Message ids of the process runtime exceptions. Each value is the key of one row of
 * PRTExceptionBundle, whose text is formatted with the arguments the thrower passes.
 */
public final class PRTExceptionConstants {
	// Audit
	public static final String EXC_AUDIT_LOG_GET_RUNTIME = "EXC_AUDIT_LOG_GET_RUNTIME";
	/**
	 * This key sits in the audit group although its name points to a process lookup. The group
	 * comments only order the file and have no effect on lookup.
	 */
	public static final String EXC_PROC_NOT_FOUND = "EXC_PROC_NOT_FOUND";

	// Service parameters and service calls
	public static final String EXC_MISSING_PARAM = "EXC_MISSING_PARAM";
	/**
	 * Keys are plain strings, so code that gets one from outside these constants must compare it
	 * with equals, not ==.
	 */
	public static final String EXC_BAD_PARAM_VAL = "EXC_BAD_PARAM_VAL";
	public static final String EXC_SVCERR = "EXC_SVCERR";
	public static final String EXC_TO_SLEEPFAIL = "EXC_TO_SLEEPFAIL";

	// Timers, business calendars and pipeline variables
	public static final String EXC_BIZ_CAL_FIND = "EXC_BIZ_CAL_FIND";
	public static final String EXC_BIZ_CAL_TO_EVAL = "EXC_BIZ_CAL_TO_EVAL";
	public static final String EXC_PT_JOINTIMEOUT = "EXC_PT_JOINTIMEOUT";
	public static final String EXC_PT_PROCTIMEOUT = "EXC_PT_PROCTIMEOUT";
	public static final String EXC_PT_NO_EXIST = "EXC_PT_NO_EXIST";
	public static final String EXC_PT_UNKNOWN_TYPE = "EXC_PT_UNKNOWN_TYPE";

	// Correlation (cross reference)
	public static final String EXC_CR_CONNFAIL = "EXC_CR_CONNFAIL";
	public static final String EXC_CR_DELFAIL = "EXC_CR_DELFAIL";
	public static final String EXC_CR_NO_FIELD = "EXC_CR_NO_FIELD";
	public static final String EXC_SD_CIDLONG = "EXC_SD_CIDLONG";
	/**
	 * The suffix 2 marks a separate key with its own bundle row, so each of the paired constants
	 * needs its own text.
	 */
	public static final String EXC_SD_CIDLONG2 = "EXC_SD_CIDLONG2";

	// Events and their publishing
	public static final String EXC_EP_SENDERR = "EXC_EP_SENDERR";
	public static final String EXC_EVT_WRONGV = "EXC_EVT_WRONGV";
	public static final String EXC_EVT_WRONGV2 = "EXC_EVT_WRONGV2";

	// Expressions and joins
	public static final String EXC_EVAL_ERROR = "EXC_EVAL_ERROR";
	public static final String EXC_JP_BADP = "EXC_JP_BADP";
	public static final String EXC_JP_BADP2 = "EXC_JP_BADP2";
	public static final String EXC_JP_BADSTDAL = "EXC_JP_BADSTDAL";
	public static final String EXC_JP_BADTO = "EXC_JP_BADTO";
	public static final String EXC_JP_BADXOR = "EXC_JP_BADXOR";
	public static final String EXC_JP_CHAR = "EXC_JP_CHAR";

	// Files and model fragments
	public static final String EXC_FILE_UTILS_FILE_EXISTS = "EXC_FILE_UTILS_FILE_EXISTS";
	public static final String EXC_FILE_UTILS_VALIDATE_DIR = "EXC_FILE_UTILS_VALIDATE_DIR";
	public static final String EXC_FRAG_DNE = "EXC_FRAG_DNE";
	public static final String EXC_FRAG_NOFRAG = "EXC_FRAG_NOFRAG";
	public static final String EXC_FRAG_NOREAD = "EXC_FRAG_NOREAD";
	public static final String EXC_FRAG_NOWRITE = "EXC_FRAG_NOWRITE";
	public static final String EXC_FRAG_READERR = "EXC_FRAG_READERR";
	public static final String EXC_FRAG_WRITEERR = "EXC_FRAG_WRITEERR";
	/**
	 * Unlike the other values, this one has no EXC prefix, so a search for EXC keys will not find
	 * it.
	 */
	public static final String NO_MSG = "NO_MSG";

	// Document coding
	public static final String EXC_IDATA_DECODE = "EXC_IDATA_DECODE";
	public static final String EXC_IDATA_ENCODE = "EXC_IDATA_ENCODE";

	// Step dispatching, roles and storage
	public static final String EXC_MESSAGEIID = "EXC_MESSAGEIID";
	public static final String EXC_ROLE_REBIND = "EXC_ROLE_REBIND";
	public static final String EXC_SDC_NOFRAG = "EXC_SDC_NOFRAG";
	public static final String EXC_SDC_NOMODEL = "EXC_SDC_NOMODEL";
	public static final String EXC_SDC_NOSTEP = "EXC_SDC_NOSTEP";
	/**
	 * Values must stay unique across all groups, because two constants with one value would share
	 * one row and one text.
	 */
	public static final String EXC_STORE_ERROR_LOCK_ACQUIRE = "EXC_STORE_ERROR_LOCK_ACQUIRE";

	// Partner documents
	public static final String EXC_TNF_CREATE = "EXC_TNF_CREATE";
	public static final String EXC_TNF_NONTNDOC = "EXC_TNF_NONTNDOC";
	public static final String EXC_TNF_OUTFAIL = "EXC_TNF_OUTFAIL";
	public static final String EXC_TN_NOCID4DOC = "EXC_TN_NOCID4DOC";
	public static final String EXC_TN_NOSTART = "EXC_TN_NOSTART";
	public static final String EXC_TN_NOSTEP = "EXC_TN_NOSTEP";
	/**
	 * Put a new id in the group of the code that throws it, and write its value exactly as its
	 * field name so the rule of matching names holds.
	 */
	public static final String EXC_TN_NULLCID = "EXC_TN_NULLCID";

	// constants only
	private PRTExceptionConstants() { }
}
