package com.wm.app.prt.tn;

import com.wm.app.audit.IAuditRuntime;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class for Trading Networks related processing.
 *
 * @see com.wm.app.prt.tn.TNDispatcher.MatchResult
 */
@SuppressWarnings("rawtypes")
public final class TNDispatcher
{
	private TNDispatcher() { }
	
	/**
	 * Returns the internal ID of a process instance given its conversation ID. 
	 * 
	 * @param env envelope of doc to match, may be null
	 * @param cid conversation ID, may not be null if <code>env</code>
	 *        is not specified since it's used as a fallback.
	 * @return the internal ID if in map, else null.
	 */
	public static String getInstanceId(BizDocEnvelope env, String cid) throws ProcessException
	{
		// A null cid falls back to the envelope's conversation ID, so env may be null only when
		// cid is given; a null env with a null cid throws NullPointerException here.
		if (cid == null)
			cid = env.getConversationId();
		if (cid == null)
			throw new ProcessException(PRTExceptionConstants.EXC_TN_NULLCID, ArrayUtils.ary(cid));

		// The first lookup passes true and the second false, so an entry found by the first lookup
		// wins; null comes back only when neither finds the conversation.
		CrossRef.Result xres = CrossRef.lookup(CrossRef.GROUP_TN, cid, true);
		if (xres == null)
			xres = CrossRef.lookup(CrossRef.GROUP_TN, cid, false);
		
		return xres == null ? null : xres.pid;
	}

	/**
	 * Performs correlation when given information from a <code>MatchResult</code>.
	 * Looks up the instance ID for the specified document name while
	 * injecting the new one into the cross reference map if it does
	 * not already exist.
	 *
	 * @param res match result holding info
	 * @return internal instance ID, may be null
	 * @throws ProcessException if there's a problem injecting the info
	 */
	public static String correlate(MatchResult res) throws ProcessException
	{
		// The model's QoS decides whether the cross reference entry is volatile, so a model with
		// volatile tracking correlates against that store.
		CrossRef.Result result =
			CrossRef.correlate(null, res.step, res.bdi.docName, res.bdi.docType, res.env, false,
			                   Storage.getModelQoS(res.modelIdentifier).isVolatileTracking());
		if (result != null)
			return result.pid;
		return null;
	}

	/**
	 * <code>MatchResult</code> holds information regarding the matching
	 * of a Trading Networks document to a fragment. It is also used to
	 * transport this information from the <code>TNDispatcher</code> 
	 * to the next stage in processing in the StepDispatcher.
	 *
	 * @see com.wm.app.prt.tn.TNDispatcher#matchBizDoc
	 * @see com.wm.app.prt.StepDispatcher
	 */
	public static class MatchResult
	{
		protected ModelIdentifier modelIdentifier;

		/**
		 * The fragment that matches.
		 */
		protected PRTFragmentDef frag;

		/**
		 * The step that matches. This is the step that
		 * will start as a result of the process.
		 */
		protected BaseStep step;

		/**
		 * The input definition that identifies the
		 * Trading Networks document.
		 */
		public PRTBizDocInputDef bdi;

		/**
		 * The Trading Networks envelope associated
		 * with the arriving document.
		 */
		protected BizDocEnvelope env;

		/**
		 * If the reason for a failed match depends
		 * on a fragment's error input, then <code>error</code> will be set to
		 * the matching transition in the fragment; it will be null
		 * when the failure is not related to a fragment.
		 */
		protected PRTTransitionOutputDef error;

		/**
		 * Cached event.
		 */
		protected BizDocEvent evt;


