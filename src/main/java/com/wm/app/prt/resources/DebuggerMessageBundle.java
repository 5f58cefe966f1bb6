/*
 * Holds the flow debugger's English message templates, keyed by integer codes. Each public int
 * constant names a code, and the static CONTENTS table pairs the key that JL.debugger builds from
 * that code with a template whose numbered {n} placeholders stand for arguments in the order
 * given. getContents returns that table. Codes sit in ranges: 1 to 84 for database operations and
 * their error counterparts, 1000 to 1013 for debugger requests, 2000 to 2030 for controller and
 * run tracing, and 5000 to 5004 for further errors. A new code therefore needs a value no other
 * constant holds, plus its own row in CONTENTS.
 */
package com.wm.app.prt.resources;

import com.wm.app.prt.resources.logging.JL;
import com.wm.util.B2BListResourceBundle;

/**
 * CONTENTS is built once, during class initialization, so JL.debugger runs for each row at that
 * moment and the resulting keys stay fixed for the life of the class.
 */
public class DebuggerMessageBundle extends B2BListResourceBundle {
	// **************************************************************************
	// ******** Flow Debugger Class ********
	// **************************************************************************
	// Database access messages and their error messages
	public static final int NO_DB_CONNECTION = 1;
	/**
	 * No constant takes the value 3, so the sequence jumps from here to ADDPROCESS at 4; the
	 * hasLoop detail is logged through ERROR_UPDATESTEPHASLOOP (52), which takes the error,
	 * process id, step id and hasLoop flag as {0} to {3}.
	 */
	public static final int UPDATESTEPHASLOOP = 2;
	/**
	 * The templates for 4 to 7 carry no placeholders and have no ERROR_ counterpart, so arguments
	 * passed with these codes have no slot in the text.
	 */
	public static final int ADDPROCESS = 4;
	public static final int GETPROCESSES_FORRUN = 5;
	public static final int UPDATE_PROCESS_START = 6;
	public static final int UPDATE_PROCESS_END = 7;
	/**
	 * Takes the step as {0} and the process as {1}; its error twin ERROR_INSERT_STEP sits at 82,
	 * not next to the other error codes.
	 */
	public static final int INSERT_STEP = 8;
	/**
	 * Takes process as {0} and step as {1}, the reverse of INSERT_STEP, so callers must check the
	 * order for each code.
	 */
	public static final int GET_STEP = 9;
	/**
	 * Step comes first and process second, while GET_PIPELINE (11) takes process first;
	 * ERROR_INSERT_PIPELINE (54) shifts both up by one.
	 */
	public static final int INSERT_PIPELINE = 10;
	/**
	 * Takes process {0} and step {1}; its error form is ERROR_GET_PIPELINE at 83.
	 */
	public static final int GET_PIPELINE = 11;
	/**
	 * Takes only the process id as {0}.
	 */
	public static final int GET_PROCESS_CHILDREN = 12;
	/**
	 * The templates for 13 to 15 have no placeholders and no ERROR_ counterpart.
	 */
	public static final int INSERT_RUN = 13;
	public static final int INSERT_ROOT = 14;
	public static final int GET_ROOTRUN = 15;
	/**
	 * Takes the subprocess's process id as {0}; ERROR_ADD_SUBPROCESS (56) puts the error in {0}
	 * and moves the id to {1}.
	 */
	public static final int ADD_SUBPROCESS = 16;
	/**
	 * Same shape as ADD_SUBPROCESS: process id in {0}, with ERROR_GET_SUBPROCESS at 57.
	 */
	public static final int GET_SUBPROCESS = 17;
	/**
	 * The templates for 18 and 20 take no arguments; only GET_BREAKPOINTS between them carries
	 * ids.
	 */
	public static final int ADD_BREAKPOINTS = 18;
	/**
	 * Order is step id, process id, model id as {0} to {2}, with the step first, unlike most codes
	 * here.
	 */
	public static final int GET_BREAKPOINTS = 19;
	public static final int GETALL_BREAKPOINTS = 20;
	/**
	 * Takes runId, trackId, stopFlag and goFlag as {0} to {3}; ERROR_ADD_TRACK (59) takes the
	 * error first and these four as {1} to {4}.
	 */
	public static final int ADD_TRACK = 21;
	/**
	 * Takes the run id as {0}; its error form is ERROR_COUNT_TRACK at 84.
	 */
	public static final int COUNT_TRACK = 22;
	/**
	 * Takes run id {0} and track id {1}; 34 adds the flag value as {2}.
	 */
	public static final int GET_STOPFLAG = 23;
	public static final int UPDATE_STOPFLAG = 24;
	/**
	 * Same run id and track id pair as the stop flag codes; UPDATE_GOFLAG (26) adds the go flag
	 * value as {2}.
	 */
	public static final int GET_GOFLAG = 25;
	public static final int UPDATE_GOFLAG = 26;
	/**
	 * Add, get and delete context (27 to 29) each take process id {0} and step id {1}; their
	 * errors are 64 to 66 in the same order.
	 */
	public static final int ADD_CONTEXT = 27;
	public static final int GET_CONTEXT = 28;
	public static final int DEL_CONTEXT = 29;
	/**
	 * The three setters 30 to 32 take process id, step id and the new value as {0} to {2}; errors
	 * 67 to 69 take the error first.
	 */
	public static final int SET_STEPIN = 30;
	public static final int SET_STEPOVER = 31;
	public static final int SET_ELIGIBLE = 32;
	public static final int GET_STEPIN = 33;
	/**
	 * Takes process id {0} and step id {1}; GET_ELIGIBLE (35) takes only the process id.
	 */
	public static final int GET_STEPOVER = 34;
	public static final int GET_ELIGIBLE = 35;
	/**
	 * Step start, end and status (36 to 38) each take process id, step id and status as {0} to
	 * {2}.
	 */
	public static final int UPDATE_STEP_START = 36;
	public static final int UPDATE_STEP_END = 37;
	public static final int UPDATE_STEP_STATUS = 38;
	/**
	 * Takes the process id as {0}; CLEANUP_DB (40) has no placeholders and no error counterpart.
	 */
	public static final int CLEANUP_INSTANCE = 39;
	public static final int CLEANUP_DB = 40;
	/**
	 * Takes the process id as {0}.
	 */
	public static final int GET_DEBUGSTATUS = 41;
	/**
	 * Takes process id, step id, parent process id and parent step id as {0} to {3}.
	 */
	public static final int ADD_PARENT_INFO = 42;
	/**
	 * Takes the track copied from as {0} and the track copied to as {1}.
	 */
	public static final int CLONE_TRACK = 43;
	/**
	 * Codes 44 to 46 each take process {0} and step {1}.
	 */
	public static final int GET_INPUT_PIPELINE = 44;
	public static final int GET_TRACK_ID = 45;
	public static final int GET_ELIGIBLE_STEP = 46;
	/**
	 * Takes process, step, loopIter, stepIter and subprocessId as {0} to {4};
	 * ERROR_UPD_STEP_ERRORTRACE (78) takes the error and then these five as {1} to {5}.
	 */
	public static final int UPD_STEP_ERRORTRACE = 47;
	public static final int GET_ERROR_TRACE = 48;
	public static final int GET_ATTACHEDTO_STEPS = 49;
	/**
	 * Takes process id {0} and subprocess id {1}.
	 */
	public static final int CLEANUP_DEBUGSTEP_ISELIGIBLE = 50;
	/**
	 * Takes the run id as {0}.
	 */
	public static final int GET_RUNNING_CAF_STEPS = 51;
	/**
	 * From here to 84 each code is the error form of an operation above; most of their templates
	 * reserve {0} for the error and shift the operation's arguments up by one, e.g. GET_STEP takes
	 * process and step as {0} and {1}, so ERROR_GET_STEP (53) takes error, process and step as
	 * {0}, {1} and {2}.
	 */
	public static final int ERROR_UPDATESTEPHASLOOP = 52;
	public static final int ERROR_GET_STEP = 53;
	public static final int ERROR_INSERT_PIPELINE = 54;
	public static final int ERROR_GET_PROCESS_CHILDREN = 55;
	public static final int ERROR_ADD_SUBPROCESS = 56;
	public static final int ERROR_GET_SUBPROCESS = 57;
	public static final int ERROR_GET_BREAKPOINTS = 58;
	public static final int ERROR_ADD_TRACK = 59;
	public static final int ERROR_GET_STOPFLAG = 60;
	public static final int ERROR_UPDATE_STOPFLAG = 61;
	public static final int ERROR_GET_GOFLAG = 62;
	public static final int ERROR_UPDATE_GOFLAG = 63;
	public static final int ERROR_ADD_CONTEXT = 64;
	public static final int ERROR_GET_CONTEXT = 65;
	public static final int ERROR_DEL_CONTEXT = 66;
	public static final int ERROR_SET_STEPIN = 67;
	public static final int ERROR_SET_STEPOVER = 68;
	public static final int ERROR_SET_ELIGIBLE = 69;
	public static final int ERROR_GET_STEPIN = 70;
	public static final int ERROR_GET_STEPOVER = 71;
	public static final int ERROR_GET_ELIGIBLE = 72;
	public static final int ERROR_UPDATE_STEP_START = 73;
	public static final int ERROR_UPDATE_STEP_END = 74;
	public static final int ERROR_UPDATE_STEP_STATUS = 75;
	public static final int ERROR_CLEANUP_INSTANCE = 76;
	public static final int ERROR_GET_DEBUGSTATUS = 77;
	/**
	 * These five reuse the values 73 to 77 held by ERROR_UPDATE_STEP_START to
	 * ERROR_GET_DEBUGSTATUS, so ERROR_ADD_PARENT_INFO and ERROR_UPDATE_STEP_START resolve to the
	 * same key and the same text.
	 */
	public static final int ERROR_ADD_PARENT_INFO = 73;
	public static final int ERROR_CLONE_TRACK = 74;
	public static final int ERROR_GET_INPUT_PIPELINE = 75;
	public static final int ERROR_GET_TRACK_ID = 76;
	public static final int ERROR_GET_ELIGIBLE_STEP = 77;
	/**
	 * 78 to 84 belong to no other constant, so each of these codes has a row of its own.
	 */
	public static final int ERROR_UPD_STEP_ERRORTRACE = 78;
	public static final int ERROR_GET_ATTACHEDTO_STEPS = 79;
	public static final int ERROR_CLEANUP_DEBUGSTEP_ISELIGIBLE = 80;
	public static final int ERROR_GET_RUNNING_CAF_STEPS = 81;
	/**
	 * 82 to 84 pair with INSERT_STEP, GET_PIPELINE and COUNT_TRACK; their numbers continue the
	 * error run rather than following the order of the operations.
	 */
	public static final int ERROR_INSERT_STEP = 82;
	public static final int ERROR_GET_PIPELINE = 83;
	public static final int ERROR_COUNT_TRACK = 84;
	// Request messages
	public static final int STEP_INTO = 1000;
	public static final int STEP_OUT = 1001;
	/**
	 * Has no placeholders; DEBUGGER_ERROR_RESUMEINSTANCE (1013) takes the error, process id and
	 * step id as {0} to {2}.
	 */
	public static final int RESUME = 1002;
	public static final int STEP_OVER = 1003;
	/**
	 * Takes the whole pipeline as one {0} argument.
	 */
	public static final int DEBUGGER_INFO_PIPELINE = 1004;
	/**
	 * Codes 1005 to 1007 take only the process id as {0}.
	 */
	public static final int DEBUGGER_START_INSTANCE = 1005;
	public static final int DEBUGGER_CLEANUP_INSTANCE = 1006;
	public static final int DEBUGGER_SETMODEL_BREAKPOINTS = 1007;
	/**
	 * Takes processId, stepId, loopIter and stepIter as {0} to {3}; the next code, 1009, logs the
	 * data fetched as a single {0}.
	 */
	public static final int DEBUGGER_GET_STEPPIPEDATA = 1008;
	public static final int DEBUGGER_STEPPIPE_DATA = 1009;
	/**
	 * Same request and result pairing as 1008 and 1009, but the request takes only processId {0}
	 * and stepId {1}.
	 */
	public static final int DEBUGGER_GET_STEP_INPUTPIPEDATA = 1010;
	public static final int DEBUGGER_STEP_INPUTPIPE_DATA = 1011;
	/**
	 * Takes processId {0} and stepId {1}.
	 */
	public static final int DEBUGGER_SET_STEP_INPUTPIPEDATA = 1012;
	public static final int DEBUGGER_ERROR_RESUMEINSTANCE = 1013;

