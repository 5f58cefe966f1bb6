package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.Iterator;

/**
 * Dispatch services: the receiver of the published documents a model takes as step inputs, and
 * the receivers of the engine's own transition and null documents. Each gets its document, as the
 * host delivers it to a subscribed service, under the document type's name.
 */
public final class dispatch {

	/** The receiver of published input documents, to which ModelIndexer subscribes the models' triggers. */
	public static final String PUBLISHED_DOC_RECEIVER = "wm.prt.dispatch:handlePublishedDoc";

	/**
	 * Receives a published document through the trigger of one or more model fragments: finds the
	 * steps that take it, correlates it to an instance, starts the instance at a start step or
	 * joins a running one, and dispatches the document to the step.
	 */
	public static void handlePublishedDoc(IData pipeline) throws ServiceException {
		IDataCursor pipeCursor = pipeline.getCursor();
		String docType = pipeCursor.first() ? pipeCursor.getKey() : null;
		Object value = docType == null ? null : pipeCursor.getValue();
		pipeCursor.destroy();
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
					handled |= startOrJoin(frag, frag.getStep((String) iter.next()), docType, doc);
				}
			} catch (ProcessException e) {
				MessageLogger.exceptionGeneral(102, e, docType, trigger);
				ServiceUtils.rethrow(e, "wm.prt.dispatch", "handlePublishedDoc");
			}
		}
		if (!handled) {
			JL.logGeneral(3, 100, new Object[] { trigger, docType });
		}
	}

	/** Rebuilds a transition sent by EventPublish.sendTx and dispatches it. */
	public static void ProcessTransition(IData pipeline) throws ServiceException {
		transition(pipeline, "wm.prt.dispatch:ProcessTransition");
	}

	/** As ProcessTransition, for the transitions of models with volatile transitions. */
	public static void ProcessTransitionVol(IData pipeline) throws ServiceException {
		transition(pipeline, "wm.prt.dispatch:ProcessTransitionVol");
	}

	/**
	 * Receives the null document a subprocess without return documents sends its parent for the
	 * dynamic join: ProcessInstanceID, ProcessModelID, ProcessModelVersion and TargetStepID name
	 * the parent's step, SubprocessModelID, SubprocessIndex and SubprocessStepIter the subprocess.
	 */
	public static void nullDoc(IData pipeline) throws ServiceException {
		IData doc = document(pipeline, ModelConstants.EVT_NULLDOC);
		IDataCursor docCursor = doc.getCursor();
		PublishedDocEvent evt = new PublishedDocEvent();
		evt.setInstanceId(IDataUtil.getString(docCursor, "ProcessInstanceID"));
		evt.setModelId(IDataUtil.getString(docCursor, "ProcessModelID"));
		evt.setModelVersion(IDataUtil.getString(docCursor, "ProcessModelVersion"));
		evt.setTargetStepId(IDataUtil.getString(docCursor, "TargetStepID"));
		evt.setDocName(ModelConstants.NULLDOC);
		evt.setDocType(ModelConstants.EVT_NULLDOC);
		evt.setSubprocessModelId(IDataUtil.getString(docCursor, "SubprocessModelID"));
		evt.setSubprocessIndex(IDataUtil.getInt(docCursor, "SubprocessIndex", -1));
		evt.setSubprocessStepIter(IDataUtil.getInt(docCursor, "SubprocessStepIter", -1));
		docCursor.destroy();
		dispatchEvent(evt, true, "nullDoc");
	}

	/**
	 * Correlates a document to an instance of the fragment's model and dispatches it to the step;
	 * false when the step does not take it as an input or no running instance is found for it.
	 */
	private static boolean startOrJoin(PRTFragmentDef frag, BaseStep step, String docType, IData doc) throws ProcessException {
		PRTPublishedDocInputDef input = step == null ? null : step.getPublishedDocInputDef(docType);
		if (input == null) {
			// a message boundary event of the step takes it
			return false;
		}
		ModelIdentifier mid = frag.getModelIdentifier();
		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		CrossRef.Result res = CrossRef.correlate(null, step, input.docName, docType, doc, false, vol);
		String pid = res.pid;
		boolean start = false;
		if (step.getIsStart()) {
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
			if (pmid != null && !pmid.equals(mid) && ModelIndexer.getFragmentForStep(pmid, step.getStepId()) != null) {
				frag = ModelIndexer.getFragmentForStep(pmid, step.getStepId());
				qos = Storage.getModelQoS(pmid);
				mid = pmid;
			}
		}
		try {
			if (start && InstanceManager.requestStart(frag, step, null, pid, qos) == null) {
				return true;
			}
			PublishedDocEvent evt = new PublishedDocEvent();
			evt.setInstanceId(pid);
			evt.setModelId(mid.getModelId());
			evt.setModelVersion(mid.getModelVersion());
			evt.setTargetStepId(step.getStepId());
			evt.setDocName(input.docName);
			evt.setDocType(docType);
			evt.setContent(doc);
			evt.setTrackCount(start ? 1 : 0);
			StepDispatcher.dispatch(evt, frag, qos.isOptimizeLocally(), qos, null, true);
		} catch (ProcessException | RuntimeException e) {
			// the document's path is lost, so the instance cannot complete
			if (start || Storage.getStatus(pid, false, vol).getStatus() == ProcessStatus.STAT_RUN) {
				InstanceManager.requestFail(pid, mid);
			}
			throw e;
		}
		return true;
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
			IData pipe = bytes instanceof byte[] && ((byte[]) bytes).length > 0 ? IDataCodingUtil.binDecode((byte[]) bytes) : null;
			boolean inputExec = !"false".equalsIgnoreCase(String.valueOf(IDataUtil.get(docCursor, "InputExec")));
			TransitionEvent evt = new TransitionEvent(pid, mid, target, source, pipe, "true".equalsIgnoreCase(String.valueOf(IDataUtil.get(docCursor, "DeadPath"))),
					inputExec);
			evt.setSourceServerId(IDataUtil.getString(docCursor, "SourceServerID"));
			Object iter = IDataUtil.get(docCursor, "StepIteration");
			if (PerformanceCollector.isPerfCollectionEnabled() && iter != null) {
				PerformanceCollector.addTransitionEndTime(pid, source + "-" + target, Integer.valueOf(String.valueOf(iter)), mid, new Date());
			}
			dispatchEvent(evt, inputExec, "ProcessTransition");
		} catch (ProcessException e) {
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
				StepDispatcher.dispatch(evt, frag, qos.isOptimizeLocally(), qos, null, inputExec);
			} catch (ProcessException | RuntimeException e) {
				InstanceManager.requestFail(evt.getInstanceId(), mid);
				throw e;
			}
		} catch (ProcessException e) {
			MessageLogger.exceptionExecution(evt.getInstanceId(), 111, e, evt.getInstanceId(), evt.getTargetStepId());
			ServiceUtils.rethrow(e, "wm.prt.dispatch", svc);
		}
	}

	/** The document delivered under its type's name, or, when invoked directly, the pipeline itself. */
	private static IData document(IData pipeline, String docType) {
		IDataCursor pipeCursor = pipeline.getCursor();
		IData doc = IDataUtil.getIData(pipeCursor, docType);
		pipeCursor.destroy();
		return doc != null ? doc : pipeline;
	}
}