		/**
		 * Returns the event associated with the match. The
		 * <code>BizDocEvent</code> is created lazily and
		 * cached.
		 * 
		 * @return the BizDocEvent instance
		 */
		public BizDocEvent toEvent()
		{
			// The fragment's model identifier replaces any earlier value, so the event is stamped
			// with the model of the matched fragment.
			if (frag != null)
				modelIdentifier = frag.getModelIdentifier();
			// The event is built once and cached, so later calls return the same object, including
			// any changes callers made to it, such as the doc name set by invokeErrorHandler.
			if (evt == null)
			{
				evt = bizDocToEvent(env, bdi.getDocName(),
				          bdi.getSenderRole(), bdi.getReceiverRole(),
				          bdi.getSenderFields(), bdi.getReceiverFields(),
				          bdi.getAttribs());
				// Requires modelIdentifier to be set, either from frag or from matchBizDoc;
				// without it this line throws NullPointerException.
				evt.setModelId(modelIdentifier.getModelId());
				evt.setModelVersion(modelIdentifier.getModelVersion());
			}
			return evt;
		}

		/**
		 * Creates a new input pipeline from the
		 * flattend event specified.
		 *
		 * @return a new pipeline from the event
		 */
		public IData createPipe()
		{
			// Each call builds a fresh pipeline, but the event merged into it is the cached one.
			StepPipeline pipe = new StepPipeline();
			pipe.merge(toEvent());
			return pipe.getPipe();
		}
	}

	/**
	 * Examines the steps that require a TN doc and finds a match based on
	 * whether the inputs match the current doc and process loaded to the server.
	 * If more than one match occurs, then use the first encountered.
	 *
	 * @param env envelope of doc to match
	 * @param useThisModelIdentifier use this model for the scan
	 * @param requireStart only consider starting steps
	 * @return details of match, null if no match
	 */
	public static MatchResult matchBizDoc(BizDocEnvelope env,
			ModelIdentifier useThisModelIdentifier, boolean requireStart) throws ProcessException
	{
		PRTTransitionOutputDef error = null;
		MatchResult result = null, errorResult = null;
		// Candidates are indexed by the document type ID, optionally narrowed to one model.
		String tid = env.getDocType().getId();
		List steps = ModelIndexer.getStepsForBizDoc(tid, useThisModelIdentifier);
		if (steps != null)
		{
			for (int i=0; i<steps.size(); i++)
			{
				// Each entry is a String array: model ID, model version, fragment ID, step ID, and
				// filter expression.
				String[] ary = (String[]) steps.get(i);

				ModelIdentifier modelIdentifier = new ModelIdentifier(ary[0], ary[1]);

				String fid = ary[2];
				String sid = ary[3];
				String filt = ary[4];

				// A disabled model is logged and skipped before any fragment lookup or filter
				// evaluation.
				if (!Storage.isModelEnabled(modelIdentifier))
				{
					JL.logGeneral(5, 178, new Object[] { modelIdentifier.getModelId() });
					continue;
				}
				MatchResult res = new MatchResult();
				res.frag = ModelIndexer.getFragment(modelIdentifier, fid);
				res.step = res.frag.getStep(sid);
				res.bdi = res.step.getBizDocInputDef(tid);
				res.env = env;
				// Starting steps are only required when no instance exists yet, so a mid-process
				// step cannot create one.
				if (requireStart && !res.step.getIsStart())
					continue;
				// A blank or whitespace-only filter counts as no filter and always matches.
				if (filt != null)
					filt = filt.trim();
				if (filt != null && filt.length() == 0)
					filt = null;
				boolean match = true;
				if (filt != null)
				{
					try
					{
						// Evaluating the filter builds the event and so reads both partner
						// profiles; a filter that throws is logged and treated as no match.
						IData pipe = res.createPipe();
						match = PRTExpressionEval.evalToBoolean(filt, pipe);
					}
					catch (Exception e)
					{
						MessageLogger.exceptionGeneral(232, e);
						match = false;
					}
				}
				// The enabled check is repeated after the filter runs, so a model disabled
				// meanwhile does not match.
				if (!Storage.isModelEnabled(modelIdentifier))
					match = false;

				// The first match wins and clears any error picked up from an earlier step, so
				// list order decides between models.
				if (match)
				{
					result = res;
					result.modelIdentifier = modelIdentifier;
					error = null;
					break;
				}
				// A non-matching step's error handler is reported
				// in place of no match at all.
				if (!useThisModelIdentifier.isNull() && res.frag.error != null)
				{
					error = res.frag.error;
					errorResult = res;
				}
			}
		}
		// When nothing matched but a scoped model's fragment has an error transition, the result of
		// the step that did not match is returned with that error; callers tell it apart by a
		// non-null error (its step and input stay, for the error document and the transition's audit).
		if (error != null)
		{
			result = errorResult;
			result.modelIdentifier = useThisModelIdentifier;
			result.error = error;
		}
		return result;
	}

