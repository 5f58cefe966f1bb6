package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.StepTimeout;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatch services: the receiver of the published documents a model takes as step inputs, and
 * the receivers of the engine's own transition, null, subprocess, call-activity and signal
 * documents, and the handler of expired timers. Each gets its document, as the host delivers it to
 * a subscribed service, under the document type's name.
 */
public final class dispatch {

	/** The receiver of published input documents, to which ModelIndexer subscribes the models' triggers. */
	public static final String PUBLISHED_DOC_RECEIVER = "wm.prt.dispatch:handlePublishedDoc";

	/** The timers being handled (handleTimeout), by kind, instance, step and boundary event. */
	private static final Set<String> timeoutsRunning = ConcurrentHashMap.newKeySet();

	/**
	 * Receives a published document through the trigger of one or more model fragments: finds the
	 * steps that take it, correlates it to an instance, starts the instance at a start step or
	 * joins a running one, and dispatches the document to the step.
	 */
	public static void handlePublishedDoc(IData pipeline) throws ServiceException {
		IDataCursor pipeCursor = pipeline.getCursor();
		// The document is the pipeline's first entry, keyed by its type's name. An empty pipeline
		// leaves both type and document null, so no step is tried and the document is logged as
		// not handled.
		String docType = pipeCursor.first() ? pipeCursor.getKey() : null;
		Object value = docType == null ? null : pipeCursor.getValue();
		pipeCursor.destroy();
		if (JMSUtils.triggeredByJMS()) {
			// over JMS: the type is the message's documentType property, the document its body
			docType = JMSUtils.getDocumentType(pipeline);
			// This overrides the first entry, so over JMS the message's type and body are used
			// even when the pipeline has other entries.
			value = JMSUtils.getPipe(pipeline);
		}
		// A value that is not an IData gets no step lookup and ends in the not-handled log.
		IData doc = value instanceof IData ? (IData) value : null;
		String trigger = IntegrationServer.getTriggerName();
		FragmentIdentifier[] fids = ModelIndexer.identifyTrigger(trigger);
		boolean handled = false;
		for (int i = 0; doc != null && fids != null && i < fids.length; i++) {
			PRTFragmentDef frag = ModelIndexer.getFragment(fids[i].getModelIdentifier(), fids[i].getFragmentId());
			try {
				if (frag == null) {
					continue;
				}
				if (!Storage.isModelEnabled(frag.getModelIdentifier())) {
					JL.logGeneral(3, 101, new Object[] { frag.getModelId(), docType });
					continue;
				}
				for (Iterator iter = ModelIndexer.getStepsForDoc(frag.getModelIdentifier(), frag.fragmentId, docType, null, doc).iterator(); iter.hasNext();) {
					BaseStep step = frag.getStep((String) iter.next());
					// The compound assignment still calls startOrJoin once handled is true, so
					// every step that takes the type gets the document, not only the first.
					handled |= startOrJoin(frag, step, docType, doc, BoundaryEventHandler.getBoundaryMessageEvent(step, docType, doc));
				}
			} catch (ProcessException e) {
				MessageLogger.exceptionGeneral(102, e, docType, trigger);
				ServiceUtils.rethrow(e, "wm.prt.dispatch", "handlePublishedDoc");
			}
		}
		// This runs only when no step of any fragment took the document. A disabled model's
		// fragment counts as not taking it.
		if (!handled) {
			JL.logGeneral(3, 100, new Object[] { trigger, docType });
		}
	}

	/** Rebuilds a transition sent by EventPublish.sendTx and dispatches it. */
	public static void ProcessTransition(IData pipeline) throws ServiceException {
		// The service's full name is the key that document() looks the transition up under.
		// transition() keeps only the part after the colon for error reports.
		transition(pipeline, "wm.prt.dispatch:ProcessTransition");
	}

	/** As ProcessTransition, for the transitions of models with volatile transitions. */
	public static void ProcessTransitionVol(IData pipeline) throws ServiceException {
		transition(pipeline, "wm.prt.dispatch:ProcessTransitionVol");
	}