	// **************************************************************************
	// ******** Flow Debugger Server Class ********
	// **************************************************************************
	// Request messages
	public static final int CONTROLLER_START_DEBUG = 2000;
	/**
	 * Takes process id, model and parent id as {0} to {2}, the same order as
	 * CONTROLLER_START_DEBUG (2000).
	 */
	public static final int CONTROLLER_ADD_RUN = 2001;
	/**
	 * Takes process id {0} and parent id {1}, with no model.
	 */
	public static final int CONTROLLER_START_DEBUG_CONTAINER = 2002;
	/**
	 * Codes 2003 and 2004 take process id, parent id and step id as {0} to {2}; only the track
	 * wording differs between their templates.
	 */
	public static final int CONTROLLER_ADDSTEP_CURRENTTRACK = 2003;
	public static final int CONTROLLER_ADDSTEP_NEWTRACK = 2004;
	/**
	 * Takes process id, start time, end time and status as {0} to {3}.
	 */
	public static final int CONTROLLER_LOGPROCESSSTATUS = 2005;
	public static final int CONTROLLER_LOGSTEPSTATUS = 2006;
	public static final int CONTROLLER_GETRUNID = 2007;
	/**
	 * After 2007 the values jump to 2020, leaving 2008 to 2019 unassigned.
	 */
	public static final int CONTROLLER_ADDING_RUN_TOSERVER = 2007;

