package com.wm.app.prt.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the process runtime exceptions. ProcessException loads this bundle by name, and the
 * service utilities hand the class to ServiceException, so each row is keyed by a
 * PRTExceptionConstants value. A row's {n} placeholders are filled with the arguments the thrower
 * passes, in the order listed above the row. Texts avoid the single quote, which MessageFormat
 * treats as an escape.
 */
public class PRTExceptionBundle extends B2BListResourceBundle {
	/**
	 * Each row is { key, text }. A placeholder's index is the argument's position, not its place
	 * in the text. EXC_PT_JOINTIMEOUT names {2} first, so the step id is the third argument and
	 * the model id the first. An argument with no placeholder is ignored, so the conversation id
	 * passed for EXC_TN_NOCID4DOC and EXC_TN_NULLCID never shows. A placeholder without an
	 * argument is printed as written, for example "{1}". Besides the single quote, a literal curly
	 * brace would also be read as a placeholder, so texts use neither. EXC_BAD_PARAM_VAL says
	 * "whole number", so it fits only failures to read a parameter as an integer.
	 * EXC_BIZ_CAL_TO_EVAL expects three colon-separated parts, such as "2:4:30" for two days, four
	 * hours and thirty minutes. EXC_EVT_WRONGV allows the counts 0 and 1, and EXC_EVT_WRONGV2
	 * allows only 1. EXC_MESSAGEIID shows its second argument exactly as passed, whether a message
	 * or a key. NO_MSG carries no detail of its own, so the cause alone says what failed.
	 */
	private static final Object CONTENTS[][] = {
			// Audit
			// cause only
			{ PRTExceptionConstants.EXC_AUDIT_LOG_GET_RUNTIME, "Could not get the audit runtime, so the audit record cannot be written." },
			// process id with iteration
			{ PRTExceptionConstants.EXC_PROC_NOT_FOUND, "Process instance {0} was not found." },

			// Service parameters and service calls
			// parameter name
			{ PRTExceptionConstants.EXC_MISSING_PARAM, "Required parameter {0} is missing." },
			// parameter name, value
			{ PRTExceptionConstants.EXC_BAD_PARAM_VAL, "Parameter {0} has the value {1}, which is not a whole number." },
			// service name, with the failure as cause
			{ PRTExceptionConstants.EXC_SVCERR, "Service {0} failed." },
			// message of the interruption
			{ PRTExceptionConstants.EXC_TO_SLEEPFAIL, "Interrupted while waiting before the next attempt: {0}" },

			// Timers, business calendars and pipeline variables
			// calendar alias
			{ PRTExceptionConstants.EXC_BIZ_CAL_FIND, "Business calendar {0} was not found or cannot be evaluated." },
			// no arguments
			{ PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL, "The business calendar timeout cannot be evaluated. It must have the form days:hours:minutes." },
			// model id, process id, step id
			{ PRTExceptionConstants.EXC_PT_JOINTIMEOUT, "The join of step {2} in process {1} of model {0} timed out, and the step has no timeout or error transition." },
			// model id, process id
			{ PRTExceptionConstants.EXC_PT_PROCTIMEOUT, "Process {1} of model {0} timed out, and the process has no timeout or error transition." },
			// pipeline variable
			{ PRTExceptionConstants.EXC_PT_NO_EXIST, "Pipeline variable {0} does not exist." },
			// pipeline variable
			{ PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, "Pipeline variable {0} does not hold a value of a usable type." },

			// Correlation (cross reference)
			// cause only
			{ PRTExceptionConstants.EXC_CR_CONNFAIL, "The correlation table of the ProcessEngine database could not be read or updated." },
			// process id
			{ PRTExceptionConstants.EXC_CR_DELFAIL, "Could not delete the correlation entries of process {0}." },
			// correlation field, document type
			{ PRTExceptionConstants.EXC_CR_NO_FIELD, "Correlation field {0} was not found in document {1}." },
			// correlation service, length, maximum length
			{ PRTExceptionConstants.EXC_SD_CIDLONG, "Correlation service {0} returned an ID of {1} characters, more than the maximum of {2}." },
			// length, maximum length
			{ PRTExceptionConstants.EXC_SD_CIDLONG2, "The correlation ID has {0} characters, more than the maximum of {1}." },

			// Events and their publishing
			// cause only
			{ PRTExceptionConstants.EXC_EP_SENDERR, "Could not send the process event." },
			// track count
			{ PRTExceptionConstants.EXC_EVT_WRONGV, "Invalid track count {0} for an event. It must be 0 or 1." },
			// track count
			{ PRTExceptionConstants.EXC_EVT_WRONGV2, "Invalid track count {0} for a transition event. It must be 1." },

			// Expressions and joins
			// expression text, with the parse failure as cause
			{ PRTExceptionConstants.EXC_EVAL_ERROR, "Could not evaluate the expression {0}." },
			// no arguments
			{ PRTExceptionConstants.EXC_JP_BADP, "The join expression has a closing parenthesis without a matching opening one." },
			// no arguments
			{ PRTExceptionConstants.EXC_JP_BADP2, "The join expression has an opening parenthesis without a matching closing one." },
			// token or operator
			{ PRTExceptionConstants.EXC_JP_BADSTDAL, "Unexpected token {0} in the join expression." },
			// timeout text
			{ PRTExceptionConstants.EXC_JP_BADTO, "Invalid join timeout {0}. It must be a number." },
			// xor term
			{ PRTExceptionConstants.EXC_JP_BADXOR, "Invalid xor term {0} in the join expression. It must be xor:id or xor:id:timeout." },
			// character
			{ PRTExceptionConstants.EXC_JP_CHAR, "Unexpected character {0} in the join expression." },

			// Files and model fragments
			// file path
			{ PRTExceptionConstants.EXC_FILE_UTILS_FILE_EXISTS, "File {0} already exists." },
			// file or folder path, folder it must be in
			{ PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR, "{0} is not inside the folder {1}." },
			// file path
			{ PRTExceptionConstants.EXC_FRAG_DNE, "Process fragment file {0} does not exist." },
			// file path
			{ PRTExceptionConstants.EXC_FRAG_NOFRAG, "File {0} does not contain a process fragment." },
			// file path
			{ PRTExceptionConstants.EXC_FRAG_NOREAD, "Process fragment file {0} cannot be read." },
			// file
			{ PRTExceptionConstants.EXC_FRAG_NOWRITE, "Process fragment file {0} cannot be written." },
			// file path, with the read failure as cause
			{ PRTExceptionConstants.EXC_FRAG_READERR, "Error reading process fragment file {0}." },
			// file
			{ PRTExceptionConstants.EXC_FRAG_WRITEERR, "Error writing process fragment file {0}." },
			// cause only
			{ PRTExceptionConstants.NO_MSG, "The operation failed." },

			// Document coding
			// cause only
			{ PRTExceptionConstants.EXC_IDATA_DECODE, "Could not decode the document." },
			// document, with the coding failure as cause
			{ PRTExceptionConstants.EXC_IDATA_ENCODE, "Could not encode the document {0}." },

			// Step dispatching, roles and storage
			// process id, message or key
			{ PRTExceptionConstants.EXC_MESSAGEIID, "Process {0}: {1}" },
			// role name, bound partner profile, partner profile of the event
			{ PRTExceptionConstants.EXC_ROLE_REBIND, "Role {0} is bound to partner profile {1} and cannot be bound to partner profile {2}." },
			// process id, model id, step id
			{ PRTExceptionConstants.EXC_SDC_NOFRAG, "Process {0}: no fragment of model {1} contains step {2}." },
			// process id
			{ PRTExceptionConstants.EXC_SDC_NOMODEL, "No model was found for process {0}." },
			// model id, fragment id, step id
			{ PRTExceptionConstants.EXC_SDC_NOSTEP, "Step {2} was not found in fragment {1} of model {0}." },
			// lock id
			{ PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, "Could not acquire storage lock {0}." },

			// Partner documents
			// cause only
			{ PRTExceptionConstants.EXC_TNF_CREATE, "The partner document support could not be loaded." },
			// pipeline variable
			{ PRTExceptionConstants.EXC_TNF_NONTNDOC, "Pipeline variable {0} is not a business document." },
			// cause only
			{ PRTExceptionConstants.EXC_TNF_OUTFAIL, "Could not hand the business document of the step to the partner document system." },
			// conversation id, always empty here
			{ PRTExceptionConstants.EXC_TN_NOCID4DOC, "The business document has no conversation ID." },
			// no arguments
			{ PRTExceptionConstants.EXC_TN_NOSTART, "Could not start a process instance for the business document." },
			// model id, document type
			{ PRTExceptionConstants.EXC_TN_NOSTEP, "Model {0} has no step that expects business documents of type {1}." },
			// conversation id, always empty here
			{ PRTExceptionConstants.EXC_TN_NULLCID, "The business document has no conversation ID, so no process instance can be found for it." }
	};

	/**
	 * Returns the shared array itself, so every lookup reads the same rows.
	 */
	protected Object[][] getContents() {
		return CONTENTS;
	}
}
