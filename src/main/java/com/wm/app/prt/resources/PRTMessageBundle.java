package com.wm.app.prt.resources;

import com.wm.app.prt.resources.logging.JL;
import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle of the process runtime. General messages (server start, models, storage upkeep,
 * transports, listeners, health checks) are keyed with JL.general and execution messages (one
 * process instance) with JL.execution, so the same number can mean different things in the two
 * groups. The comment above a row lists the arguments its callers pass, in placeholder order.
 * MessageLogger's exception methods put the exception message first, in {0}. Texts avoid the
 * single quote, which MessageFormat treats as an escape.
 */
public class PRTMessageBundle extends B2BListResourceBundle {
	// **************************************************************************
	// ******** Contents ********
	// **************************************************************************
	private static final Object CONTENTS[][] = {
			// **************************************************************************
			// ******** General messages ********
			// **************************************************************************
			// Exceptions: class name; stack trace or exception message
			{ JL.general(2), "Exception: {0}" },
			{ JL.general(3), "Exception details: {0}" },

			// Audit: document, field, path
			{ JL.general(26), "Logged field {1} of document {0} has no value at {2}, so it is not logged." },
			// value class, field type, value
			{ JL.general(28), "Cannot log the value {2} of class {0} as a logged field of type {1}." },
			// error, audit record
			{ JL.general(31), "Could not publish the audit record {1}: {0}" },
			// error
			{ JL.general(35), "Could not register the audit logger of the process runtime: {0}" },
			{ JL.general(38), "Could not get the audit runtime, so the audit record is dropped: {0}" },

			// Events: error
			{ JL.general(59), "Could not send the process event: {0}" },

			// Models: package; file; error, path; count, package; fragment id; file name; package, file; folder;
			// error, model id, version
			{ JL.general(80), "Reading the process models of package {0}." },
			{ JL.general(83), "Reading process fragment file {0}." },
			{ JL.general(84), "Could not load process fragment {1}: {0}" },
			{ JL.general(86), "Removing {0} process fragments that are no longer in package {1}." },
			{ JL.general(87), "Could not read process fragment file {1}: {0}" },
			{ JL.general(88), "Removing process fragment {0}." },
			{ JL.general(89), "Deleting process fragment file {0}." },
			{ JL.general(90), "Adding process fragment file {1} to package {0}." },
			{ JL.general(91), "Could not create the process fragment folder {0}, so the fragment is not saved." },
			{ JL.general(92), "Could not store the definition of model {1} version {2} for diagnostic data: {0}" },

			// Transports: protocol, destination, document type; protocol, document type
			{ JL.general(158), "Sending {2} by {0} to {1}." },
			{ JL.general(162), "Sending {1} by {0} with no destination." },

			// Published input documents: trigger, document type; model id, document type; error,
			// document type, trigger; model id, document name, step id; error, trigger, document type; error,
			// document uuid, process id
			{ JL.general(100), "The document of type {1} from trigger {0} starts or joins no process." },
			{ JL.general(101), "Model {0} is disabled, so the document of type {1} is not dispatched to it." },
			{ JL.general(102), "Could not dispatch the document of type {1} from trigger {2}: {0}" },
			{ JL.general(103), "Document {1} for step {2} of model {0} is not correlated to a process, so it is not dispatched." },
			{ JL.general(104), "Could not subscribe trigger {1} to document type {2}: {0}" },
			{ JL.general(105), "Could not record document {1}, taken by process {2}, for duplicate detection: {0}" },

			// Partner documents: model id; error; document id, document type, conversation id
			// (and model id for 243); conversation id, process id
			{ JL.general(178), "Model {0} is disabled, so the business document is not dispatched to it." },
			{ JL.general(232), "Could not evaluate the business document filter, so the model does not match: {0}" },
			{ JL.general(235), "Dispatching business document {0} of type {1}, conversation {2}." },
			{ JL.general(242), "No process expects business document {0} of type {1}, conversation {2}. It goes to the unhandled document services." },
			{ JL.general(243), "Business document {0} of type {1}, conversation {2}, is not expected by model {3}." },
			{ JL.general(244), "Starting or joining process {1} for conversation {0}." },

			// Storage upkeep: error; seconds; (none); (none); milliseconds; (none); seconds; (none);
			// error; seconds; (none); lock id, attempt, maximum attempts
			{ JL.general(512), "Storage cleanup error: {0}" },
			{ JL.general(513), "The storage cleaner runs every {0} seconds." },
			{ JL.general(514), "Cleaning up the ProcessEngine database with its stored procedure." },
			{ JL.general(515), "Cleaning up the ProcessEngine database with SQL statements." },
			{ JL.general(517), "Storage cleanup finished in {0} ms." },
			{ JL.general(518), "The ProcessEngine database is not available." },
			{ JL.general(519), "Completed process instances are removed after {0} seconds." },
			{ JL.general(520), "The storage cleaner is disabled because its interval is not above 0." },
			{ JL.general(521), "The storage cleaner could not get its lock and skips this run: {0}" },
			{ JL.general(522), "Failed process instances are removed after {0} seconds." },
			{ JL.general(523), "Failed process instances are never removed." },
			{ JL.general(527), "Storage lock {0} is held elsewhere. Attempt {1} of {2}." },

			// Messaging: error
			{ JL.general(831), "Could not create the process engine topics on the messaging server: {0}" },
			{ JL.general(832), "Could not grant the client group access to the process engine topics: {0}" },

			// Form listeners. The exception methods put the error in {0}, then model id and form or
			// repository name.
			{ JL.general(850), "Model {0} listens for form {2} at {1}." },
			{ JL.general(851), "Form listener error for model {1}, form or repository {2}: {0}" },
			{ JL.general(852), "Could not remove the form listener {2} of model {1}: {0}" },
			{ JL.general(853), "Form {1} of model {0} names no known form repository, so it gets no listener." },
			{ JL.general(854), "Model {0} no longer listens at {1} for {2}." },
			{ JL.general(855), "Could not add the form listener of form {2} for model {1}: {0}" },
			{ JL.general(856), "Could not connect to form repository {2}: {0}" },
			{ JL.general(857), "Model {0} listens for a different document type than the models already on this listener: {1}" },
			{ JL.general(858), "Could not register the form listener ports: {0}" },
			// null, document type, path
			{ JL.general(859), "Document type {1} does not exist, so form file {2} is skipped." },
			// path, template, document type, document
			{ JL.general(860), "Form file {0} of template {1} was converted to a document of type {2} and published." },
			{ JL.general(861), "Could not restart the form listener of form {2} for model {1}: {0}" },
			{ JL.general(862), "The form repository has no form document types." },
			{ JL.general(863), "The stored password of repository {2} can no longer be read. Enter the password again." },
			// form name; model id, path, form name
			{ JL.general(864), "The form listener of {0} is not restarted because its models are disabled." },
			{ JL.general(865), "Model {0} uses the listener already at {1} for form {2}." },

			// Quality of service: (none); (none); (none); model id, minimum level
			{ JL.general(902), "The logging level must be a number from 1 to 5." },
			{ JL.general(903), "The log transitions setting must be true or false." },
			{ JL.general(907), "The resubmission setting must be true or false." },
			{ JL.general(910), "The logging level of model {0} must be at least {1}." },

			// Business calendars: timeout; calendar alias; (none)
			{ JL.general(1200), "Business timeout {0} does not have the form days:hours:minutes." },
			{ JL.general(1201), "Business calendar {0} was not found." },
			{ JL.general(1202), "No evaluator is available for the business calendar." },

			// Timer thread: error
			{ JL.general(1311), "The timer thread was interrupted: {0}" },

			// Monitoring collector: (none); error; error
			{ JL.general(1600), "Logging to the monitoring collector is disabled." },
			{ JL.general(1601), "Could not connect to the monitoring collector: {0}" },
			{ JL.general(1602), "Could not stop the monitoring collector: {0}" },

			// Health check: message sources and check names
			{ JL.general(1758), "Monitoring collector" },
			{ JL.general(1759), "Business calendars" },
			{ JL.general(1760), "Messaging" },
			{ JL.general(1761), "Restart of stored timers" },
			{ JL.general(1762), "Messaging push" },
			{ JL.general(1763), "Storage" },
			{ JL.general(1764), "Form listener" },
			{ JL.general(1775), "Control triggers" },
			{ JL.general(1776), "ProcessEngine database" },
			{ JL.general(1777), "ProcessAudit database" },
			// Health check results: trigger name; required version, current version
			{ JL.general(1765), "No business calendars are configured." },
			{ JL.general(1766), "Business calendars are configured, but their library is not initialized." },
			{ JL.general(1771), "Trigger {0} is not enabled." },
			{ JL.general(1773), "The ProcessEngine database is not available." },
			{ JL.general(1774), "The ProcessAudit database is not available." },
			{ JL.general(1779), "No monitoring collector URL is configured." },
			{ JL.general(1780), "The monitoring collector is configured but not connected." },
			{ JL.general(1781), "The ProcessEngine database must be at version {0} or later, but it is at version {1}." },
			{ JL.general(1782), "The ProcessAudit database must be at version {0} or later, but it is at version {1}." },
			{ JL.general(1784), "The cache of failed audit records is not usable." },
			{ JL.general(1785), "Failed audit records are waiting in the cache." },

			// Content repositories: error, null, repository name
			{ JL.general(1800), "Could not read the settings of content repository {2}: {0}" },

			// Instance logs: error
			{ JL.general(1901), "Could not check whether instance logging is enabled for the model: {0}" },

			// **************************************************************************
			// ******** Execution messages ********
			// **************************************************************************
			// Exceptions: class name
			{ JL.execution(2), "Exception: {0}" },

			// Monitoring collector and audit: error, process id, operation; error, process id;
			// error, process id, step id, operation or error
			{ JL.execution(34), "Could not send process operation {2} of process {1} to the monitoring collector: {0}" },
			{ JL.execution(36), "Could not get the model of process {1}: {0}" },
			{ JL.execution(39), "Could not send step record {3} of step {2} in process {1} to the monitoring collector: {0}" },

			// Transitions: process id, source step, target step (error first for 57)
			{ JL.execution(55), "Process {0}: transition from step {1} to step {2}." },
			{ JL.execution(57), "Process {1}: could not build the transition event from step {2} to step {3}: {0}" },
			{ JL.execution(60), "Process {0}: dead path transition from step {1} to step {2}." },

			// Monitoring events: error, process id, step id or null (not shown); process id, step
			// id when step related, event document
			{ JL.execution(61), "Process {1}: could not publish a monitoring event: {0}" },
			{ JL.execution(62), "Process {0}: process change event {1}" },
			{ JL.execution(63), "Process {0}: change event of step {1}: {2}" },
			{ JL.execution(64), "Process {0}: loop change event of step {1}: {2}" },
			{ JL.execution(65), "Process {0}: transition event of step {1}: {2}" },
			{ JL.execution(66), "Process {0}: custom ID event {1}" },
			{ JL.execution(67), "Process {0}: log message event {1}" },
			{ JL.execution(68), "Process {0}: process error event {1}" },
			{ JL.execution(69), "Process {0}: error event of step {1}: {2}" },

			// Instances and steps: process id, model id, model version, start step; process id,
			// change, track count; process id, model id; process id, model id, status; process id,
			// step id (and iteration, taken transitions); error, process id, step id; process id,
			// step id; process id, status, step id, event type; error, process id, step id; process
			// id, step id, retry maximum; process id, model id; process id; process id, version;
			// process id, step id, document name
			{ JL.execution(100), "Process {0}: started, model {1} version {2}, at step {3}." },
			{ JL.execution(101), "Process {0}: live track count changed by {1} to {2}." },
			{ JL.execution(102), "Process {0} of model {1} completed." },
			{ JL.execution(103), "Process {0} of model {1} failed, status {2}." },
			{ JL.execution(104), "Process {0}: step {1} waits for its join." },
			{ JL.execution(105), "Process {0}: step {1} runs, iteration {2}." },
			{ JL.execution(106), "Process {0}: step {1} ended, iteration {2}, with {3} live transitions." },
			{ JL.execution(107), "Process {1}: step {2} failed: {0}" },
			{ JL.execution(108), "Process {0}: step {1} was reached by dead paths only, so it does not run." },
			{ JL.execution(109), "Process {0}: the join of step {1} cannot be satisfied." },
			{ JL.execution(110), "Process {0} is {1}, so event {3} for step {2} is not run." },
			{ JL.execution(111), "Process {1}: could not dispatch the event for step {2}, so the process fails: {0}" },
			{ JL.execution(112), "Process {0}: step {1} was entered more than {2} times after its first." },
			{ JL.execution(113), "Process {0} is not started: model {1} is disabled." },
			{ JL.execution(114), "Process {0} was interrupted." },
			{ JL.execution(115), "Process {0} is marked to change to model version {1}." },
			{ JL.execution(116), "Process {0}: step {1} does not publish output document {2}: it is missing or its condition does not hold." },

			// Timers: error, process id, step id or PROCESS; process id, step id or PROCESS,
			// expiry time
			{ JL.execution(122), "Process {1}: could not handle the timeout of {2}: {0}" },
			{ JL.execution(124), "Process {0}: timer of {1} set to expire at {2}." },

			// Step threads: process id, step id
			{ JL.execution(140), "Process {0}: stopped the service thread of step {1}." },

			// Subprocesses and call activities: process id, step id, subprocess id (and model id)
			{ JL.execution(141), "Process {0}: step {1} started subprocess {2} of model {3}." },
			{ JL.execution(142), "Process {0}: subprocess {2} returned to step {1}, error: {3}." },
			{ JL.execution(143), "Process {0}: step {1} no longer waits for subprocess {2}, so its return is dropped." },

			// Message and signal boundary events: process id, step id, boundary event id, document name
			{ JL.execution(144), "Process {0}: step {1} is not active, so its boundary event {2} drops document {3}." },

			// Timers: process id (and step id)
			{ JL.execution(147), "Process {0}: the process has no timeout." },
			{ JL.execution(148), "Process {0}: step {1} has no join timeout." },
			{ JL.execution(149), "Process {0}: step {1} has no step timeout." },

			// Instance control: process id; process id, parked steps run; process id, step id; old
			// process id, new process id, step id; error, process id; process id, status, change
			{ JL.execution(160), "Process {0} was suspended." },
			{ JL.execution(161), "Process {0} was resumed, and {1} parked steps were dispatched again." },
			{ JL.execution(162), "Process {0} was stopped." },
			{ JL.execution(163), "Process {0} is restarted at step {1}." },
			{ JL.execution(164), "Process {0} is resubmitted as {1} at step {2}." },
			{ JL.execution(165), "Process {1} was not changed with its model: {0}" },
			{ JL.execution(166), "Process {0} is {1}, so it is not {2}." },

			// Partner profiles: error, profile id (and field)
			{ JL.execution(254), "Could not read partner profile {1}: {0}" },
			{ JL.execution(257), "Could not read extended field {2} of partner profile {1}: {0}" },

			// Correlation: process id, step id, service or field (error first for 307)
			{ JL.execution(300), "Process {0}: step {1} correlates the document with service {2}." },
			{ JL.execution(303), "Process {0}: step {1} correlates the document as a business document." },
			{ JL.execution(305), "Process {0}: the document for step {1} is correlated to this process." },
			{ JL.execution(307), "Process {1}: correlation service {3} of step {2} failed: {0}" },
			{ JL.execution(318), "Process {0}: step {1} correlates the document with field {2}." },

			// Timeouts and joins: process id (and step id)
			{ JL.execution(431), "Process {0}: handling the join timeout of step {1}." },
			{ JL.execution(432), "Process {0}: handling the timeout of step {1}." },
			{ JL.execution(433), "Process {0}: handling the process timeout." },
			// error, process id, step id
			{ JL.execution(434), "Process {1}: could not build the pipeline of step {2}: {0}" },
			// process id, step id, event type count, event types, join expression, join state
			{ JL.execution(435), "Process {0}: evaluating the join of step {1} with {2} event types {3}, expression {4}, state {5}." },
			// process id, step id, join result
			{ JL.execution(439), "Process {0}: join result of step {1}: {2}" },
			// process id, step id, count
			{ JL.execution(440), "Process {0}: step {1} drops {2} events not used by its join." },
			{ JL.execution(448), "Process {0}: setting the relative join timeout of step {1}." },
			{ JL.execution(449), "Process {0}: setting the relative timeout of step {1}." },
			{ JL.execution(450), "Process {0}: setting the relative process timeout." },
			{ JL.execution(451), "Process {0}: the absolute timeout of {1} is not scheduled." },

			// Service retries: error, process id, step id, attempt, retries, interval in ms;
			// process id, step id, service; process id, step id
			{ JL.execution(531), "Process {1}: the service of step {2} failed with a transient error, attempt {3} of {4} retries, next try in {5} ms: {0}" },
			{ JL.execution(533), "Process {0}: service {2} of step {1} still fails after all retries." },
			{ JL.execution(534), "Process {0}: the service of step {1} is not retried because the server thread pool is at its limit." },

			// Case steps: process id with iteration
			{ JL.execution(911), "Process {0} is no longer running, so the case callback is ignored." },

			// Timers: process id, step id or PROCESS; process id; process id, step id; error,
			// process id, step id or null (not shown, the error names it)
			{ JL.execution(1300), "Process {0}: no expiry could be computed for {1}, so no timer is set." },
			{ JL.execution(1301), "Process {0}: the process timer expired." },
			{ JL.execution(1302), "Process {0}: the timer of step {1} expired." },
			{ JL.execution(1303), "Process {0}: the join timer of step {1} expired." },
			{ JL.execution(1309), "Process {0}: stopping the timer of step {1}." },
			{ JL.execution(1312), "Process {1}: a timeout expired and there is no timeout or error transition, so the process fails: {0}" },

			// Instance logs: error, process id
			{ JL.execution(1900), "Could not open the instance log file of process {1}: {0}" },

			// User tasks: process id, control action; error, process id
			{ JL.execution(2000), "Process {0}: sending task control {1}." },
			{ JL.execution(2001), "Process {1}: task control failed: {0}" }
	};

	// **************************************************************************
	// ******** getContents ********
	// **************************************************************************
	protected Object[][] getContents() {
		// The array itself is returned, not a copy, so nothing may write into it. Keys must be
		// unique across both groups. The JL.general and JL.execution prefixes keep equal numbers
		// apart: general(2) is "prt.general.2" and execution(2) is "prt.execution.2", two separate
		// rows.
		return CONTENTS;
	}
}