	/**
	 * Takes eight arguments in order as {0} to {7}: process id, step id, loopIter, stepIter,
	 * parent, parent step, source process id and source step id.
	 */
	public static final int RUN_ADDSTEP_CURRENTTRACK = 2020;
	public static final int RUN_CREATING_NEWSTEP_FORTRACK = 2021;
	/**
	 * Takes the source track id as {0} and the target track id as {1}.
	 */
	public static final int RUN_TRACKIDS = 2022;
	/**
	 * Takes the same eight arguments, in the same order, as RUN_ADDSTEP_CURRENTTRACK (2020).
	 */
	public static final int RUN_ADDSTEP_NEWTRACK = 2023;
	/**
	 * Takes process id {0} and step id {1}; RUN_STEPSTOP_EVAL (2028) adds the computed shouldStop
	 * result as {2}.
	 */
	public static final int RUN_SHOULD_STEP_STOP = 2024;
	/**
	 * Takes hasBreakpoint as {0} and hasUserStop as {1}.
	 */
	public static final int RUN_GOFLAG_FALSE = 2025;
	/**
	 * Codes 2026 and 2027 carry no placeholders.
	 */
	public static final int RUN_SET_GOFLAG_FALSE = 2026;
	public static final int RUN_SET_GOFLAG_TRUE = 2027;
	public static final int RUN_STEPSTOP_EVAL = 2028;
	/**
	 * Codes 2029 and 2030 each log a single value as {0}.
	 */
	public static final int RUN_ELIGIBLESTEPS = 2029;
	public static final int RUN_GOTSTEP = 2030;