	/**
	 * Receives the null document a subprocess without return documents sends its parent for the
	 * dynamic join: ProcessInstanceID, ProcessModelID, ProcessModelVersion and TargetStepID name
	 * the parent's step, SubprocessModelID, SubprocessIndex and SubprocessStepIter (counted for a
	 * parallel step only, as in SubprocessReturn) the subprocess.
	 */
	public static void nullDoc(IData pipeline) throws ServiceException {
		// Without an EVT_NULLDOC entry, the pipeline itself is read as the document.
		IData doc = document(pipeline, ModelConstants.EVT_NULLDOC);
		IDataCursor docCursor = doc.getCursor();
		ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(docCursor, "ProcessModelID"), IDataUtil.getString(docCursor, "ProcessModelVersion"));
		PublishedDocEvent evt = docEvent(IDataUtil.getString(docCursor, "ProcessInstanceID"), mid, IDataUtil.getString(docCursor, "TargetStepID"),
				ModelConstants.NULLDOC, ModelConstants.EVT_NULLDOC, null);
		evt.setSubprocessModelId(IDataUtil.getString(docCursor, "SubprocessModelID"));
		evt.setSubprocessIndex(IDataUtil.getInt(docCursor, "SubprocessIndex", EventIdentifier.DFLT_SUBPROCESS_INDEX));
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, evt.getTargetStepId());
		// The iteration is read only for a parallel step. For any other step, or when no fragment
		// holds the step, the event keeps its default iteration.
		if (frag != null && frag.getStep(evt.getTargetStepId()).isParallelExecute()) {
			evt.setSubprocessStepIter(IDataUtil.getInt(docCursor, "SubprocessStepIter", EventIdentifier.DFLT_SUBPROCESS_STEP_ITER));
		}
		docCursor.destroy();
		dispatchEvent(evt, true, "nullDoc");
	}

	/**
	 * Handles an expired timer (Timeout.invokeHandleTimeout): Classification names its kind
	 * (processTimeout, joinTimeout, stepTimeout) for instance ProcessInstanceID of model
	 * ProcessModelID, ProcessModelVersion; a join or step timer names its step (StepID), a boundary
	 * timer its event (TimerEvent), and Pipeline is the step's. A timer already being handled is
	 * left to that run (TimerThread pops a timer again until its handler removes it). A run on a
	 * timer thread of the pool (TimerThread) gives the thread back.
	 */
	public static void handleTimeout(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String pid = IDataUtil.getString(c, "ProcessInstanceID");
		ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(c, "ProcessModelID"), IDataUtil.getString(c, "ProcessModelVersion"));
		String sid = IDataUtil.getString(c, "StepID");
		Object timerEvent = IDataUtil.get(c, "TimerEvent");
		IData pipe = IDataUtil.getIData(c, "Pipeline");
		String kind = IDataUtil.getString(c, "Classification");
		// Only the exact lowercase "true" marks a pooled thread. "TRUE" or a missing value counts
		// as not pooled.
		boolean pooled = "true".equals(IDataUtil.getString(c, "TimerThread"));
		c.destroy();
		// There is one key per timer. For example, "stepTimeout P1 S2 B3" is a boundary timer
		// whose own step id is B3, and "stepTimeout P1 S2 " is the step's own timer. A process
		// timer has no step, so its key reads "processTimeout P1 null ".
		String key = kind + ' ' + pid + ' ' + sid + ' ' + (timerEvent instanceof BoundaryTimerEvent ? ((BoundaryTimerEvent) timerEvent).getStepId() : "");
		// add is atomic on this concurrent set and returns false for a key already present, so
		// only one run per timer goes on.
		boolean first = timeoutsRunning.add(key);
		try {
			if (!first) {
				// The return still passes through finally, which gives a pooled thread back but
				// leaves the key to the run that added it.
				return;
			}
			if ("processTimeout".equals(kind)) {
				ProcessTimeout.handle(mid, pid);
			} else if ("joinTimeout".equals(kind)) {
				JoinTimeout.handle(mid, pid, sid);
			} else {
				// A TimerEvent of any other type is passed as null, as for the step's own timer.
				StepTimeout.handle(mid, pid, sid, timerEvent instanceof BoundaryTimerEvent ? (BoundaryTimerEvent) timerEvent : null, pipe);
			}
		} catch (ProcessException | RuntimeException e) {
			// A process timer has no step, so the message names PROCESS instead.
			MessageLogger.exceptionExecutionStep(pid, sid, null, 122, e, pid, sid == null ? "PROCESS" : sid);
			ServiceUtils.rethrow(e, "wm.prt.dispatch", "handleTimeout");
		} finally {
			// Only the run that added the key removes it. A skipped run must not clear the key
			// while the first run is still handling the timer.
			if (first) {
				timeoutsRunning.remove(key);
			}
			if (pooled) {
				// This runs on every path, including a skipped duplicate, so each pooled run
				// releases the pool count once.
				PRTProperties.decrementTimerThreadPool();
			}
		}
	}

	/**
	 * Starts the subprocess instance a parent step asked for (StepDispatcherAgent):
	 * ProcessInstanceID, ProcessModelID and ProcessModelVersion name the new instance and
	 * ProcessData its process stack (its parent instance and step). A reference subprocess starts
	 * at the start steps that take Document (DocName, DocType), an inline subprocess at the steps
	 * TargetStepIDs with Pipeline.
	 */
	public static void SubprocessStart(IData pipeline) throws ServiceException {
		startChild(document(pipeline, StepDispatcherAgent.SUBPROCESS_START), "SubprocessStart");
	}

	/**
	 * Starts the instance a call activity asked for, as SubprocessStart does, at the model's start
	 * event (else its start steps) with Pipeline.
	 */
	public static void CallActivityStart(IData pipeline) throws ServiceException {
		startChild(document(pipeline, StepDispatcherAgent.CALL_ACTIVITY_START), "CallActivityStart");
	}

	/**
	 * Receives a document a reference subprocess instance returns to its parent
	 * (ProcessInstanceID, ProcessModelID, ProcessModelVersion; TargetStepID the parent's step): it
	 * goes, as the published document of type DocType, to the parent's target step, else to the
	 * parent's steps that take the type, with the subprocess model and index (for a dynamic join)
	 * and its step iteration (for a parallel subprocess) that tell the returns apart.
	 */
	public static void SubprocessReturn(IData pipeline) throws ServiceException {
		IDataCursor c = document(pipeline, StepDispatcherAgent.SUBPROCESS_RETURN).getCursor();
		String pid = IDataUtil.getString(c, "ProcessInstanceID");
		ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(c, "ProcessModelID"), IDataUtil.getString(c, "ProcessModelVersion"));
		String target = IDataUtil.getString(c, "TargetStepID"), docType = IDataUtil.getString(c, "DocType");
		IData content = IDataUtil.getIData(c, "Document");
		String subModel = IDataUtil.getString(c, "SubprocessModelID");
		int index = IDataUtil.getInt(c, "SubprocessIndex", EventIdentifier.DFLT_SUBPROCESS_INDEX), iter = IDataUtil.getInt(c, "SubprocessStepIter", EventIdentifier.DFLT_SUBPROCESS_STEP_ITER);
		c.destroy();
		PRTFragmentDef tfrag = ModelIndexer.getFragmentForStep(mid, target);
		List<BaseStep> steps = new ArrayList<BaseStep>();
		// The named target step wins when it takes the type. Only otherwise is every fragment of
		// the parent's model searched, so one return may reach several steps.
		if (tfrag != null && tfrag.getStep(target).getPublishedDocInputDef(docType) != null) {
			steps.add(tfrag.getStep(target));
		} else {
			String[] fids = ModelIndexer.fragIdsForModel(mid);
			for (int i = 0; fids != null && i < fids.length; i++) {
				PRTFragmentDef frag = ModelIndexer.getFragment(mid, fids[i]);
				for (Object sid : ModelIndexer.getStepsForDoc(mid, fids[i], docType, null, content)) {
					steps.add(frag.getStep((String) sid));
				}
			}
		}
		for (BaseStep step : steps) {
			PublishedDocEvent evt = docEvent(pid, mid, step.getStepId(), step.getPublishedDocInputDef(docType).docName, docType, content);
			// The subprocess model and index are set only for a dynamic join step, and the
			// iteration only for a parallel step. Other steps keep the defaults, whatever the
			// document carried.
			if (step.isDynamicJoin()) {
				evt.setSubprocessModelId(subModel);
				evt.setSubprocessIndex(index);
			}
			if (step.isParallelExecute()) {
				evt.setSubprocessStepIter(iter);
			}
			dispatchEvent(evt, true, "SubprocessReturn");
		}
		// This logs only when neither the target nor any other step takes the type.
		if (steps.isEmpty()) {
			JL.logGeneral(3, 103, new Object[] { mid.getModelId(), docType, target });
		}
	}

	/**
	 * Receives the end of an inline subprocess instance (or the failure of a reference one) for
	 * its parent: ProcessInstanceID, ProcessModelID, ProcessModelVersion and TargetStepID name the
	 * parent's step, SubprocessStepIter its iteration, SubprocessInstanceID the instance, Pipeline
	 * its last pipeline and ErrorMessage its failure (StepDispatcherAgent.childReturned).
	 */
	public static void SubprocessDone(IData pipeline) throws ServiceException {
		childReturned(document(pipeline, StepDispatcherAgent.SUBPROCESS_DONE), "SubprocessDone");
	}

	/** Receives the end of a call activity's instance for its parent, as SubprocessDone does. */
	public static void CallActivityReturn(IData pipeline) throws ServiceException {
		childReturned(document(pipeline, StepDispatcherAgent.CALL_ACTIVITY_RETURN), "CallActivityReturn");
	}

	/**
	 * Receives a signal (StepDispatcherAgent.constructSignal: DocName, DocType, Document): its
	 * document goes, as a published document of type DocType, to the steps of every enabled model
	 * that take the type, starting an instance or joining the one it correlates to, as
	 * handlePublishedDoc does, and to the signal boundary events that take it.
	 */
	public static void Signal(IData pipeline) throws ServiceException {
		IDataCursor c = document(pipeline, ModelConstants.EVT_SIGNAL).getCursor();
		String docName = IDataUtil.getString(c, "DocName"), docType = IDataUtil.getString(c, "DocType");
		IData doc = IDataUtil.getIData(c, "Document");
		c.destroy();
		boolean handled = false;
		for (ModelIdentifier mid : ModelIndexer.listAllModelIDs()) {
			String[] fids = ModelIndexer.fragIdsForModel(mid);
			// A signal without a type or document tries no step and ends in the not-handled log.
			for (int i = 0; docType != null && doc != null && fids != null && i < fids.length; i++) {
				PRTFragmentDef frag = ModelIndexer.getFragment(mid, fids[i]);
				try {
					if (frag == null || !Storage.isModelEnabled(mid)) {
						continue;
					}
					for (Iterator iter = ModelIndexer.getStepsForDoc(mid, frag.fragmentId, docType, null, doc).iterator(); iter.hasNext();) {
						BaseStep step = frag.getStep((String) iter.next());
						handled |= startOrJoin(frag, step, docType, doc, BoundaryEventHandler.getBoundarySignalEvent(step, docName, docType, doc));
					}
				} catch (ProcessException e) {
					// Unlike handlePublishedDoc, the error is only logged, so the signal still
					// goes on to the remaining fragments and models.
					MessageLogger.exceptionGeneral(102, e, docType, ModelConstants.EVT_SIGNAL);
				}
			}
		}
		if (!handled) {
			JL.logGeneral(3, 100, new Object[] { ModelConstants.EVT_SIGNAL, docType });
		}
	}

	/**
	 * Starts a child instance: requestStart with its stack, then one event a start step (track
	 * counted for each beyond the first). Without a step to start at the instance fails, and a
	 * failure to start fails it too, so its parent hears of it.
	 */
	private static void startChild(IData doc, String svc) throws ServiceException {
		IDataCursor c = doc.getCursor();
		String pid = IDataUtil.getString(c, "ProcessInstanceID");
		ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(c, "ProcessModelID"), IDataUtil.getString(c, "ProcessModelVersion"));
		ProcessData stack = new ProcessData();
		// The parent instance and step come from this stack. A transition start names the parent
		// step as its source.
		stack.setIData(IDataUtil.getIData(c, "ProcessData"));
		String docType = IDataUtil.getString(c, "DocType");
		IData content = IDataUtil.getIData(c, "Document"), pipe = IDataUtil.getIData(c, "Pipeline");
		Object targets = IDataUtil.get(c, "TargetStepIDs");
		c.destroy();
		List<Event> events = new ArrayList<Event>();
		List<PRTFragmentDef> frags = new ArrayList<PRTFragmentDef>();
		try {
			String start = ModelIndexer.getStartNoneEvent(mid);
			String[] fids = ModelIndexer.fragIdsForModel(mid);
			for (int i = 0; fids != null && i < fids.length; i++) {
				PRTFragmentDef frag = ModelIndexer.getFragment(mid, fids[i]);
				// A reference subprocess (DocType set) looks only at the steps that take the type.
				// Otherwise every step is listed and then filtered by take.
				for (Object o : docType != null ? ModelIndexer.getStepsForDoc(mid, fids[i], docType, null, content) : frag.listStepIds()) {
					BaseStep step = frag.getStep((String) o);
					// The order is: with a type, a start step that takes it; else the listed
					// TargetStepIDs (only a String[] counts); else the model's start event; else
					// every start step.
					boolean take = docType != null ? step.getIsStart() && step.getPublishedDocInputDef(docType) != null
							: targets instanceof String[] ? Arrays.asList((String[]) targets).contains(step.getStepId())
									: start != null ? step.getStepId().equals(start) : step.getIsStart();
					if (!take) {
						continue;
					}
					Event evt;
					if (docType != null) {
						// Each event gets its own deep copy, so steps started together never share
						// the content or pipeline.
						evt = docEvent(pid, mid, step.getStepId(), step.getPublishedDocInputDef(docType).docName, docType, IDataUtil.deepClone(content));
						evt.setTrackCount(1);
					} else {
						evt = new TransitionEvent(pid, mid, step.getStepId(), stack.getParentStep(), IDataUtil.deepClone(pipe), false, true);
					}
					events.add(evt);
					frags.add(frag);
				}
			}
			// With no start step, the model's first fragment is still used, so the instance exists
			// and can be failed below.
			PRTFragmentDef first = frags.isEmpty() ? ModelIndexer.getFirstFragforMid(mid) : frags.get(0);
			QualityOfService qos = Storage.getModelQoS(mid);
			// If there is no fragment, or requestStart yields no instance, the parent is told at
			// once and nothing is dispatched.
			if (first == null || InstanceManager.requestStart(first, events.isEmpty() ? null : first.getStep(events.get(0).getTargetStepId()), stack, pid, qos) == null) {
				StepDispatcherAgent.returnToParent(pid, mid, stack, null, true);
				return;
			}
			try {
				// The instance was started but has no step to run, so it is failed at once rather
				// than left running.
				if (events.isEmpty()) {
					JL.logGeneral(3, 100, new Object[] { svc, docType != null ? docType : mid.getModelId() });
					InstanceManager.requestFail(pid, mid, true, null);
					return;
				}
				// The tracks beyond the first are counted before any event is dispatched. For
				// example, three start steps add 2, so the instance already counts every start
				// step when the first one runs.
				InstanceManager.updateTrack(pid, events.size() - 1, qos.isVolatileTracking(), first, qos, null);
				for (int i = 0; i < events.size(); i++) {
					StepDispatcher.dispatch(events.get(i), frags.get(i), qos.isOptimizeLocally(), qos, null, true);
				}
			} catch (ProcessException | RuntimeException e) {
				InstanceManager.requestFail(pid, mid);
				throw e;
			}
		} catch (ProcessException e) {
			MessageLogger.exceptionExecution(pid, 111, e, pid, svc);
			ServiceUtils.rethrow(e, "wm.prt.dispatch", svc);
		}
	}

	/** Hands the end of a child instance (and its index, for a dynamic call activity) to its parent's step; a failure fails the parent. */
	private static void childReturned(IData doc, String svc) throws ServiceException {
		IDataCursor c = doc.getCursor();
		String pid = IDataUtil.getString(c, "ProcessInstanceID");
		ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(c, "ProcessModelID"), IDataUtil.getString(c, "ProcessModelVersion"));
		String target = IDataUtil.getString(c, "TargetStepID");
		int iter = IDataUtil.getInt(c, "SubprocessStepIter", EventIdentifier.DFLT_SUBPROCESS_STEP_ITER), index = IDataUtil.getInt(c, "SubprocessIndex", EventIdentifier.DFLT_SUBPROCESS_INDEX);
		String cpid = IDataUtil.getString(c, "SubprocessInstanceID"), cmodel = IDataUtil.getString(c, "SubprocessModelID");
		String error = IDataUtil.getString(c, "ErrorMessage");
		IData pipe = IDataUtil.getIData(c, "Pipeline");
		c.destroy();
		try {
			try {
				StepDispatcherAgent.childReturned(pid, mid, target, iter, index, cmodel, cpid, pipe, error);
			} catch (ProcessException | RuntimeException e) {
				// A failure in handing over the child's end fails the parent instance. A runtime
				// exception then leaves without being logged.
				InstanceManager.requestFail(pid, mid);
				throw e;
			}
		} catch (ProcessException e) {
			MessageLogger.exceptionExecution(pid, 111, e, pid, target);
			ServiceUtils.rethrow(e, "wm.prt.dispatch", svc);
		}
	}

	/**
	 * Correlates a document to an instance of the fragment's model and dispatches it to the step,
	 * or, when the step does not take it as an input, hands it to the step's boundary events that
	 * take it (BoundaryEventHandler.deliver); false when no running instance takes it.
	 */
	private static boolean startOrJoin(PRTFragmentDef frag, BaseStep step, String docType, IData doc, List<? extends BoundaryEvent> boundary)
			throws ProcessException {
		// A null step has no input, so the document can only go to boundary events.
		PRTPublishedDocInputDef input = step == null ? null : step.getPublishedDocInputDef(docType);
		if (input == null) {
			boolean taken = false;
			for (BoundaryEvent event : boundary) {
				// Every boundary event is offered the document, and taken is true when at least
				// one accepted it.
				taken |= BoundaryEventHandler.deliver(step, event, docType, doc);
			}
			return taken;
		}
		ModelIdentifier mid = frag.getModelIdentifier();
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		CrossRef.Result res = CrossRef.correlate(null, step, input.docName, docType, doc, false, vol);
		String pid = res.pid;
		boolean start = false;
		if (step.getIsStart()) {
			// A start step starts an instance when correlation found none, made a new id, or the
			// id has no stored status.
			start = pid == null || res.isnewpid || Storage.getStatus(pid, false, vol).isUknown();
			if (pid == null) {
				pid = AuditLogging.combineIds(AuditLogging.newUniqueId(), Integer.valueOf(1));
			}
		} else if (pid == null) {
			JL.logGeneral(3, 103, new Object[] { mid.getModelId(), input.docName, step.getLogSid() });
			return false;
		}
		if (!start) {
			// the instance may run another version of the model
			ModelIdentifier pmid = Storage.getModelId(pid);
			// The switch happens only when that version has the same step. Otherwise the document
			// stays with the version it was indexed under.
			if (pmid != null && !pmid.equals(mid) && ModelIndexer.getFragmentForStep(pmid, step.getStepId()) != null) {
				frag = ModelIndexer.getFragmentForStep(pmid, step.getStepId());
				qos = Storage.getModelQoS(pmid);
				mid = pmid;
			}
		}
		Date cpuStart = new Date();
		try {
			// When requestStart yields no instance, nothing is dispatched, yet the document counts
			// as handled.
			if (start && InstanceManager.requestStart(frag, step, null, pid, qos) == null) {
				return true;
			}
			PublishedDocEvent evt = docEvent(pid, mid, step.getStepId(), input.docName, docType, doc);
			// A start counts the document's track, and a join adds none.
			evt.setTrackCount(start ? 1 : 0);
			StepDispatcher.dispatch(evt, frag, qos.isOptimizeLocally(), qos, null, true);
			// CPU time is recorded only after a dispatch that did not throw.
			cpuTime(pid, mid, cpuStart);
		} catch (ProcessException | RuntimeException e) {
			// the document's path is lost, so the instance cannot complete
			if (start || Storage.getStatus(pid, false, vol).getStatus() == ProcessStatus.STAT_RUN) {
				InstanceManager.requestFail(pid, mid);
			}
			throw e;
		}
		return true;
	}

	/** A published document (content, of docName and docType) of instance pid of model mid for step sid. */
	private static PublishedDocEvent docEvent(String pid, ModelIdentifier mid, String sid, String docName, String docType, IData content) {
		PublishedDocEvent evt = new PublishedDocEvent();
		evt.setInstanceId(pid);
		evt.setModelId(mid.getModelId());
		evt.setModelVersion(mid.getModelVersion());
		evt.setTargetStepId(sid);
		evt.setDocName(docName);
		evt.setDocType(docType);
		evt.setContent(content);
		return evt;
	}

	/** Rebuilds the TransitionEvent from the fields EventPublish.sendTx writes and dispatches it. */
	private static void transition(IData pipeline, String docType) throws ServiceException {
		IData doc = document(pipeline, docType);
		IDataCursor docCursor = doc.getCursor();
		try {
			String pid = IDataUtil.getString(docCursor, "ProcessInstanceID");
			ModelIdentifier mid = new ModelIdentifier(IDataUtil.getString(docCursor, "ProcessModelID"), IDataUtil.getString(docCursor, "ProcessModelVersion"));
			String source = IDataUtil.getString(docCursor, "SourceStepID");
			String target = IDataUtil.getString(docCursor, "TargetStepID");
			Object bytes = IDataUtil.get(docCursor, "Pipeline");
			// The pipeline travels binary-encoded. A missing, non-byte or empty value leaves the
			// event without one.
			IData pipe = bytes instanceof byte[] && ((byte[]) bytes).length > 0 ? IDataCodingUtil.binDecode((byte[]) bytes) : null;
			// Only "false", in any case, turns input execution off. A missing field reads as
			// "null" and so means true.
			boolean inputExec = !"false".equalsIgnoreCase(String.valueOf(IDataUtil.get(docCursor, "InputExec")));
			// DeadPath is the reverse: only "true", in any case, sets it, and a missing field
			// means false.
			TransitionEvent evt = new TransitionEvent(pid, mid, target, source, pipe, "true".equalsIgnoreCase(String.valueOf(IDataUtil.get(docCursor, "DeadPath"))),
					inputExec);
			evt.setSourceServerId(IDataUtil.getString(docCursor, "SourceServerID"));
			Object iter = IDataUtil.get(docCursor, "StepIteration");
			// The iteration is read through its text, so 3 and "3" both give 3.
			if (PerformanceCollector.isPerfCollectionEnabled() && iter != null) {
				// The transition is named by its two steps, for example "S1-S2".
				PerformanceCollector.addTransitionEndTime(pid, source + "-" + target, Integer.valueOf(String.valueOf(iter)), mid, new Date());
			}
			dispatchEvent(evt, inputExec, "ProcessTransition");
		} catch (ProcessException e) {
			// This keeps the service name after the colon, for example ProcessTransitionVol from
			// wm.prt.dispatch:ProcessTransitionVol.
			ServiceUtils.rethrow(e, "wm.prt.dispatch", docType.substring(docType.indexOf(':') + 1));
		} finally {
			docCursor.destroy();
		}
	}

	/**
	 * Dispatches an event of a running instance to its target step in the fragment that holds it;
	 * a failure fails the instance, whose path would otherwise be lost.
	 */
	private static void dispatchEvent(Event evt, boolean inputExec, String svc) throws ServiceException {
		ModelIdentifier mid = new ModelIdentifier(evt.getModelId(), evt.getModelVersion());
		try {
			PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, evt.getTargetStepId());
			QualityOfService qos = Storage.getModelQoS(mid);
			try {
				Date cpuStart = new Date();
				StepDispatcher.dispatch(evt, frag, qos.isOptimizeLocally(), qos, null, inputExec);
				cpuTime(evt.getInstanceId(), mid, cpuStart);
			} catch (ProcessException | RuntimeException e) {
				InstanceManager.requestFail(evt.getInstanceId(), mid);
				throw e;
			}
		} catch (ProcessException e) {
			MessageLogger.exceptionExecution(evt.getInstanceId(), 111, e, evt.getInstanceId(), evt.getTargetStepId());
			ServiceUtils.rethrow(e, "wm.prt.dispatch", svc);
		}
	}

	/** The time this thread worked for the instance, counted as its CPU time when performance data are collected. */
	private static void cpuTime(String pid, ModelIdentifier mid, Date start) {
		if (PerformanceCollector.isPerfCollectionEnabled()) {
			PerformanceCollector.addInstanceCPUTime(pid, mid, start, new Date());
		}
	}

	/**
	 * The document delivered under its type's name (in a JMS message's body), or, when invoked
	 * directly, the pipeline itself; also for the control services of this folder (model, status).
	 */
	static IData document(IData pipeline, String docType) {
		pipeline = JMSUtils.getPipe(pipeline);
		IDataCursor pipeCursor = pipeline.getCursor();
		IData doc = IDataUtil.getIData(pipeCursor, docType);
		pipeCursor.destroy();
		// A pipeline without that entry is taken as the document itself, as when the service is
		// invoked directly.
		return doc != null ? doc : pipeline;
	}
}
