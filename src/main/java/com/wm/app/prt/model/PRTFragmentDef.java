package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One fragment of a process model: the steps one logical server runs, with the model's identity,
 * triggers, quality of service and process-level transitions and timeouts. Steps are kept in the
 * order they were added; every step added or decoded is tied to this fragment and completed.
 */
public class PRTFragmentDef implements IDataCodable {

	/** logical server (fragment) id, e.g. "Server1" */
	public String fragmentId;
	/** package the fragment was deployed with */
	public String packageName;

	/** trigger that receives the transitions of this fragment */
	public String triggerName;
	/** trigger that receives the published documents of this fragment, if any */
	public String inputTriggerName;
	/** documents and transitions travel over JMS instead of the native transport */
	public boolean usesJMS = false;

	// quality of service as deployed; the defaults are those of QualityOfService
	public int logLevel = ModelConstants.LOG_ACTIVITIES_AND_EVENTS;
	public int eventLoggingLevel = 0;
	public int minimumLogLevel = ModelConstants.LOG_NONE;
	public boolean logTransitions = true;
	public boolean volatileTracking = true;
	public boolean volPTE = true;
	public boolean synch = true;

	// partner documents (content mapping)
	public boolean cmSynch = false;
	public String focalRole;

	public PRTUserPropertiesDef userProps;
	/** process-level error transition, used when neither the step nor its container has one */
	public PRTTransitionOutputDef error;
	/** process-level timeout transition, used when the step has none */
	public PRTTransitionOutputDef timeout;

	private String modelId;
	private String modelVersion;
	private String modelName;
	/** format version of the fragment; below 2 only "and" joins synchronize */
	private int version = 1;

	private String businessCalendarAlias;
	private long processTimeoutMs;
	private String processTimeoutExpr;
	private String processTimeoutType;
	private String processTimeoutBusiness;

	private boolean escalateUnhandledFailures = true;
	private boolean failedNotEscalatedConsideredComplete = false;
	private boolean failedNotEscalatedConsideredRunning = true;

	/** steps by step id, in the order they were added */
	private Map<String, BaseStep> steps = new LinkedHashMap<String, BaseStep>();

	//----------- identity -----------//

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	/**
	 * The model version, ModelConstants.DFLT_MODEL_VERSION when none was given.
	 */
	public String getModelVersion() {
		return modelVersion != null ? modelVersion : ModelConstants.DFLT_MODEL_VERSION;
	}

	public String getModelName() {
		return modelName;
	}

	/**
	 * A new identifier on each call, since ModelIdentifier is mutable.
	 */
	public ModelIdentifier getModelIdentifier() {
		return new ModelIdentifier(getModelId(), getModelVersion());
	}

	public int getVersion() {
		return version;
	}

	public String getInputTriggerName() {
		return inputTriggerName;
	}

	/** The trigger the fragment's published input documents are subscribed on: its input trigger, else its trigger. */
	public String getSubscriptionTriggerName() {
		return inputTriggerName != null ? inputTriggerName : triggerName;
	}

	//----------- process settings -----------//

	public String getBusinessCalendarAlias() {
		return businessCalendarAlias;
	}

	public long getProcessTimeoutMs() {
		return processTimeoutMs;
	}

	public String getProcessTimeoutExpr() {
		return processTimeoutExpr;
	}

	/**
	 * "relative", "absolute" or null when the process has no timeout.
	 */
	public String getProcessTimeoutType() {
		return processTimeoutType;
	}

	public String getProcessTimeoutBusiness() {
		return processTimeoutBusiness;
	}

	public boolean escalateUnhandledFailures() {
		return escalateUnhandledFailures;
	}

	public boolean isFailedNotEscalatedConsideredComplete() {
		return failedNotEscalatedConsideredComplete;
	}

	public boolean isFailedNotEscalatedConsideredRunning() {
		return failedNotEscalatedConsideredRunning;
	}