	// Error messages

	public static final int ERROR_ADDING_STEPTOTRACK = 5000;
	/**
	 * Has no placeholders, while ERROR_ADDING_STEPTOTRACK (5000) takes error, process id, model
	 * and step id as {0} to {3}.
	 */
	public static final int ITERATION_ERROR = 5001;
	/**
	 * Takes error, process id and step id as {0} to {2}.
	 */
	public static final int DEBUG_LOG_ERROR = 5002;
	/**
	 * Takes error {0} and process id {1}.
	 */
	public static final int STACK_RETRIEVAL_ERROR_FOR_DEADPATH = 5003;
	/**
	 * Takes error, process id and step id as {0} to {2}.
	 */
	public static final int ERROR_STORING_DEBUGCONTEXT = 5004;
	// **************************************************************************
	// ******** Contents ********
	// **************************************************************************
	private static final Object CONTENTS[][] = {
			{ JL.debugger(STEP_INTO), "[wm.prt.debugger:stepOverActivity] Required input SelectedStepID not present." },
			{ JL.debugger(STEP_OUT), "[wm.prt.debugger:stepOverActivity] Required input SelectedStepID not present." },
			{ JL.debugger(RESUME), "[wm.prt.debugger:resumeInstance] Error in resuming instance. " },
			{ JL.debugger(STEP_OVER), "[wm.prt.debugger:stepOverActivity] Required input SelectedStepID not present." },
			{ JL.debugger(DEBUGGER_INFO_PIPELINE),
					"[wm.prt.debugger:addCurrentProcessInfoToPipeline] Info Pipeline: {0}" },
			{ JL.debugger(DEBUGGER_START_INSTANCE),
					"[wm.prt.debugger:startInstance] Starting instance with processId: {0}" },
			{ JL.debugger(DEBUGGER_CLEANUP_INSTANCE),
					"[wm.prt.debugger:cleanupInstance] Clean up debugger instance processId: {0}" },
			{ JL.debugger(DEBUGGER_SETMODEL_BREAKPOINTS),
					"[wm.prt.debugger:setModelBreakpoints] Set model breakpoints for instance processId: {0}" },
			{ JL.debugger(DEBUGGER_GET_STEPPIPEDATA),
					"[wm.prt.debugger:getStepPipeData] Get step pipe data for instance processId: {0} stepId: {1} loopIter: {2} stepIter: {3}" },
			{ JL.debugger(DEBUGGER_STEPPIPE_DATA), "[wm.prt.debugger:getStepPipeData]Step pipe data {0}" },
			{ JL.debugger(DEBUGGER_GET_STEP_INPUTPIPEDATA),
					"[wm.prt.debugger:getStepInputPipeData] Get step pipe data for instance processId: {0} stepId: {1}" },
			{ JL.debugger(DEBUGGER_STEP_INPUTPIPE_DATA), "[wm.prt.debugger:getStepInputPipeData]Step pipe data {0}" },
			{ JL.debugger(DEBUGGER_SET_STEP_INPUTPIPEDATA),
					"[wm.prt.debugger:getStepInputPipeData] Set step pipe data for instance processId: {0} stepId: {1}" },
			{ JL.debugger(DEBUGGER_ERROR_RESUMEINSTANCE),
					"[wm.prt.debugger:resumeInstance] Error {0} in resuming instance processId: {1} stepId: {2}" },
			{ JL.debugger(NO_DB_CONNECTION), "Exception: Unable to connect to database!" },
			// Code 2 is both the exception line of MessageLogger and UPDATESTEPHASLOOP. One row
			// per key: the exception line.
			{ JL.debugger(UPDATESTEPHASLOOP), "Exception: {0}" },
			{ JL.debugger(ERROR_UPDATESTEPHASLOOP),
					"Error: {0} Updating hasLoop for step pid: {1} stepid: {2} hasLoop {3}" },
			{ JL.debugger(ADDPROCESS), "Adding process to database." },
			{ JL.debugger(GETPROCESSES_FORRUN), "Getting processes for run." },
			{ JL.debugger(GET_STEP), "Retrieving step process {0} step {1}" },
			{ JL.debugger(ERROR_GET_STEP), "Error: {0} Retrieving step process {1} step {2}" },
			{ JL.debugger(UPDATE_PROCESS_START), "Updating process start." },
			{ JL.debugger(UPDATE_PROCESS_END), "Updating process end." },
			{ JL.debugger(INSERT_STEP), "Inserting new step {0} for process {1} to database." },
			{ JL.debugger(ERROR_INSERT_STEP), "Error: {0} Inserting new step {1} for process {2} to database." },

			{ JL.debugger(INSERT_PIPELINE), "Inserting pipeline for step {0} for process {1} from database." },
			{ JL.debugger(ERROR_INSERT_PIPELINE),
					"Error: {0} Inserting pipeline for step {1} for process {2} from database." },

			{ JL.debugger(GET_PIPELINE), "Retrieving pipeline for process {0} for step {1} from database." },
			{ JL.debugger(ERROR_GET_PIPELINE),
					"Error; {0} Retrieving pipeline for process {1} for step {2} from database." },
			{ JL.debugger(GET_PROCESS_CHILDREN), "Retrieving children for process: {0}" },
			{ JL.debugger(ERROR_GET_PROCESS_CHILDREN), "Error: Retrieving children for process: {0}" },
			{ JL.debugger(INSERT_RUN), "Inserting new run into database." },
			{ JL.debugger(INSERT_ROOT), "Inserting new root into database." },
			{ JL.debugger(GET_ROOTRUN), "Retrieving run from database." },
			{ JL.debugger(ADD_SUBPROCESS), "Adding subprocess with processid {0} to database." },
			{ JL.debugger(ERROR_ADD_SUBPROCESS),
					"Error: {0} Adding subprocess with processid {1} to database." },
			{ JL.debugger(GET_SUBPROCESS), "Retrieving subprocess for process id {0}" },
			{ JL.debugger(ERROR_GET_SUBPROCESS), "Error: {0} Retrieving subprocess for process id {1}" },
			{ JL.debugger(ADD_BREAKPOINTS), "Adding breakpoints to database." },
			{ JL.debugger(GET_BREAKPOINTS), "Retrieving breakpoints for stepid {0} processid {1}, modelid {2}." },
			{ JL.debugger(ERROR_GET_BREAKPOINTS),
					"Error: {0} Retrieving breakpoints for stepid {1} processid {2}, modelid {3}." },
			{ JL.debugger(GETALL_BREAKPOINTS), "Retrieving breakpoints." },
			{ JL.debugger(ADD_TRACK), "Adding track runId {0} trackId {1} stopFlag {2} goFlag {3}" },
			{ JL.debugger(ERROR_ADD_TRACK), "Error: {0} Adding track runId {1} trackId {2} stopFlag {3} goFlag {4}" },
			{ JL.debugger(COUNT_TRACK), "Counting track number for runid {0}." },
			{ JL.debugger(ERROR_COUNT_TRACK), "Error: {0} Counting track number for runid {1}." },
			{ JL.debugger(GET_STOPFLAG), "Retrieving stop flag for runid {0} trackid {1}." },
			{ JL.debugger(ERROR_GET_STOPFLAG), "Error: {0} Retrieving stop flag for runid {1} trackid {2}." },
			{ JL.debugger(UPDATE_STOPFLAG), "Retrieving stop flag for runid {0} trackid {1} stopflag{2}." },
			{ JL.debugger(ERROR_UPDATE_STOPFLAG),
					"Error: {0} Retrieving stop flag for runid {1} trackid {2} stopflag{3}." },

			{ JL.debugger(GET_GOFLAG), "Retrieving go flag for runid {0} trackid {1}." },
			{ JL.debugger(ERROR_GET_GOFLAG), "Error: {0} Retrieving go flag for runid {1} trackid {2}." },
			{ JL.debugger(UPDATE_GOFLAG), "Updating go flag for runid {0} trackid {1} goflag{2}." },
			{ JL.debugger(ERROR_UPDATE_GOFLAG),
					"Error: {0} Updating go flag for runid {1} trackid {2} goflag{3}." },
			{ JL.debugger(ADD_CONTEXT), "Adding context for processid {0} stepid {1}." },
			{ JL.debugger(ERROR_ADD_CONTEXT), "Error: {0} Adding context for processid {1} stepid {2}." },
			{ JL.debugger(GET_CONTEXT), "Retrieving context for processid {0} stepid {1}." },
			{ JL.debugger(ERROR_GET_CONTEXT), "Error: {0} Retrieving context for processid {1} stepid {2}." },
			{ JL.debugger(DEL_CONTEXT), "Deleting context for processid {0} stepid {1}." },
			{ JL.debugger(ERROR_DEL_CONTEXT), "Error: {0} Deleting context for processid {1} stepid {2}." },
			{ JL.debugger(SET_STEPIN), "Updating stepin for processid {0} stepid {1} stepin {2}." },
			{ JL.debugger(ERROR_SET_STEPIN), "Error: {0} Updating stepin for processid {1} stepid {2} stepin {3}." },
			{ JL.debugger(SET_STEPOVER), "Updating stepover for processid {0} stepid {1} stepover {2}." },
			{ JL.debugger(ERROR_SET_STEPOVER),
					"Error: {0} Updating stepover for processid {1} stepid {2} stepover {3}." },
			{ JL.debugger(SET_ELIGIBLE), "Updating eligible for processid {0} stepid {1} eligible {2}." },
			{ JL.debugger(ERROR_SET_ELIGIBLE),
					"Error: {0} Updating eligible for processid {1} stepid {2} eligible {3}." },
			{ JL.debugger(GET_STEPIN), "Updating stepin for processid {0} stepid {1} stepin {2}." },
			{ JL.debugger(ERROR_GET_STEPIN), "Error: {0} Updating stepin for processid {1} stepid {2} stepin {3}." },
			{ JL.debugger(GET_STEPOVER), "Retrieving stepover for processid {0} stepid {1}." },
			{ JL.debugger(ERROR_GET_STEPOVER), "Error: {0} Retrieving stepover for processid {1} stepid {2}." },
			{ JL.debugger(GET_ELIGIBLE), "Retrieving eliglble for processid {0}." },
			{ JL.debugger(ERROR_GET_ELIGIBLE), "Error: {0} Retrieving eliglble for processid {1}." },
			{ JL.debugger(UPDATE_STEP_START), "Updating step start for processid {0} stepid {1} status {2}." },
			// 73 to 77 are also ERROR_ADD_PARENT_INFO, ERROR_CLONE_TRACK, ERROR_GET_INPUT_PIPELINE,
			// ERROR_GET_TRACK_ID and ERROR_GET_ELIGIBLE_STEP. One row per key, worded for both.
			{ JL.debugger(ERROR_UPDATE_STEP_START),
					"Error: {0} Updating step start or step parent for ids {1} {2}." },
			{ JL.debugger(UPDATE_STEP_END), "Updating step end for processid {0} stepid {1} status {2}." },
			{ JL.debugger(ERROR_UPDATE_STEP_END),
					"Error: {0} Updating step end or cloning track flags." },
			{ JL.debugger(UPDATE_STEP_STATUS), "Updating step status for processid {0} stepid {1} status {2}." },
			{ JL.debugger(ERROR_UPDATE_STEP_STATUS),
					"Error: {0} Updating step status for processid {1} stepid {2} status {3}." },
			{ JL.debugger(CLEANUP_INSTANCE), "Deleting instance for processid {0}." },
			{ JL.debugger(ERROR_CLEANUP_INSTANCE), "Error: {0} Retrieving trackid or deleting instance for processid {1}." },
			{ JL.debugger(CLEANUP_DB), "Cleanup on database was running." },
			{ JL.debugger(GET_DEBUGSTATUS), "Retrieving debug status for processid {0}." },
			{ JL.debugger(ERROR_GET_DEBUGSTATUS), "Error: {0} Retrieving eligible step or debug status for {1}." },
			{ JL.debugger(ADD_PARENT_INFO), "Set processid {0} stepid {1} parent to parent process id {2} parent step id {3}." },

			{ JL.debugger(CLONE_TRACK), "Clone flags from track {0} to track {1}." },
			{ JL.debugger(GET_INPUT_PIPELINE), "Retrieving input pipeline for process {0} for step {1} from database." },
			{ JL.debugger(GET_TRACK_ID), "Retrieving trackid for process {0} for step {1} from database." },
			{ JL.debugger(GET_ELIGIBLE_STEP), "Retrieving eligible step for process {0} step {1}" },
			{ JL.debugger(UPD_STEP_ERRORTRACE),
					"Updating error stack trace for process {0} step {1} loopIter {2} stepIter {3} subprocessId {4}" },
			{ JL.debugger(ERROR_UPD_STEP_ERRORTRACE),
					"Error: {0} Updating error stack trace for process {1} step {2} loopIter {3} stepIter {4} subprocessId {5}" },
			{ JL.debugger(GET_ERROR_TRACE),
					"Error: {0} Error retrieving error stack trace for process {1} step {2}" },
			{ JL.debugger(GET_ATTACHEDTO_STEPS),
					"Retrieving step id for process id: {0} target step id: {0}" },
			{ JL.debugger(ERROR_GET_ATTACHEDTO_STEPS),
					"Error: {0} Retrieving step id for process id: {1} target step id: {2}" },
			{ JL.debugger(CLEANUP_DEBUGSTEP_ISELIGIBLE),
					"Cleaning up is eligible status for process id: {0} subprocessid: {1}" },
			{ JL.debugger(ERROR_CLEANUP_DEBUGSTEP_ISELIGIBLE),
					"Error: {0} Cleaning up is eligible status for process id: {1} subprocessid: {2}" },
			{ JL.debugger(GET_RUNNING_CAF_STEPS),
					"Looking up running CAF steps for run id: {0}" },
			{ JL.debugger(ERROR_GET_RUNNING_CAF_STEPS),
					"Error: {0} Looking up running CAF steps for run id: {1}" },
			{ JL.debugger(CONTROLLER_START_DEBUG), "DebugController Starting debugger session with process id: {0} model: {1} parent id: {2}" },
			{ JL.debugger(CONTROLLER_ADD_RUN), "DebugController Adding new run with process id: {0} model: {1} parent id: {2}" },
			{ JL.debugger(CONTROLLER_START_DEBUG_CONTAINER), "DebugController Starting debugger container with process id: {0} parent id: {1}" },
			{ JL.debugger(CONTROLLER_ADDSTEP_CURRENTTRACK), "DebugController Adding step to current track with process id: {0} parent id: {1} stepid: {2}" },
			{ JL.debugger(CONTROLLER_ADDSTEP_NEWTRACK), "DebugController Adding step to new track with process id: {0} parent id: {1} stepid: {2}" },
			{ JL.debugger(CONTROLLER_LOGPROCESSSTATUS), "DebugController Log process status process id: {0} start time: {1} end time: {2} status {3}" },
			{ JL.debugger(CONTROLLER_LOGSTEPSTATUS), "DebugController Log step status process id: {0} step: {1} loop iter: {2} step iter: {2} start time: {3} end time: {4} status {5}" },
			// 2007 is both CONTROLLER_GETRUNID and CONTROLLER_ADDING_RUN_TOSERVER: one row.
			{ JL.debugger(CONTROLLER_GETRUNID), "DebugController Get run id or add run to server: {0}" },

			{ JL.debugger(RUN_ADDSTEP_CURRENTTRACK), "DebugRun Adding step to current track with process id: {0}  stepid: {1} loopIter: {2} stepIter {3} parent: {4}, parent step: {5} source pid: {6} source stepid: {7}" },
			{ JL.debugger(RUN_CREATING_NEWSTEP_FORTRACK), "DebugRun Creating step for current track with process id: {0}  stepid: {1} " },
			{ JL.debugger(RUN_TRACKIDS), "DebugRun get TrackIds Source trackId: {0}  Target trackId: {1} " },
			{ JL.debugger(RUN_ADDSTEP_NEWTRACK), "DebugRun Adding step to current track with process id: {0}  stepid: {1} loopIter: {2} stepIter {3} parent: {4}, parent step: {5} source pid: {6} source stepid: {7}" },
			{ JL.debugger(RUN_SHOULD_STEP_STOP), "DebugRun Checking if step should stop with process id: {0}  stepid: {1} " },
			{ JL.debugger(RUN_GOFLAG_FALSE), "DebugRun GoFlag was false hasBreakpoint: {0} hasUserStop: {1}" },
			{ JL.debugger(RUN_SET_GOFLAG_FALSE), "DebugRun Setting go flag to false" },
			{ JL.debugger(RUN_SET_GOFLAG_TRUE), "DebugRun Setting go flag to true" },
			{ JL.debugger(RUN_STEPSTOP_EVAL), "DebugRun Evaluating step stop for process id: {0} step id: {1} shouldStop: {2}" },
			{ JL.debugger(RUN_ELIGIBLESTEPS), "DebugRun Eligible Steps: {0}" },
			{ JL.debugger(RUN_GOTSTEP), "DebugRun step retrieved: {0}" },




			{ JL.debugger(ERROR_ADDING_STEPTOTRACK),"Error: {0} Error adding step to track with process id: {1} model: {2} step id: {3}" },
			{ JL.debugger(ITERATION_ERROR),"Error in retrieving iteration for step." },
			{ JL.debugger(DEBUG_LOG_ERROR),"Error: {0} Error in logging step for debug status pid: {1} stepid: {2}." },
			{ JL.debugger(STACK_RETRIEVAL_ERROR_FOR_DEADPATH),"Error: {0} Error in retrieving process stack for deadpath handling pid: {1}." },
			{ JL.debugger(ERROR_STORING_DEBUGCONTEXT),"Error: {0} Error in storing debug context pid: {1} sid: {2}." }




			};

	// **************************************************************************
	// ******** getContents ********
	// **************************************************************************
	protected Object[][] getContents() {
		// Returns the shared static array itself, not a copy, so writing into it would change the
		// messages for every user of this class.
		return CONTENTS;
	}
}