	/**
	 * Handles an arriving Trading Networks document for the specified
     * model, creating a new process instance, or advancing an
     * existing process instance (if possible).
	 *
	 * @param env envelope of doc to match
	 * @param cid conversation ID, if known
	 * @param mid model ID (optional)
	 * @return pipeline output
	 */
	public static IData handleBizDoc(BizDocEnvelope env, String cid, String mid) throws ProcessException
	{
		// A model ID alone means any version of that model.
		return handleBizDoc(env, cid, new ModelIdentifier(mid, null));
	}

	/**
	 * Handles an arriving Trading Networks document for the specified
     * model, creating a new process instance, or advancing an
     * existing process instance (if possible).
	 *
	 * @param env envelope of doc to match
	 * @param cid conversation ID, if known
	 * @param modelIdentifier model to speed things along
	 * @return pipeline output
	 */
	public static IData handleBizDoc(BizDocEnvelope env, String cid,
			ModelIdentifier modelIdentifier) throws ProcessException
	{
		String pid = null;
		String did = env.getInternalId();
		String tnm = env.getDocType().getName();
		try
		{
			if (cid == null)
				cid = env.getConversationId();
			JL.logGeneral(5, 235, new Object[] { did, tnm, cid });
			// The instance is looked up before matching so that an unscoped call can pin the scan
			// to that instance's model.
			pid = getInstanceId(env, cid);
			if (modelIdentifier.isNull() && pid != null)
				modelIdentifier = Storage.getModelId(pid);
			// An ended volatile instance is no longer held and names no model; like an ended
			// persisted one, it takes no more documents, which go to the unhandled-document services.
			MatchResult res = modelIdentifier == null ? null : matchBizDoc(env, modelIdentifier, false);
			if (res != null)
			{
				// Correlation may register this document and return the instance it belongs to;
				// when it returns null, the conversation map is checked again.
				pid = correlate(res);
				if (pid == null)
					pid = getInstanceId(env, cid);
				if (pid != null)
					modelIdentifier = Storage.getModelId(pid);
				if (modelIdentifier == null)
					res = null;
				else if (!modelIdentifier.isNull() && !Storage.isModelEnabled(modelIdentifier))
				{
					JL.logGeneral(5, 178,
							new Object[] { modelIdentifier.getModelId(), modelIdentifier.getModelVersion() });
					return null;
				}
				// Matching is repeated with the resolved model. Starting steps are required only
				// when no instance exists, so a new instance can only begin at a start step.
				else if (!modelIdentifier.isNull() || pid == null)
					res = matchBizDoc(env, modelIdentifier, (pid == null));
			}
			if (res == null)
			{
				JL.logGeneral(5, 242, new Object[] { did, tnm, cid });
				invokeUnhandledDocServices(cid, env);
			}
			else if (res.error != null)
			{
				JL.logGeneral(5, 243, new Object[] { did, tnm, cid, modelIdentifier.getModelId() });
				// Without an instance there is nothing to route the unexpected-document error to,
				// so it is raised as an exception instead.
				if (pid == null)
					throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTEP, modelIdentifier.getModelId(), tnm);
				invokeErrorHandler(pid, res, "UnexpectedDoc");
			}
			else
			{
				return startOrJoinProcess(res, cid, pid);
			}
			return null;
		}
		catch (ProcessException pe)
		{
			// Any process failure during handling marks a known instance as failed before the
			// exception is rethrown.
			if (pid != null)
				InstanceManager.requestFail(pid, modelIdentifier);
			throw pe;
		}
	}

	/**
	 * Starts a process or makes it advance, given a <code>MatchResult</code>.
	 * 
	 * @param res match result, describes the matching document type, process, etc.
	 * @param cid conversation ID, may be null
	 * @param pid internal ID, may be null
	 * @return return pipeline from synchronous execution, if any
	 */
	public static IData startOrJoinProcess(MatchResult res, String cid, String pid) throws ProcessException
	{
		// The conversation ID is required because new instances are keyed by it in the cross
		// reference.
		if (cid == null)
			cid = res.env.getConversationId();
		if (cid == null)
			throw new ProcessException(PRTExceptionConstants.EXC_TN_NOCID4DOC, ArrayUtils.ary(cid));

		String[] oldStack = null;

		JL.logGeneral(5, 244, new Object[] { cid, pid });

		// Create the event for the dispatcher to run with.
		BizDocEvent evt = res.toEvent();

		evt.setConversationId(cid);
		evt.setModelId(res.frag.getModelId());
		evt.setModelVersion(res.frag.getModelVersion());
		evt.setTargetStepId(res.step.getStepId());
		evt.setTrackCount(0);

		QualityOfService qos = Storage.getModelQoS(res.modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();

		if (pid != null)
		{
			ProcessStatus stat = Storage.getStatus(pid, false, volatileTracking);
			evt.setFirstDoc(false);
			evt.setInstanceId(pid);
			// For an existing instance, the document only joins it unless the instance's status is
			// 0 and the step is a start step with a correlation service. In that case the instance
			// is started under the already correlated ID.
			if (stat.getStatus() != ProcessStatus.STAT_UNK ||
				res.step.getCorrelService() == null ||
				!res.step.getIsStart())
			{
				// A document for a completed instance is passed to the unhandled services and is
				// not dispatched.
				if (stat.isCompleted(res.frag.isFailedNotEscalatedConsideredComplete()))
				{
					invokeUnhandledDocServices(cid, res.env);
					return null;
				}
			}
			else
			{
				if (res.step.getCorrelService() != null && res.step.getIsStart())
				{
					InstanceManager.requestStart(res.frag, res.step, null, pid, qos);
					evt.setTrackCount(1);
					evt.setInstanceId(pid);
					evt.setFirstDoc(true);
					Storage.saveCustomID(pid, cid);
				}
			}
		}
		// No instance yet: a new internal ID is mapped from the conversation ID, and the process
		// is started under it.
		if (pid == null)
		{
			CrossRef.Result xres = CrossRef.map(CrossRef.GROUP_TN, cid, null, false,
			                                    volatileTracking, res.modelIdentifier);
			pid = xres.pid;
			if (InstanceManager.requestStart(res.frag, res.step, null, pid, qos) == null)
				throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTART);
			Storage.saveCustomID(pid, cid);
			evt.setTrackCount(1);
			evt.setInstanceId(pid);
			evt.setFirstDoc(true);
		}
		// The track count, first-doc flag and instance ID set above tell the dispatcher whether
		// this document opened the instance.
		IData data = StepDispatcher.dispatch(evt, res.frag, qos.isOptimizeLocally(), qos, null, true);
		try
		{
			// oldStack is always null here, so this restore never runs.
			if (oldStack != null)
			{
				IAuditRuntime auditRuntime = AuditLogging.getRuntime();
				auditRuntime.setContextStack(oldStack);
			}
		}
		catch (Exception swallow) { }
		return data;
	}

	/**
	 * List of services to invoke whenever a document arrives and
	 * no process could be matched. The service is invoked as follows:<br>
	 * <code>
	 *   invoke(String svc, pipe(bizdoc:BizDocEnvelope, cid:String)
	 * </code>
	 *
	 * Services are invoked in the order they were added.
	 */
	private static final List unh_svcs = new CopyOnWriteArrayList();

	/**
	 * Adds a service to the list of unhandled document services.
	 *
	 * Parameters:
	 * <code>
	 *   svc:string - service name
	 * </code>
	 */
	public static void addUnhandledDocService(String svc)
	{
		unh_svcs.add(svc);
	}

	/**
	 * Removes a service from the list of unhandled document services.
	 *
	 * Parameters:
	 * <code>
	 *   svc:string - service name
	 * </code>
	 */
	public static void removeUnhandledDocService(String svc)
	{
		unh_svcs.remove(svc);
	}

	/**
	 * Lists the services invoked for an unhandled document.
	 * 
	 * Returns:
	 * <code>
	 *   services:string[] - list of services
	 * </code>
	 */
	public static String[] listUnhandledDocServices()
	{
		return (String[]) unh_svcs.toArray(new String[0]);
	}

	/**
	 * Invokes the listed unhandled doc services.
	 *
	 * @param cid conversation ID
	 * @param env biz doc
	 */
	public static void invokeUnhandledDocServices(String cid,
			BizDocEnvelope env)
	{
		IData pipe = IDataFactory.create();
		IDataCursor pipeCursor = pipe.getCursor();
		IDataUtil.put(pipeCursor, "cid", cid);
		IDataUtil.put(pipeCursor, "bizdoc", env);
		pipeCursor.destroy();

		// the iterator walks a snapshot, so services added or removed meanwhile do not disturb it
		for (Iterator iter = unh_svcs.iterator(); iter.hasNext(); )
		{
			// Each service is invoked asynchronously with the same pipeline; a ProcessException
			// from one service does not stop the others.
			String	svc	= (String) iter.next();
			try
			{
				IntegrationServer.aSyncInvoke(svc, pipe);
			}
			catch (ProcessException pe)
			{ }
		}
	}

	/**
	 * Runs the error handler specified in the <code>MatchResult</code> object.
	 *
	 * @param pid internal ID, may not be null
	 * @param res match result, describes the matching document type, process, etc.
	 * @throws ProcessException
	 */
	public static void invokeErrorHandler(String pid, MatchResult res, String why)
			throws ProcessException
	{
		PRTTransitionOutputDef transOutputDef = res.error;
		boolean	log	= true;
		// If the error comes from the fragment rather than the match, no transition is logged,
		// because res.step may be absent.
		if (transOutputDef == null && res.frag != null)
		{
			transOutputDef = res.frag.error;
			log = false;
		}
		if (transOutputDef == null)
		{
			return;
		}

		StepPipeline pipe	= new StepPipeline();
		BizDocEvent evt		= res.toEvent();
		// The document name is overridden before the event
		// is merged into the pipeline
		evt.setDocName("ErrorDocument");
		pipe.merge(evt);
		IData data			= pipe.getPipe();
		IDataCursor	dataCursor	= data.getCursor();
		IDataUtil.put(dataCursor, "ErrorType", why);
		dataCursor.destroy();

		QualityOfService qos = Storage.getModelQoS(res.modelIdentifier);
		if (log)
		{
			String logsid = res.step.getLogSid();
			String logto = BaseStep.getLogSid(transOutputDef.targetStepId);
			AuditLogging.logTransition(qos, res.modelIdentifier, pid, logsid, logto, 1);
		}
		EventPublish.sendTx(pid, res.modelIdentifier, res.frag, null, null,
				transOutputDef.targetStepId,
				transOutputDef.destination, data, qos.isVolatileTransitions(), true,
		        null);
	}

	/**
	 * Returns data based on fields from the specified Trading Networks Envelope.
	 * 
	 * @param env a Trading Networks Envelope object containing attributes
	 * @param aids a list of fields that will be place in a destination IData
	 * object. Some special attributes are available:
	 * <ul>
	 * <LI>SenderID -- The document sender</LI>
	 * <LI>ReceiverID -- The document receiver</LI>
	 * <LI>UserStatus -- The user defined status</LI>
	 * </ul>
	 * These special attributes are always returned along with any attribute
	 * specified in <code>aids</code>.
	 * @return The attributes specified by <code>aids</code> as an IData object
	 */
	private static IData getAttributes(BizDocEnvelope env, String[] aids) {
		IData response = IDataFactory.create();
		IDataCursor responseCursor = response.getCursor();
		// These three keys are always present, even as null values, and an attribute with the same
		// name can overwrite them.
		IDataUtil.put(responseCursor, "SenderID", env.getSenderId());
		IDataUtil.put(responseCursor, "ReceiverID", env.getReceiverId());
		IDataUtil.put(responseCursor, "UserStatus", env.getUserStatus());
		if (aids != null) {
			BizDocType bdt = env.getDocType();
			IData atts = env.getAttributes();
			for (int i = 0; i < aids.length; i++) {
				// Names the document type does not define are skipped silently; the value is
				// stored under the requested name, not the attribute's name.
				BizDocAttribute bda = bdt.getAttribute(aids[i]);
				if (bda != null) {
					String key = bda.getName();
					IDataCursor attsCursor = atts.getCursor();
					Object val = IDataUtil.get(attsCursor, key);
					attsCursor.destroy();
					IDataUtil.put(responseCursor, aids[i], val);
				}
			}
		}
		responseCursor.destroy();
		return response;
	}

	/**
	 * Returns data based on profile information and extended profile
	 * fields tied to the appropriate Trading Networks partner profile.
	 *
	 * @param pid a Trading Networks profile id.
	 * @param fids array of fields that will be place in a destination
	 * IData object.
	 * @return profile and extended field information as an IData object.
	 */
	private static IData getProfileInfo(String pid, String[] fids) {
		IData response = IDataFactory.create();
		IData publ = IDataFactory.create();
		IDataCursor publCursor = publ.getCursor();
		IDataUtil.put(publCursor, "ProfileID", pid);
		// A profile store failure is logged, and the "public" entry then holds only ProfileID.
		try {
			ProfileSummary psum = ProfileStore.getProfileSummary(pid);
			if (psum != null) {
				IDataUtil.put(publCursor, "ProfileName", psum.getDisplayName());
				IDataUtil.put(publCursor, "Type", psum.getType());
				IDataUtil.put(publCursor, "Status", psum.getStatus());
				IDataUtil.put(publCursor, "PreferredProtocol", psum.getPreferredProtocol());
			}
		} catch (ProfileStoreException e) {
			MessageLogger.exceptionExecution(pid, 254, e, pid);
		} finally {
			publCursor.destroy();
		}
		IDataCursor responseCursor = response.getCursor();
		IDataUtil.put(responseCursor, "public", publ);
		if (fids != null) {
			IData priv = IDataFactory.create();
			// Each extended field fails on its own; a missing or failing field is left out of
			// "private" and does not stop the rest.
			for (int i = 0; i < fids.length; i++) {
				try {
					ExtendedProfileField extProfileField = 
						ProfileFldOps.getExtendedFieldByID(pid, fids[i]);
					if (extProfileField != null) {
						IDataCursor privCursor = priv.getCursor();
						IDataUtil.put(privCursor, fids[i], extProfileField.getValue());
						privCursor.destroy();
					}
				} catch (Exception e) {
					MessageLogger.exceptionExecution(pid, 257, e, new Object[]{pid, fids[i]});
				}
			}
			IDataUtil.put(responseCursor, "private", priv);
		}
		responseCursor.destroy();
		return response;
	}

	/**
	 * Convert a BizDoc to a flattened event.
	 * 
	 * @param env a Trading Networks Envelope object containing attributes
	 * @param name document name
	 * @param srole sender role from profile to extract
	 * @param rrole receiver role from profile to extract
	 * @param sfields sender fields from profile to extract
	 * @param rfields receiver fields from profile to extract
	 * @param atts list of trading network attributes to extract from event
	 * @return Business document event
	 */
	public static BizDocEvent bizDocToEvent(BizDocEnvelope env, String name,
			String srole, String rrole, String[] sfields, String[] rfields,
			String[] atts)
	{
		BizDocEvent evt = new BizDocEvent();
		evt.setDocName(name);

		evt.setSenderRole(srole);
		evt.setReceiverRole(rrole);
		evt.setSenderInfo(getProfileInfo(env.getSenderId(), sfields));
		evt.setReceiverInfo(getProfileInfo(env.getReceiverId(), rfields));

		evt.setAttribs(getAttributes(env, atts));
		evt.setDocId(env.getInternalId());
		evt.setDocType(env.getDocType().getId());
		// Requires a timestamp on the envelope; otherwise this throws NullPointerException.
		evt.setTimeStamp(env.getTimestamp().toString());

		return evt;
	}
}