	//----------- steps -----------//

	/**
	 * Adds (or replaces, by step id) a step, ties it and its boundary events to this fragment and
	 * completes their definitions. Configure the step before adding it.
	 */
	public void addStep(BaseStep step) {
		// A step whose id is already present replaces the old one but keeps its place in the
		// order, since re-putting a LinkedHashMap key does not move it.
		steps.put(step.getStepId(), step);
		// Completion works from the step's boundary events and inputs as they are now, so events
		// or inputs added later are neither tied nor indexed.
		complete(step);
	}

	/**
	 * The step with this id, null for a null or unknown id. Boundary events are not steps here.
	 */
	public BaseStep getStep(String sid) {
		return sid == null ? null : steps.get(sid);
	}

	/**
	 * Like getStep, but also finds a boundary event by its own step id.
	 */
	public BaseStep findStep(String sid) {
		BaseStep step = getStep(sid);
		// A top-level step wins over a boundary event with the same id, and a null id returns null
		// without scanning.
		if (step != null || sid == null)
			return step;
		// Scans every step's boundary events in step order, and the first event with the id wins.
		for (BaseStep s : steps.values()) {
			List<BoundaryEvent> events = s.getBoundaryEvents();
			if (events != null) {
				for (BoundaryEvent evt : events) {
					if (sid.equals(evt.getStepId()))
						return evt;
				}
			}
		}
		return null;
	}

	public List listStepIds() {
		// A copy, so changing the list does not change the fragment's steps.
		return new ArrayList<String>(steps.keySet());
	}

	public Collection getSteps() {
		return new ArrayList<BaseStep>(steps.values());
	}

	public boolean hasUserTaskSteps() {
		for (BaseStep step : steps.values()) {
			if (step instanceof UserTask)
				return true;
		}
		return false;
	}

	/**
	 * Derived state that a step and its boundary events need and that only the fragment can give:
	 * the fragment itself, the completed definition (logSid, lock and queue flags), the message
	 * boundary inputs keyed as BaseStep.setIData keys them, and the signal flag of eForm inputs of
	 * signal catch events.
	 */
	private void complete(BaseStep step) {
		// Each definition is tied to this fragment before its completeStepDef runs, and the
		// boundary events are completed before the step itself.
		step.setFrag(this);
		List<BoundaryEvent> events = step.getBoundaryEvents();
		if (events != null) {
			for (BoundaryEvent evt : events) {
				evt.setFrag(this);
				evt.completeStepDef();
				if (evt instanceof IMessageCatch) {
					IMessageCatch mc = (IMessageCatch) evt;
					// Two message boundary events with the same doc type and filter share a key,
					// so the later one replaces the earlier.
					step.pubDocBoundaryInputs.put(mc.getDocType() + ":" + mc.getFilter(), evt);
				}
			}
		}
		step.completeStepDef();
		// Runs after completeStepDef and touches only eForm inputs, not other published document
		// inputs.
		if (step instanceof StartSignalEvent || step instanceof IntermediateCatchSignalEvent) {
			for (Object in : step.getPublishedDocInputs()) {
				if (in instanceof PRTEFormInputDef)
					((PRTEFormInputDef) in).setIsSignal(true);
			}
		}
	}

	//----------- indexes -----------//

	/**
	 * Published documents: "docType:filter" (filter "" when none) to the ids of the steps that
	 * take that document, as an input or through a message or signal boundary event they hold.
	 * ModelIndexer.getStepsForDoc looks keys up as dtd+":"+filter and splits them at the second ':'.
	 */
	public Map getPublishedDocIndex() {
		Map<String, List<String>> index = new HashMap<String, List<String>>();
		for (BaseStep step : steps.values()) {
			for (Object o : step.getPublishedDocInputs()) {
				// Every published document input must be a PRTPublishedDocInputDef, or this cast
				// throws ClassCastException.
				PRTPublishedDocInputDef in = (PRTPublishedDocInputDef) o;
				addToIndex(index, in.docType, in.filter, step.getStepId());
			}
			List<BoundaryEvent> events = step.getBoundaryEvents();
			if (events != null) {
				for (BoundaryEvent evt : events) {
					if (evt instanceof IMessageCatch)
						addToIndex(index, ((IMessageCatch) evt).getDocType(), ((IMessageCatch) evt).getFilter(), step.getStepId());
				}
			}
		}
		return index;
	}

