package com.wm.app.prt;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryMessageEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.lang.ns.NSName;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ModelIndexer
{
	// return values as index results
	public static final int NO_SUCH_MODEL = 0;
	public static final int NO_SUCH_FRAG = 1;
	public static final int OK = 2;
	public static final int NO_MORE_FRAGS = 3;
	
	/**
	 * nested:
	 * [modelIdentifier]
	 * [fragId]frag
	 */
	private static ConcurrentMap modelTable = new ConcurrentHashMap();

	/**
	 * nested:
	 * [modelIdentifier]
	 * [stepId]fragId
	 */
	private static ConcurrentMap modelAndStepIndex = new ConcurrentHashMap();

	/**
	 * nested:
	 * [modelIdentifier]
	 * [fragId]
	 * [docTypeID | optional:docFilter..] steps
	 */
	private static ConcurrentMap pubDocIndex = new ConcurrentHashMap();

	/**
	 * nested:
	 * [docTypeID
	 * [modelIdentifier]
	 * [fragId] (stepId, fragId, modelIdentifier)
	 */
	private static ConcurrentMap bizDocIndex = new ConcurrentHashMap();
	
	/**
	 * nested:
	 * [docTypeID] set<filter>
	 */
	private static ConcurrentMap bizDocFilters = new ConcurrentHashMap();

	/**
	 * nested:
	 * [trigger] modelIdentifier, fragId
	 */
	private static ConcurrentMap modelForTrigger = new ConcurrentHashMap();

	//Index to hold Start None Event for each model
	private static ConcurrentMap<ModelIdentifier, String> startNoneEventIndex = new ConcurrentHashMap<ModelIdentifier, String>();

	//Partnerlink EPRs
	private static ConcurrentMap partnerLinkEndPoints = new ConcurrentHashMap();
	
	// private, because ModelIndexer should not be instantiated
	private ModelIndexer() {
		// do nothing, by design, it should not be instantiated
	}
	
	public static IData getEndpointReference(ModelIdentifier modelIdentifier, String link, String roleType)
	{
		Map linkMap =  (Map) partnerLinkEndPoints.get(modelIdentifier);
		if(linkMap == null) return null;
		// For the "myRole" role type no reference is returned, even when one has been stored.
		if("myRole".equals(roleType))
	    {
            return null;
           
	    }
		else
		{
			return (IData) linkMap.get(link);
		}
	}
	
	public static void setEndpointReference(ModelIdentifier modelIdentifier, String link, IData binding)
	{
		// The get-then-put is not atomic. Two callers adding the first link for a model at once
		// can each create a map, and one of them will be lost.
		Map linkMap =  (Map) partnerLinkEndPoints.get(modelIdentifier);
		if(linkMap == null) 
		{
			linkMap = new HashMap(); 
			partnerLinkEndPoints.put(modelIdentifier, linkMap);
		}
		linkMap.put(link, binding);
	}
	
	public static void removeEndpointReference(ModelIdentifier modelIdentifier )
	{
		// The table is never null. Removing drops every link stored for the model.
		if(partnerLinkEndPoints != null )
			partnerLinkEndPoints.remove(modelIdentifier);
	}
	
	
	public static void add(PRTFragmentDef frag)
	{
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		String fid = frag.fragmentId;
		FragmentIdentifier fragmentIdentifier = new FragmentIdentifier(modelIdentifier, fid);
		List sids = frag.listStepIds();
		Map pubIdx = frag.getPublishedDocIndex();
		Map bizIdx = frag.getBizDocIndex();
		String startNoneEvent = frag.getStartNoneEventId();
		

		// auto-create this PRT ModelIndexer the first time it gets called
		if (modelTable==null){
			modelTable = new ConcurrentHashMap();
			modelAndStepIndex = new ConcurrentHashMap();
			pubDocIndex = new ConcurrentHashMap();
			bizDocIndex = new ConcurrentHashMap();
			modelForTrigger = new ConcurrentHashMap();
			startNoneEventIndex = new ConcurrentHashMap<ModelIdentifier, String>();
		}
			
		// cleanup old frag
		remove(fragmentIdentifier);
		
		// add new model
		// add new frag
		Map fragsForMid = (Map)modelTable.get(modelIdentifier);

		if (fragsForMid == null) {
			fragsForMid = new HashMap();
			modelTable.put(modelIdentifier, fragsForMid);
		}
		fragsForMid.put(fid, frag);
		
		Iterator iter;
		
		// add new stepIds
		Map inner = (Map)modelAndStepIndex.get(modelIdentifier);
		if (inner == null) {
			inner = new HashMap();
			modelAndStepIndex.put(modelIdentifier, inner);
		}
		iter = sids.iterator();
		while (iter.hasNext()) {
			inner.put(iter.next(), fid);
		}

		// add new index entries
		if (pubIdx!=null) {
			Map docIndex = (Map)pubDocIndex.get(modelIdentifier);
			if (docIndex==null){
				docIndex = new HashMap();
				pubDocIndex.put(modelIdentifier, docIndex);
			}
			docIndex.put(fid, pubIdx);
		}

		if (bizIdx != null) {
			Iterator bizIter = bizIdx.entrySet().iterator();
			while(bizIter.hasNext()) {
				Map.Entry entry = (Map.Entry)bizIter.next();
				String tid = (String)entry.getKey();
				Map fidByMid = (Map)bizDocIndex.get(tid);
				// Filters are only recorded when a doctype key is seen for the first time. A later
				// key that reuses an existing fidByMid map adds nothing new to bizDocFilters. The key
				// is "docTypeId:filter": the filter may hold ':' itself, the type id does not.
				if (fidByMid==null){
					fidByMid = new HashMap();
					bizDocIndex.put(tid, fidByMid);
					// add filters if any
					Set filters = (Set)bizDocFilters.get(tid.substring(0, tid.indexOf(':')));
					if (filters==null) filters = new HashSet();
					filters.add(tid.substring(tid.indexOf(':')+1));
					bizDocFilters.put(tid.substring(0, tid.indexOf(':')), filters);
				}
				Map aryByFid = (Map)fidByMid.get(modelIdentifier);
				if (aryByFid==null){
					aryByFid = new HashMap();
					fidByMid.put(modelIdentifier, aryByFid);
				}
				aryByFid.put(fid, entry.getValue());
			}
		}

		// Both the plain trigger and the input trigger map to this fragment. A null name is
		// skipped inside addModelForTrigger.
		addModelForTrigger(frag.triggerName, modelIdentifier, fid);
		addModelForTrigger(frag.getInputTriggerName(), modelIdentifier, fid);
		subscribeInputs(frag);
		//Register IS listeners for watch event steps
		try
		{
			// Listeners are only registered for enabled models. A failure here is logged and does
			// not undo the indexing already done above.
			if(Storage.isModelEnabled(modelIdentifier))
				ListenerManager.addListeners(frag);
		}
		catch(ProcessException e)
		{
			e.printStackTrace();
		}
		catch(Exception exc)
		{
			MessageLogger.exceptionGeneral(851, exc, new Object[] {modelIdentifier.getModelId(), null });
		}
		
		// A null start event leaves any entry already in the index as it is.
		if(startNoneEvent !=  null) {			
			startNoneEventIndex.put(modelIdentifier, startNoneEvent);
		}
	}

	/**
	 * Subscribes the fragment's input trigger (its trigger when it names none) to the type of each
	 * document its steps take as input, for the published-document receiver, once per trigger and
	 * type. Documents over JMS reach the receiver through the trigger's routing rules instead. With
	 * watt.prt.checkDuplicates the trigger checks redelivered documents for duplicates (wm.prt.duplicate).
	 */
	private static void subscribeInputs(PRTFragmentDef frag) {
		String trigger = frag.getSubscriptionTriggerName();
		for (Iterator steps = frag.getSteps().iterator(); trigger != null && !frag.usesJMS && steps.hasNext();) {
			BaseStep step = (BaseStep) steps.next();
			List<String> dtds = new ArrayList<String>();
			for (Object in : step.getPublishedDocInputs()) {
				dtds.add(((PRTPublishedDocInputDef) in).docType);
			}
			// message boundary events take published documents too (signals come by wm.prt.dispatch:Signal)
			for (Object evt : step.getPublishedDocBoundaryInputs()) {
				if (evt instanceof BoundaryMessageEvent) {
					dtds.add(((BoundaryMessageEvent) evt).getDocType());
				}
			}
			for (String dtd : dtds) {
				try {
					boolean known = false;
					for (Namespace.Subscription sub : Namespace.current().getSubscriptions(dtd))
						known |= sub.trigger().equals(NSName.create(trigger).getFullName()) && sub.service().equals(wm.prt.dispatch.PUBLISHED_DOC_RECEIVER);
					if (!known)
						Namespace.current().addSubscription(trigger, dtd, wm.prt.dispatch.PUBLISHED_DOC_RECEIVER, PRTProperties.checkDuplicates
								? Map.of("inDoubtDetection", "true", "resolverService", wm.prt.duplicate.RESOLVER) : new HashMap<String, String>());
				} catch (RuntimeException e) {
					MessageLogger.exceptionGeneral(104, e, trigger, dtd);
				}
			}
		}
	}

	private static void addModelForTrigger(String triggerName, ModelIdentifier modelIdentifier, String fid) {
		if (triggerName!=null) {
			Set fragsForTrg = (Set)modelForTrigger.get(triggerName);
			if (fragsForTrg == null) {
				fragsForTrg = new HashSet();
				modelForTrigger.put(triggerName, fragsForTrg);
			}
			fragsForTrg.add(new FragmentIdentifier(modelIdentifier, fid));
		}
	}

	/**
	 * remove this frag from our indexes
     *
     * @param fragmentIdentifier Fragment Identifier containing modelIdentifier and fragmentId
	 */
	public static int remove(FragmentIdentifier fragmentIdentifier)
	{
		// Returns NO_SUCH_FRAG when the fragment is not indexed, OK when others remain, and
		// NO_MORE_FRAGS when this was the model's last fragment. The model entry in modelTable is
		// dropped in that last case.
		PRTFragmentDef frag = getFragment(fragmentIdentifier.getModelIdentifier(),
                                          fragmentIdentifier.getFragmentId());
		if (frag == null) return NO_SUCH_FRAG;

		int stat = OK;
		// remove this frag from the modelTable.
		// if no more frags exist, remove the model
		Map fragsForMid = (Map)modelTable.get(fragmentIdentifier.getModelIdentifier());
		if (fragsForMid==null) return NO_SUCH_MODEL;
		if (fragsForMid.get(fragmentIdentifier.getFragmentId())==null) return NO_SUCH_FRAG;
		fragsForMid.remove(fragmentIdentifier.getFragmentId());
		if (fragsForMid.isEmpty()){
			stat = NO_MORE_FRAGS;
			modelTable.remove(fragmentIdentifier.getModelIdentifier());
		}

		// remove steps from this frag
		Map inner = (Map)modelAndStepIndex.get(fragmentIdentifier.getModelIdentifier());
		if (inner!=null) {
			// A step is removed only if it maps to this fragment id. Steps of other fragments in
			// the same model stay.
			Iterator iter = inner.values().iterator();
			while (iter.hasNext()) {
				if (fragmentIdentifier.getFragmentId().equals(iter.next()))
					iter.remove();
			}
			if (inner.isEmpty())
				modelAndStepIndex.remove(fragmentIdentifier.getModelIdentifier());
		}

		// remove pub docs from the frag
		Map pubInner = (Map)pubDocIndex.get(fragmentIdentifier.getModelIdentifier());
		if (pubInner!=null) {
			pubInner.remove(fragmentIdentifier.getFragmentId());
			if (pubInner.isEmpty())
				pubDocIndex.remove(fragmentIdentifier.getModelIdentifier());
		}

		// remove bizdocs from the frag
		Map bizIdx = frag.getBizDocIndex();
		if (bizIdx != null) {
			Iterator iter = bizIdx.keySet().iterator();
			while (iter.hasNext()) {
				String tid = (String)iter.next();
				Map fidByMid = (Map) bizDocIndex.get(tid);
				// Only this fragment's entry goes; filters in bizDocFilters are never removed.
				Map aryByFid = fidByMid == null ? null : (Map) fidByMid.get(fragmentIdentifier.getModelIdentifier());
				if (aryByFid != null) {
					aryByFid.remove(fragmentIdentifier.getFragmentId());
					if (aryByFid.isEmpty())
						fidByMid.remove(fragmentIdentifier.getModelIdentifier());
				}
			}
		}

		// remove this frag from all triggers
		Iterator triggerIter = modelForTrigger.entrySet().iterator();
		while(triggerIter.hasNext()) {
			Map.Entry entry = (Map.Entry)triggerIter.next();
			Set entryValue = (Set)entry.getValue();
			Iterator setIter = entryValue.iterator();
			// Trigger sets may become empty but are kept. identifyTrigger can then return an empty
			// array rather than null.
			while (setIter.hasNext()) {
				FragmentIdentifier innerEntryValue = (FragmentIdentifier)setIter.next();
                if (fragmentIdentifier.equals(innerEntryValue))
					setIter.remove();
			}
		}
		//Remove the Listener
		try{
			// Listener removal errors are swallowed so that index cleanup still completes.
			if(frag.getEFormIndex() != null) {
				ListenerManager.removeListeners(fragmentIdentifier.getModelIdentifier(), frag.getEFormIndex());
			}
		}
		catch(Throwable exc) {
		}
		// The start event is keyed per model; only the fragment that holds it clears it.
		startNoneEventIndex.remove(fragmentIdentifier.getModelIdentifier(), frag.getStartNoneEventId());
		return stat;
	}

	/**
	 * @return an array of ModelIdentifier objects
	 */
	public static ModelIdentifier [] listAllModelIDs(){
		Set midSet = modelTable.keySet();
		ModelIdentifier[] returnArray = new ModelIdentifier[midSet.size()];
		midSet.toArray(returnArray);
		return returnArray;
	}

	/**
	 * return an array of fids for the triggername provided
	 * used when the null Trigger is fired
	 * 
	 * @param trigger String containing trigger 
	 */
	public static FragmentIdentifier[] identifyTrigger(String trigger) {
		// Returns null both for a null trigger and for a trigger that was never registered.
		if (trigger==null) return null;
		FragmentIdentifier[] returnFids = null;
		Set fragsForTrg = (Set)modelForTrigger.get(trigger);
		if (fragsForTrg!=null) {
			returnFids = new FragmentIdentifier[fragsForTrg.size()];
			fragsForTrg.toArray(returnFids);
		}
		return returnFids;
	}

	/**
	 * return the list of steps indexed for this doctype and filter
	 * 
	 * @param dtd the doctype reference
	 * @param filter the doctype filter, if known
	 * @param doc the doc document
	 */
	public static List getStepsForDoc(ModelIdentifier modelIdentifier, String fid, String dtd, String filter, IData doc)
	{
		Map outerDocIndex = (Map)pubDocIndex.get(modelIdentifier);
		if (outerDocIndex!=null) {
			Map docIndex = (Map)outerDocIndex.get(fid);
			if (docIndex!=null){
				// A null filter is treated as empty so the lookup key is still well formed.
				filter = (filter==null?"":filter);
				// An exact "dtd:filter" key wins. With no filter the key is "dtd:" with an empty
				// filter part. Only when there is no exact hit is every entry evaluated against
				// the document.
				List returnList = (List)docIndex.get(dtd+":"+filter);
				if (returnList!=null) return returnList;
				returnList = new ArrayList();
				Iterator iter = docIndex.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					String entryKey = (String)entry.getKey();
					String docType = null;
					String docFilter = null;
					int pos = entryKey.indexOf(':');
					// The second ':' separates the doctype from the filter, so a doctype holding
					// one ':' such as "ns:Doc" keeps it. If there is no second ':', docType stays
					// null and the entry never matches dtd.
					pos = entryKey.indexOf(':', pos+1);
					if(pos!=-1) {
						docType = entryKey.substring(0, pos);
						docFilter = entryKey.substring(pos+1);
					}
					try {
						// A filter that fails to parse simply excludes that entry. One bad filter
						// does not abort the whole lookup.
						if (dtd.equals(docType) && PRTExpressionEval.evalToBoolean(docFilter, doc))
							returnList.addAll((List)entry.getValue());
					} catch (MalformedExpressionException ex) {
						// do nothing
					}
				}
				return returnList;
			}
		}
		return new ArrayList();
	}

	/*
	 * This method is used for retrieving start event of a process from indexer
	 * 
	 * modelIdentifier is the deployed model whose start event needs to be fetched
	 */
	public static String getStartNoneEvent(ModelIdentifier modelIdentifier) {
		return startNoneEventIndex.get(modelIdentifier);
	}
	 
	/**
	 * return the first frag for this model
	 * 
	 * @param modelIdentifier ModelIdentifier whose first frag is needed
	 */
	public static PRTFragmentDef getFirstFragforMid(ModelIdentifier modelIdentifier) {
		try {
			// Whichever fragment id the HashMap yields first is used, so "first" carries no
			// defined order. A missing model makes fragIdsForModel return null, which is caught
			// and turned into null.
			return getFragment(modelIdentifier,fragIdsForModel(modelIdentifier)[0]);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * return the first frag for this processIdentifier
     *
     * @param pid ProcessIdentifier
	 */
	public static PRTFragmentDef getFirstFragforPid(String pid) {
		return getFirstFragforPidAndMid(pid, null);
	}

	/**
	 * return the first frag for this processIdentifier
	 * 
	 * @param pid  ProcessIdentifier  passed for retrieving its modelIdentifier
	 * @param modelIdentifier ModelIdentifier
	 */
	public static PRTFragmentDef getFirstFragforPidAndMid(String pid, ModelIdentifier modelIdentifier) {
		
		// get & fill modelIdentifier
		try {
			// Without a model identifier, it is resolved from storage. Otherwise the given one is
			// cached for the process id, but only when nothing is cached yet, so an existing
			// mapping is never overwritten.
			if (modelIdentifier==null) {
				//try to get midId from pid 
				modelIdentifier = Storage.getModelId(pid);
				
			} else {
				//check if the cache already has the midId, if not then add it.
				//in case of process modelIdentifier will not be null..This may occur in case of Audit.
				ModelIdentifier cachedmidId = StorageMemory.getMidByPid(pid);
				if(cachedmidId == null){
					StorageMemory.addMidByPid(pid, modelIdentifier);
				}
			}
		} catch (Exception ex) {
			return null;
		}
		// return first frag for mid
		return getFirstFragforMid(modelIdentifier);
	}

	/**
	 * return the first frag for this processIdentifier
     *
     * @param pid ProcessIdentifier
     * @param conn Database Connection object
	 */
	public static PRTFragmentDef getFirstFragforPid(String pid, Connection conn) {
		ModelIdentifier modelIdentifier = null;
		// get & fill modelIdentifier
		try {
			modelIdentifier = Storage.getModelId(pid, conn);
		} catch (Exception ex) {
			return null;
		}
		// return first frag for mid
		return getFirstFragforMid(modelIdentifier);
	}

	/**
	 * return a stepId's fragment id given a modelIdentifier and a stepId
     *
     * @param modelIdentifier ModelIdentifier
     * @param sid Step id of fragment
	 */
	public static String getFragmentIDForStep(ModelIdentifier modelIdentifier,String sid){
		// This cast relies on add() always storing a HashMap.
		HashMap map = (HashMap)modelAndStepIndex.get(modelIdentifier);
		if(map!=null){
			String fid = (String)map.get(sid);
			if(fid!=null) return fid;
		}
		return null;
	}

	/**
	 * get a list of ([modelID, modelVersion, fragID, stepID, filter]) that use this biz document
     *
     * @param dtd String containing Business Document Type Definition
     * @param modelIdentifier ModelIdentifier, a null-valued identifier if no specific model needs to be targeted
	 */
	public static List getStepsForBizDoc (String dtd, ModelIdentifier modelIdentifier) {
		Set filters = (Set)bizDocFilters.get(dtd);
		// An unknown doctype returns an empty list. Once filters exist, the result can still be
		// null if none of their composed keys is indexed.
		if (filters==null) return new ArrayList();
		ArrayList steps = null;
		Iterator filterIter = filters.iterator();
		while (filterIter.hasNext()){
			Map fidForMid = (Map)bizDocIndex.get(dtd+":"+(String)filterIter.next());

			if (fidForMid!=null){
				if (steps==null) steps = new ArrayList();
				Iterator modelIter = fidForMid.entrySet().iterator();
				while (modelIter.hasNext()) {
					Map.Entry modelEntry = (Map.Entry)modelIter.next();
					ModelIdentifier compModelIdentifier = (ModelIdentifier)modelEntry.getKey();

					// modelIdentifier must not be null. A null-valued identifier, as reported by
					// isNull(), selects every model.
					if (modelIdentifier.isNull() || modelIdentifier.equals(compModelIdentifier)) {
						Map aryByFid = (Map)modelEntry.getValue();
						Iterator fidIter = aryByFid.entrySet().iterator();
						while (fidIter.hasNext()) {
							Map.Entry fidEntry = (Map.Entry)fidIter.next();
							String fid = (String)fidEntry.getKey();
							// Each stored value is a String array of the step id and the filter
							// (PRTFragmentDef.getBizDocIndex).
							String[] ary = (String[])fidEntry.getValue();
							steps.add(new String[] {compModelIdentifier.getModelId(),compModelIdentifier.getModelVersion(),fid,ary[0],ary[1]});
						}
					}
				}
			}
		}
		return steps;
	}

	/**
	 * getFragmentForStep
	 * Get the fragment object for a step that you know the model and step IDs of
     *
     * @param modelIdentifier ModelIdentifier
     * @param sid String containing Step id
     * @return PRTFragmentDef - Fragment object
	 */
	public static PRTFragmentDef getFragmentForStep(ModelIdentifier modelIdentifier, String sid)
	{
		Map inner = (Map)modelAndStepIndex.get(modelIdentifier);
		if (inner!=null) {
			String fid = (String)inner.get(sid);
			if (fid!=null) {
				return getFragment(modelIdentifier, fid);
			}
		}
		return null;
	}

	public static int countFrags(ModelIdentifier modelIdentifier) {
		Map frags = (Map)modelTable.get(modelIdentifier);
		// This counts fragments of one model. countAllFrags below counts models, not fragments.
		return (frags==null)?0:frags.size();
	}

	public static PRTFragmentDef getFragment(ModelIdentifier modelIdentifier, String fid) {
		Map fragsForMid = (Map)modelTable.get(modelIdentifier);

		return (PRTFragmentDef)((fragsForMid==null)?null:fragsForMid.get(fid));
	}

	/**
	 * Return fragment ids for modelIdentifier
     *
     * @param modelIdentifier ModelIdentifier
	 */
	public static String[] fragIdsForModel(ModelIdentifier modelIdentifier) {

		String[] fids = null;
		Map frags = (Map)modelTable.get(modelIdentifier);
		if (frags!=null) {
			fids = new String[frags.size()];
			( frags.keySet() ).toArray(fids);
		}
		return fids;
	}

	/**
	 * Return fragment maps for mid
     *
     * @param mid String containing ModelId, passed if modelVersion information is not needed
	 * @param allFlag true to include the fragments of every model
	 */
	public static Set fragIdsForMid(String mid, boolean allFlag) {
		// Values are the per-model fragment maps, so the result is a set of maps, not of ids. A
		// null mid with allFlag false yields an empty set.
		Set frags = new HashSet();
		ModelIdentifier modelIdentifier;
		Set modelTableKeys = modelTable.keySet();
		Iterator iter = modelTableKeys.iterator();
		while(iter.hasNext()) {
			modelIdentifier = (ModelIdentifier)iter.next();
			if(allFlag) {
				frags.add(modelTable.get(modelIdentifier));
			} else {
				if(mid != null && modelIdentifier.getModelId().equals(mid)) {
					frags.add(modelTable.get(modelIdentifier));
				}
			}
		}
		return frags;
	}
	
	public static int countAllFrags(){
		// This is the number of models, not of fragments.
		return modelTable.isEmpty()?0:modelTable.size();
	}

	/**
	 * Find the object for this stepId in all frags
	 * @param mid the target modelId
	 * @param sid the target stepId
	 * @param skipFragId the frag to skip
	 * @return the step if found, null if not found
	 */
	public static BaseStep findStepFromFrags(ModelIdentifier mid, String sid, String skipFragId){
		// fragIdsForModel returns null for an unknown model, and the loop below would then throw.
		String[] fragIds = fragIdsForModel(mid);

		for (String fid: fragIds) {
			if (!fid.equals(skipFragId)) {
				PRTFragmentDef frag = getFragment(mid, fid);
				if (frag != null) {
					BaseStep step = frag.findStep(sid);
					if (step != null) return step;
				}
			}
		}
		return null;
	}

	public static List<String> getStepIds(ModelIdentifier mid)
	{
		List<String> stepIds = new LinkedList<String>();
		// Throws for an unknown model, for the same reason as findStepFromFrags.
		String[] fragIds = fragIdsForModel(mid);

		for (String fid: fragIds){
			PRTFragmentDef frag = getFragment(mid, fid);
			if (frag != null)
				stepIds.addAll(frag.listStepIds());			
		}
		return stepIds;
	}
	
	public static Collection getSteps(ModelIdentifier mid)
	{
		// A HashSet is used, so a step object shared by two fragments appears once and no order is
		// kept.
		Collection stepSet = new HashSet();
		String[] fragIds = fragIdsForModel(mid);
		
		for (String fid: fragIds){
			PRTFragmentDef frag = getFragment(mid, fid);
			if(frag!=null)
				stepSet.addAll(frag.getSteps());
		}
		return stepSet;
	}

	/**
	 * Function to return idata for show-indexer
     *
     * @return IData modeling Index data
	 */
	public static IData getModelIndex()
	{
		// main return structure
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCursor = returnData.getCursor();
		
		// modelTable structure
		IData id_modelTable = IDataFactory.create();
		IDataCursor id_modelTableCursor = id_modelTable.getCursor();

		Iterator modelIter = modelTable.entrySet().iterator();
		while(modelIter.hasNext()) {
			Map.Entry entry = (Map.Entry)modelIter.next();

			ModelIdentifier modelIdentifier = (ModelIdentifier)entry.getKey();
			IData id_frags = IDataFactory.create();

			IDataCursor id_fragsCursor = id_frags.getCursor();

			Map frags = (Map)entry.getValue();
			Iterator fragIter = frags.entrySet().iterator();
			while(fragIter.hasNext()) {
				Map.Entry fragEntry = (Map.Entry)fragIter.next();
				String fid = (String)fragEntry.getKey();
				PRTFragmentDef frag = (PRTFragmentDef)fragEntry.getValue();
				IDataUtil.put(id_fragsCursor, fid, frag.getIData());
			}
			id_fragsCursor.destroy();
			// The display key is "modelId (version)", for example "M1 (2)". This text is for
			// display only and is not used for lookups.
			String modelKey = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
			IDataUtil.put(id_modelTableCursor, modelKey, id_frags);
		}
		id_modelTableCursor.destroy();
		IDataUtil.put(returnDataCursor, "modelTable", id_modelTable);

		// modelAndStepIndex
		IData id_modelAndStepIndex = IDataFactory.create();
		IDataCursor id_modelAndStepIndexCursor = id_modelAndStepIndex.getCursor();
		Iterator stepModelIter = modelAndStepIndex.entrySet().iterator();
		while(stepModelIter.hasNext()){
			Map.Entry entry = (Map.Entry)stepModelIter.next();
			ModelIdentifier modelIdentifier = (ModelIdentifier)entry.getKey();
			IData id_steps = IDataFactory.create();
			IDataCursor id_stepsCursor = id_steps.getCursor();
			Map steps = (Map)entry.getValue();
			Iterator stepIter = steps.entrySet().iterator();
			while(stepIter.hasNext()) {
				Map.Entry stepEntry = (Map.Entry)stepIter.next();
				String sid = (String)stepEntry.getKey();
				IDataUtil.put(id_stepsCursor, sid, stepEntry.getValue());
			}
			id_stepsCursor.destroy();
			String modelKey = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
			IDataUtil.put(id_modelAndStepIndexCursor, modelKey, id_steps);
		}
		id_modelAndStepIndexCursor.destroy();
		IDataUtil.put(returnDataCursor, "modelAndStepIndex", id_modelAndStepIndex);
   
		// start docIndex
		IData id_docIndex = IDataFactory.create();
		IDataCursor id_docIndexCursor = id_docIndex.getCursor();

		// pubDocIndex
		IData id_pubDocIndex = IDataFactory.create();
		IDataCursor id_pubDocIndexCursor = id_pubDocIndex.getCursor();

		Iterator pubModelIter = pubDocIndex.entrySet().iterator();
		while(pubModelIter.hasNext()) {
			Map.Entry entry = (Map.Entry)pubModelIter.next();
			ModelIdentifier modelIdentifier = (ModelIdentifier)entry.getKey();

			IData id_formid = IDataFactory.create();
			IDataCursor id_formidCursor = id_formid.getCursor();
			Map formid = (Map)entry.getValue();
			Iterator pubFidIter = formid.entrySet().iterator();
			while(pubFidIter.hasNext()) {
				Map.Entry fidEntry = (Map.Entry)pubFidIter.next();
				String fid = (String)fidEntry.getKey();

				IData id_forfid = IDataFactory.create();
				IDataCursor id_forfidCursor = id_forfid.getCursor();
				Map forfid = (Map)fidEntry.getValue();
				Iterator pubDtdIter = forfid.entrySet().iterator();
				while(pubDtdIter.hasNext()) {
					Map.Entry dtdEntry = (Map.Entry)pubDtdIter.next();
					String dtd = (String)dtdEntry.getKey();
					IDataUtil.put(id_forfidCursor, dtd, dtdEntry.getValue());
				}
				id_forfidCursor.destroy();
				IDataUtil.put(id_formidCursor, fid, id_forfid);
			}
			id_formidCursor.destroy();
			String modelKey = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
			IDataUtil.put(id_pubDocIndexCursor, modelKey, id_formid);
		}
		id_pubDocIndexCursor.destroy();
		IDataUtil.put(id_docIndexCursor, "pub", id_pubDocIndex);

		// bizDocIndex
		IData id_bizDocIndex = IDataFactory.create();
		IDataCursor id_bizDocIndexCursor = id_bizDocIndex.getCursor();
		Iterator bizTidIter = bizDocIndex.entrySet().iterator();
		while(bizTidIter.hasNext()) {
			Map.Entry entry = (Map.Entry)bizTidIter.next();
			String tid = (String)entry.getKey();
			IData id_fidByMid = IDataFactory.create();
			IDataCursor id_fidByMidCursor = id_fidByMid.getCursor();
			Map fidByMid = (Map)entry.getValue();
			Iterator bizModelIter = fidByMid.entrySet().iterator();
			while(bizModelIter.hasNext()) {
				Map.Entry modelEntry = (Map.Entry)bizModelIter.next();
				ModelIdentifier modelIdentifier = (ModelIdentifier)modelEntry.getKey();
				IData id_aryByFid = IDataFactory.create();
				IDataCursor id_aryByFidCursor = id_aryByFid.getCursor();
				Map aryByFid = (Map)modelEntry.getValue();
				Iterator bizDtdIter = aryByFid.entrySet().iterator();
				while(bizDtdIter.hasNext()) {
					Map.Entry dtdEntry = (Map.Entry)bizDtdIter.next();
					String dtd = (String)dtdEntry.getKey();
					IDataUtil.put(id_aryByFidCursor, dtd, dtdEntry.getValue());
				}
				id_aryByFidCursor.destroy();
				String modelKey = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
				IDataUtil.put(id_fidByMidCursor, modelKey, id_aryByFid);
			}
			id_fidByMidCursor.destroy();
			IDataUtil.put(id_bizDocIndexCursor, tid, id_fidByMid);
		}
		id_bizDocIndexCursor.destroy();
		IDataUtil.put(id_docIndexCursor, "bizdoc", id_bizDocIndex);
		IDataUtil.put(returnDataCursor, "docIndex", id_docIndex);
		id_docIndexCursor.destroy();

		IData id_triggers = IDataFactory.create();
		IDataCursor id_triggersCursor = id_triggers.getCursor();
		Iterator triggerKeyIter = modelForTrigger.keySet().iterator();
		while (triggerKeyIter.hasNext()) {
			String trigger = (String)triggerKeyIter.next();
			Set fragsForTrg = (Set)modelForTrigger.get(trigger);
			Iterator triggerFragIter = fragsForTrg.iterator();
			while(triggerFragIter.hasNext()) {
				FragmentIdentifier fragmentIdentifier = (FragmentIdentifier)triggerFragIter.next();
				String fragmentIdentStr = fragmentIdentifier.getModelIdentifier().getModelId() +
				                          " (" + fragmentIdentifier.getModelIdentifier().getModelVersion() + ") - " +
				                          fragmentIdentifier.getFragmentId();
				// insertAfter is used instead of put, so a trigger shared by several fragments
				// appears once per fragment under the same key.
				id_triggersCursor.insertAfter(trigger, fragmentIdentStr);
			}

		}

		id_triggersCursor.destroy();
		IDataUtil.put(returnDataCursor, "modelForTrigger", id_triggers);
		returnDataCursor.destroy();
		return returnData;
	}
}