	private static void addToIndex(Map<String, List<String>> index, String docType, String filter, String sid) {
		// Inputs without a doc type are left out of the index.
		if (docType == null)
			return;
		// For example, doc type "orders:PO" with filter "%qty% > 5" gives "orders:PO:%qty% > 5",
		// and with no filter it gives "orders:PO:".
		String key = docType + ":" + (filter == null ? "" : filter);
		List<String> sids = index.get(key);
		if (sids == null) {
			sids = new ArrayList<String>();
			index.put(key, sids);
		}
		// A step that takes the same document both as an input and through a boundary event is
		// listed once.
		if (!sids.contains(sid))
			sids.add(sid);
	}

	/**
	 * Business documents: "docTypeId:filter" (filter "" when none) to String[] { stepId, filter }.
	 * ModelIndexer.add splits the key at its first ':' into doc type and filter, and
	 * getStepsForBizDoc hands element [1] on as element [4], which TNDispatcher.matchBizDoc
	 * evaluates as the filter. One step per key and fragment: a start step wins over a later one.
	 */
	public Map getBizDocIndex() {
		Map<String, String[]> index = new HashMap<String, String[]>();
		for (BaseStep step : steps.values()) {
			for (Object o : step.getBizDocInputs()) {
				PRTBizDocInputDef in = (PRTBizDocInputDef) o;
				if (in.docType == null)
					continue;
				// For example, doc type id "DT1" with no filter gives "DT1:", while element [1] of
				// the value stays null.
				String key = in.docType + ":" + (in.filter == null ? "" : in.filter);
				String[] old = index.get(key);
				// old[0] is always an id taken from steps, so getStep finds it. The first step in
				// order keeps the key, except that a start step replaces a non-start one. Between
				// two start steps the first one stays.
				if (old == null || (step.getIsStart() && !getStep(old[0]).getIsStart()))
					index.put(key, new String[] { step.getStepId(), in.filter });
			}
		}
		return index;
	}

	/**
	 * eForm inputs: repository name (the input's friendly name, "cspName;listener" for a CSP
	 * listener) to its PRTEFormInputDef, as ListenerManager.addListeners and removeListeners read
	 * it. Inputs without a repository name are left out.
	 */
	public Map getEFormIndex() {
		Map<String, PRTEFormInputDef> index = new HashMap<String, PRTEFormInputDef>();
		for (BaseStep step : steps.values()) {
			for (Object o : step.getPublishedDocInputs()) {
				if (o instanceof PRTEFormInputDef) {
					PRTEFormInputDef in = (PRTEFormInputDef) o;
					// Inputs with a null or empty repository name are skipped, and a later input
					// with the same name replaces an earlier one.
					if (ModelUtils.neitherNullNorEmpty(in.getRepoCFG()))
						index.put(in.getRepoCFG(), in);
				}
			}
		}
		return index;
	}

	/**
	 * Id of the first StartNoneEvent step of this fragment, null if it has none.
	 */
	public String getStartNoneEventId() {
		// With several StartNoneEvent steps, the first in step order is chosen.
		for (BaseStep step : steps.values()) {
			if (step instanceof StartNoneEvent)
				return step.getStepId();
		}
		return null;
	}

	//----------- IDataCodable -----------//

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor dataCur = data.getCursor();
		IDataUtil.put(dataCur, "fragmentId", fragmentId);
		IDataUtil.put(dataCur, "modelId", modelId);
		// Codes the raw field, not getModelVersion, so a missing version stays null after decoding
		// instead of becoming the default.
		IDataUtil.put(dataCur, "modelVersion", modelVersion);
		IDataUtil.put(dataCur, "modelName", modelName);
		IDataUtil.put(dataCur, "packageName", packageName);
		// Numbers and booleans are coded as text. setIData accepts that text as well as Number and
		// Boolean values.
		IDataUtil.put(dataCur, "version", Integer.toString(version));
		IDataUtil.put(dataCur, "triggerName", triggerName);
		IDataUtil.put(dataCur, "inputTriggerName", inputTriggerName);
		IDataUtil.put(dataCur, "usesJMS", usesJMS ? "true" : "false");
		IDataUtil.put(dataCur, "logLevel", Integer.toString(logLevel));
		IDataUtil.put(dataCur, "eventLoggingLevel", Integer.toString(eventLoggingLevel));
		IDataUtil.put(dataCur, "minimumLogLevel", Integer.toString(minimumLogLevel));
		IDataUtil.put(dataCur, "logTransitions", logTransitions ? "true" : "false");
		IDataUtil.put(dataCur, "volatileTracking", volatileTracking ? "true" : "false");
		IDataUtil.put(dataCur, "volPTE", volPTE ? "true" : "false");
		IDataUtil.put(dataCur, "synch", synch ? "true" : "false");
		IDataUtil.put(dataCur, "cmSynch", cmSynch ? "true" : "false");
		IDataUtil.put(dataCur, "focalRole", focalRole);
		IDataUtil.put(dataCur, "userProps", userProps);
		IDataUtil.put(dataCur, "error", error);
		IDataUtil.put(dataCur, "timeout", timeout);
		IDataUtil.put(dataCur, "businessCalendarAlias", businessCalendarAlias);
		IDataUtil.put(dataCur, "processTimeoutMs", Long.toString(processTimeoutMs));
		IDataUtil.put(dataCur, "processTimeoutExpr", processTimeoutExpr);
		IDataUtil.put(dataCur, "processTimeoutType", processTimeoutType);
		IDataUtil.put(dataCur, "processTimeoutBusiness", processTimeoutBusiness);
		IDataUtil.put(dataCur, "escalateUnhandledFailures", escalateUnhandledFailures ? "true" : "false");
		IDataUtil.put(dataCur, "failedNotEscalatedConsideredComplete", failedNotEscalatedConsideredComplete ? "true" : "false");
		IDataUtil.put(dataCur, "failedNotEscalatedConsideredRunning", failedNotEscalatedConsideredRunning ? "true" : "false");
		// Steps are coded in step order, and boundary events travel inside their steps.
		IDataUtil.put(dataCur, "steps", steps.values().toArray(new BaseStep[steps.size()]));
		dataCur.destroy();
		return data;
	}

	/**
	 * Absent keys keep the current values. A "steps" entry replaces the steps, and each decoded
	 * step is tied to this fragment and completed as addStep does.
	 */
	public void setIData(IData data) {
		IDataCursor dataCur = data.getCursor();
		if (dataCur.first("fragmentId"))
			fragmentId = (String) dataCur.getValue();
		if (dataCur.first("modelId"))
			modelId = (String) dataCur.getValue();
		if (dataCur.first("modelVersion"))
			modelVersion = (String) dataCur.getValue();
		if (dataCur.first("modelName"))
			modelName = (String) dataCur.getValue();
		if (dataCur.first("packageName"))
			packageName = (String) dataCur.getValue();
		if (dataCur.first("version"))
			version = toInt(dataCur.getValue(), version);
		if (dataCur.first("triggerName"))
			triggerName = (String) dataCur.getValue();
		if (dataCur.first("inputTriggerName"))
			inputTriggerName = (String) dataCur.getValue();
		if (dataCur.first("usesJMS"))
			usesJMS = toBoolean(dataCur.getValue(), usesJMS);
		if (dataCur.first("logLevel"))
			logLevel = toInt(dataCur.getValue(), logLevel);
		if (dataCur.first("eventLoggingLevel"))
			eventLoggingLevel = toInt(dataCur.getValue(), eventLoggingLevel);
		if (dataCur.first("minimumLogLevel"))
			minimumLogLevel = toInt(dataCur.getValue(), minimumLogLevel);
		if (dataCur.first("logTransitions"))
			logTransitions = toBoolean(dataCur.getValue(), logTransitions);
		if (dataCur.first("volatileTracking"))
			volatileTracking = toBoolean(dataCur.getValue(), volatileTracking);
		if (dataCur.first("volPTE"))
			volPTE = toBoolean(dataCur.getValue(), volPTE);
		if (dataCur.first("synch"))
			synch = toBoolean(dataCur.getValue(), synch);
		if (dataCur.first("cmSynch"))
			cmSynch = toBoolean(dataCur.getValue(), cmSynch);
		if (dataCur.first("focalRole"))
			focalRole = (String) dataCur.getValue();
		if (dataCur.first("userProps"))
			userProps = (PRTUserPropertiesDef) dataCur.getValue();
		if (dataCur.first("error"))
			error = (PRTTransitionOutputDef) dataCur.getValue();
		if (dataCur.first("timeout"))
			timeout = (PRTTransitionOutputDef) dataCur.getValue();
		if (dataCur.first("businessCalendarAlias"))
			businessCalendarAlias = (String) dataCur.getValue();
		if (dataCur.first("processTimeoutMs")) {
			Object v = dataCur.getValue();
			// Same rules as toInt, on a long: a Number is taken as is, null keeps the current
			// value, and any other value is parsed after trimming.
			processTimeoutMs = v instanceof Number ? ((Number) v).longValue() : v == null ? processTimeoutMs : Long.parseLong(v.toString().trim());
		}
		if (dataCur.first("processTimeoutExpr"))
			processTimeoutExpr = (String) dataCur.getValue();
		if (dataCur.first("processTimeoutType"))
			processTimeoutType = (String) dataCur.getValue();
		if (dataCur.first("processTimeoutBusiness"))
			processTimeoutBusiness = (String) dataCur.getValue();
		if (dataCur.first("escalateUnhandledFailures"))
			escalateUnhandledFailures = toBoolean(dataCur.getValue(), escalateUnhandledFailures);
		if (dataCur.first("failedNotEscalatedConsideredComplete"))
			failedNotEscalatedConsideredComplete = toBoolean(dataCur.getValue(), failedNotEscalatedConsideredComplete);
		if (dataCur.first("failedNotEscalatedConsideredRunning"))
			failedNotEscalatedConsideredRunning = toBoolean(dataCur.getValue(), failedNotEscalatedConsideredRunning);
		if (dataCur.first("steps")) {
			Object[] arr = (Object[]) dataCur.getValue();
			// Old steps are dropped even when the array is null. Null elements are skipped.
			steps = new LinkedHashMap<String, BaseStep>();
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					if (arr[i] != null)
						addStep((BaseStep) arr[i]);
				}
			}
		}
		dataCur.destroy();
	}

	/**
	 * Text other than "true" in any case, after trimming, gives false. For example, "yes" gives
	 * false and " TRUE " gives true.
	 */
	private static boolean toBoolean(Object v, boolean dflt) {
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		return v == null ? dflt : Boolean.parseBoolean(v.toString().trim());
	}

	/**
	 * Number values are truncated, so 2.9 gives 2. Text is trimmed and parsed, so " 7 " gives 7,
	 * while "7x" throws NumberFormatException.
	 */
	private static int toInt(Object v, int dflt) {
		if (v instanceof Number)
			return ((Number) v).intValue();
		return v == null ? dflt : Integer.parseInt(v.toString().trim());
	}
}
