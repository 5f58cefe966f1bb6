/*
 * StepPipeline wraps one IData pipeline for a process step and merges incoming events into it:
 * business-document events, transition events, published-document events, dynamic-join results and
 * dynamic call-activity results. Each merge puts its payload at the pipeline's top level. It also
 * keeps bookkeeping under ProcessData (ConversationID, Roles, LastEvents, UserProperties) and
 * under ProcessData/PRTInternal (PubDocs, BizDocs, firstDocInfo, the cancel and process-wide error
 * flags, private role fields). ensure creates each nested container on first use, so the writers
 * need nothing set up in advance. merge(BizDocEvent) and merge(TransitionEvent) collect their
 * failures in an error list instead of throwing, and hasErrors reports them. The static helpers
 * getPath and getPipeline build slash paths into this layout and cut a pipeline down to a
 * transition's keys.
 */
package com.wm.app.prt;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicCallActivityTransitionMetaData;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.MiscUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every merge writes into the single pipe object held here, so the results of successive calls
 * build on each other.
 */
public class StepPipeline {

    /**
     * Used only by main, as a sample attribute name for getPath.
     */
    private static final String FIELD1_STR = "field1";

    private static final String ITEM1_STR = "item1";

    /**
     * Placeholder value: it marks membership in stdField and serves as a sample partner id in the
     * test events.
     */
    private static final String FOO_STR = "foo";

    /**
     * Keys of the two halves of a role record given to addRoleInfo: the public half goes to
     * ProcessData/Roles and the private half to ProcessData/PRTInternal/Roles.
     */
    private static final String PRIVATE_STR = "private";

    private static final String PUBLIC_STR = "public";

    /**
     * Stays null until the first addError, so a non-null list always holds at least one exception;
     * nothing ever clears it.
     */
    private List errors;

    /**
     * Every merge writes into this object, and getPipe returns it, so callers see all later
     * changes.
     */
    private IData pipe;

    /**
     * Field-type codes for getPath: biz doc attribute, role field, and any other value, which
     * takes the default plain obj/att path.
     */
    public static final int BDEATT = 0;

    public static final int PFIELD = 1;

    public static final int PUBFLD = 2;

    // these fields are stored directly within ProcessData/Roles
    // instead of under ProcessData/PRTInternal/Roles
    private static Hashtable stdField = null;

    static{
        stdField = new Hashtable();
        // Only the key set matters, because getPath tests get(att) for null; the stored value is
        // just a non-null marker.
        stdField.put("ProfileID", FOO_STR);
        stdField.put("ProfileName", FOO_STR);
        stdField.put("Type", FOO_STR);
        stdField.put("Status", FOO_STR);
        stdField.put("PreferredProtocol", FOO_STR);
        stdField.put("LastSendingLocale", FOO_STR);
    }

    public StepPipeline() {
        this(IDataFactory.create());
    }

    /**
     * The given pipeline is stored by reference, so merges change the caller's IData directly.
     */
    public StepPipeline(IData pipe) {
        this.pipe = pipe;
    }

    public boolean hasErrors() {
        return errors != null;
    }

    public IData getPipe() {
        return pipe;
    }

    /**
     * Each typed merge does nothing when given null, so only the views that evt actually yields
     * take effect; LastEvents is appended after all content has been merged.
     */
    public void merge(Event evt) {
        merge(evt.asBizDocEvent());
        merge(evt.asTransitionEvent());
        merge(evt.asPublishedDocEvent());
        addLastEvents(evt);
    }

    /**
     * Non-transition metadata is appended to ProcessData/LastEvents. Transitions are also
     * appended, except the private-pipeline case, which copies the event pipeline's own
     * LastEvents. Every transition then stamps its model and step ids.
     */
    private void addLastEvents(Event evt) {
        IData pdata = ensure(pipe, "ProcessData");
        // Unwrap the meta data from evt and append it to the IData LastEvents
        EventMetaData emd = evt.getMetaData();
        if (!(emd instanceof TransitionMetaData)) {
            IData laste = ensure(pdata, "LastEvents");
            IDataCursor lasteCursor = laste.getCursor();
            // Moving to the end makes insertAfter append, so LastEvents keeps one PRTEvents entry
            // per merged event, oldest first, even though the keys repeat.
            lasteCursor.last();
            lasteCursor.insertAfter("PRTEvents", emd);
            lasteCursor.destroy();
        } else {
            // A transition whose source server id is _PRT_PRIVATE_PIPELINE_ carries
            // its own LastEvents in the event pipeline; those are copied as is
            TransitionMetaData tmd = (TransitionMetaData) emd;
            boolean specialUserTaskCase = (tmd.getSourceServerId() != null && tmd
                    .getSourceServerId().equals("_PRT_PRIVATE_PIPELINE_"));
            if (!specialUserTaskCase) {
                // Normal transition case - append tmd from evt to pdata LastEvents
                IData laste = ensure(pdata, "LastEvents");
                IDataCursor lasteCursor = laste.getCursor();
                lasteCursor.last();
                lasteCursor.insertAfter("PRTEvents", emd);
                lasteCursor.destroy();
            } else {
                // Special case: get the event pipeline and its ProcessData,
                // then add its LastEvents and AuditContext back into pdata
                TransitionEvent te = evt.asTransitionEvent();
                // Requires the transition pipe to carry ProcessData; if it is missing, evtPData is
                // null and the getCursor call below fails.
                IData evtPipe = te.getPipe();
                IDataCursor evtPipeCursor = evtPipe.getCursor();
                IData evtPData = IDataUtil.getIData(evtPipeCursor, "ProcessData");
                evtPipeCursor.destroy();
                // Get and add back the LastEvents evtPData
                IDataCursor evtPDataCursor = evtPData.getCursor();
                IData evtLastEvents = IDataUtil.getIData(evtPDataCursor, "LastEvents");
                String auditContext = IDataUtil.getString(evtPDataCursor, "AuditContext");
                evtPDataCursor.destroy();
                IDataCursor pDataCursor = pdata.getCursor();
                pDataCursor.insertAfter("LastEvents", evtLastEvents);
                pDataCursor.insertAfter("AuditContext", auditContext);
                pDataCursor.destroy();
            }
        }
        // Now set the ProcessData fields from the tmd if it's a TransitionEvent
        if (emd instanceof TransitionMetaData) {
            TransitionMetaData tmd = (TransitionMetaData) emd;
            IDataCursor pdataCursor = pdata.getCursor();
            IDataUtil.put(pdataCursor, "tmdModelId", tmd.getModelId());
            IDataUtil.put(pdataCursor, "tmdTargetStepId", tmd.getTargetStepId());
            IDataUtil.put(pdataCursor, "tmdSourceStepId", tmd.getSourceStepId());
            pdataCursor.destroy();
        }
    }

    /**
     * Sets the flag that hasCancelTrack reads; mergeProcessData also carries it over from incoming
     * ProcessData.
     */
    public void addCancelTrack() {
        IData pdata = ensure(pipe, "ProcessData");
        IData privt = ensure(pdata, "PRTInternal");
        IDataCursor privtCursor = privt.getCursor();
        IDataUtil.put(privtCursor, "CancelTrack", Boolean.TRUE);
        privtCursor.destroy();
    }

    /**
     * Reads the flag from this pipe's ProcessData/PRTInternal; if either container is absent, the
     * result is false.
     */
    public boolean hasCancelTrack() {
        IDataCursor pipeCursor = pipe.getCursor();
        IData pdata = IDataUtil.getIData(pipeCursor, "ProcessData");
        pipeCursor.destroy();
        return hasCancelTrack(pdata);
    }

    /**
     * Takes a ProcessData directly, so mergeProcessData can test an incoming one without touching
     * this pipe.
     */
    private boolean hasCancelTrack(IData src) {
        boolean hasCancel = false;
        if (src != null) {
            IDataCursor srcCursor = src.getCursor();
            IData privt = IDataUtil.getIData(srcCursor, "PRTInternal");
            srcCursor.destroy();
            if (privt != null) {
                IDataCursor privtCursor = privt.getCursor();
                hasCancel = IDataUtil.getBoolean(privtCursor, "CancelTrack");
                privtCursor.destroy();
            }
        }

        return hasCancel;
    }

    /**
     * Works like addCancelTrack but with the _ProcWideErrTrack_ key; once set, no method here
     * clears it.
     */
    public void markProcessWideErrorTrack() {
        IData pdata = ensure(pipe, "ProcessData");
        IData privt = ensure(pdata, "PRTInternal");
        IDataCursor privtCursor = privt.getCursor();
        IDataUtil.put(privtCursor, "_ProcWideErrTrack_", Boolean.TRUE);
        privtCursor.destroy();
    }

    public boolean isProcessWideErrorTrack() {
        IDataCursor pipeCursor = pipe.getCursor();
        IData pdata = IDataUtil.getIData(pipeCursor, "ProcessData");
        pipeCursor.destroy();
        return isProcessWideErrorTrack(pdata);
    }

    /**
     * Mirrors hasCancelTrack(IData): false when ProcessData or PRTInternal is missing.
     */
    private boolean isProcessWideErrorTrack(IData src) {
        boolean hasErrorTrack = false;
        if (src != null) {
            IDataCursor srcCursor = src.getCursor();
            IData privt = IDataUtil.getIData(srcCursor, "PRTInternal");
            srcCursor.destroy();
            if (privt != null) {
                IDataCursor privtCursor = privt.getCursor();
                hasErrorTrack = IDataUtil.getBoolean(privtCursor, "_ProcWideErrTrack_");
                privtCursor.destroy();
            }
        }

        return hasErrorTrack;
    }

    /**
     * A named document replaces any top-level value under its name and is recorded in PubDocs.
     * Unnamed content is merged key by key into the top level and is not recorded.
     */
    public void merge(PublishedDocEvent evt) {
        if (evt != null) {
            String name = evt.getDocName();
            if (name != null) {
                IDataCursor pipeCursor = pipe.getCursor();
                IDataUtil.put(pipeCursor, name, evt.getContent());
                pipeCursor.destroy();
                addPubToProcessData(name);
            }
            else {
                IDataUtil.merge(evt.getContent(), pipe);
            }
        }
    }

    /**
     * dynamicJoinEvents maps each document name to the events received for it. Each name gets an
     * array of contents in the inner map's iteration order. For example, PO -> {a: e1, b: e2}
     * becomes PO = [e1 content, e2 content]. An empty inner map yields a zero-length array, which
     * is still recorded in PubDocs.
     */
    public void mergeDynamicJoin(Map<String, Map> dynamicJoinEvents) {
        Iterator<Map.Entry<String, Map>> iter = dynamicJoinEvents.entrySet().iterator();

        // For each pubdoc name, get the events associated with it and construct the IData array
        while (iter.hasNext()) {
            Map.Entry<String, Map> entry = iter.next();
            String docName = entry.getKey();
            Map events = entry.getValue();
            // Construct the pub doc array
            IData[] pubDocData = new IData[events.size()];
            int pubDocIndex = 0;
            // Inner map values are cast to PublishedDocEvent, so a value of any other type throws
            // ClassCastException here.
            Iterator<PublishedDocEvent> iter2 = events.values().iterator();
            while (iter2.hasNext()) {
                PublishedDocEvent event = iter2.next();
                pubDocData[pubDocIndex++] = event.getContent();
            }
            IDataCursor pipeCursor = pipe.getCursor();
            IDataUtil.put(pipeCursor, docName, pubDocData);
            pipeCursor.destroy();
            addPubToProcessData(docName);
       }
    }

    /**
     * Merge after dynamic call join
     *
     * @param stepEvents Events received from the dynamic call activity subprocesses
     * @param dynamicEmd The DynamicCallActivityTransitionMetaData that has all the run-time info associated
     *                   with the dynamic call activity
     */
    public void mergeDynamicCallActivity(List<Event> stepEvents, DynamicCallActivityTransitionMetaData dynamicEmd) {
        // Opened here but used only after the event loop, when the collected arrays are written.
        IDataCursor pipeCursor = pipe.getCursor();

        // Output pipeline names and lists...
        Map<String, IData[]> outputMap = new HashMap<String, IData[]>();

        // Event order matters for transition events, because a later pipe merged onto the same
        // keys overwrites an earlier one.
        for (Event event : stepEvents) {
            if (event instanceof PublishedDocEvent) {
                PublishedDocEvent outputPipeline = (PublishedDocEvent)event;
                // Every subprocess index must fall inside some instance's range; otherwise a null
                // instance is returned and the field access below throws.
                DynamicCallActivityTransitionMetaData.CallActivityModelInstance instance =
                        getOutputPipelineName(outputPipeline.getSubprocessIndex(), dynamicEmd);
                IData[] outputPipelineData = outputMap.get(instance.outputPipelineName);
                if (outputPipelineData == null) {
                    // One entry per subprocess instance of this model
                    outputPipelineData = new IData[instance.numInstances];
                    outputMap.put(instance.outputPipelineName, outputPipelineData);
                }
                // Position is relative to the instance's start index
                outputPipelineData[outputPipeline.getSubprocessIndex() - instance.startIndexPos] =
                            outputPipeline.getContent();
            } else if (event instanceof DynamicCallActivityTransitionEvent) {
                IDataUtil.merge(((DynamicCallActivityTransitionEvent)event).getPipe(), pipe);
            }
        }
        
        // Now iterate over pipelines and insert into pipeline
        for(Map.Entry<String, IData[]> entry : outputMap.entrySet())
        {
            String outputPipelineName = entry.getKey();
            IData[] outputPipelineData = entry.getValue();
            IDataUtil.put(pipeCursor, outputPipelineName, outputPipelineData);
        }
        pipeCursor.destroy();
    }

    /**
     * Given an index position, find the call activity model instance whose range contains it
     *
     * @param index The subprocess index to look up
     * @param dynamicEmd The dynamicEmd for the current transition
     * @return The matching model instance, or null if none matches
     */
    private DynamicCallActivityTransitionMetaData.CallActivityModelInstance
        getOutputPipelineName(int index, DynamicCallActivityTransitionMetaData dynamicEmd) {
        // Linear scan for the first instance with startIndexPos <= index < startIndexPos +
        // numInstances; if ranges overlap, the earlier list entry wins. For example, start 2 with
        // 3 instances covers indexes 2, 3 and 4.
        List<DynamicCallActivityTransitionMetaData.CallActivityModelInstance> instances =
                dynamicEmd.getCallActivityModelInstances();
        for(DynamicCallActivityTransitionMetaData.CallActivityModelInstance instance:instances) {
            if ((instance.startIndexPos + instance.numInstances) > index &&
                (index >= instance.startIndexPos)) {
                // We found a matching one...
                return instance;
            }
        }
        return null;
    }

    /**
     * Only the key is used later: mergeProcessData walks the PubDocs keys. The "PRT" value is a
     * marker, and a repeated name just replaces its entry.
     */
    private void addPubToProcessData(String name) {
        IData pdata = ensure(pipe, "ProcessData");
        IData privt = ensure(pdata, "PRTInternal");
        IData pdocs = ensure(privt, "PubDocs");
        IDataCursor pdocsCursor = pdocs.getCursor();
        IDataUtil.put(pdocsCursor, name, "PRT");
        pdocsCursor.destroy();
    }

    /**
     * Stores the document id under its name at the top level and overwrites ConversationID. Then
     * it records the document in timestamp order and binds the sender and receiver roles.
     */
    public void merge(BizDocEvent evt) {
        if (evt == null) {
            return;
        }

        String name = evt.getDocName();
        if (name == null) {
            return;
        }

        IDataCursor pipeCursor = pipe.getCursor();
        IDataUtil.put(pipeCursor, name, evt.getDocId());
        pipeCursor.destroy();
        IData pdata = ensure(pipe, "ProcessData");
        IDataCursor pdataCursor = pdata.getCursor();
        IDataUtil.put(pdataCursor, "ConversationID", evt.getConversationId());
        pdataCursor.destroy();

        // True only when this pipe had no BizDocs list yet, so first-document info is built for
        // the first document ever merged, or for any event flagged as first.
        boolean first = addBizDocToProcessData(evt.getDocId(), name, evt
                .getTimeStamp(), evt.getAttribs());

        IData fdinfo = null;
        // addFirstDocInfo replaces any earlier firstDocInfo, so a later event flagged as first
        // overrides it. The sender and receiver entries are added to the same fdinfo object
        // afterwards.
        if (first || evt.isFirstDoc()) {
            fdinfo = IDataFactory.create();
            IDataCursor fdinfoCursor = fdinfo.getCursor();
            IDataUtil.put(fdinfoCursor, "docType", evt.getDocType());
            fdinfoCursor.destroy();
            addFirstDocInfo(fdinfo);
        }

        String profileId;
        String srole = evt.getSenderRole();
        IData sfields = evt.getSenderInfo();
        if (srole != null) {
            // Each role is bound in its own try, so a failure such as a role rebind on the sender
            // is recorded and the receiver is still processed.
            try {
                profileId = addRoleInfo(srole, sfields);
                // profileId can be null when the role info has no public part; internalId is then
                // stored as null.
                if (fdinfo != null) {
                    IData fdsend = IDataFactory.create();
                    IDataCursor fdsendCursor = fdsend.getCursor();
                    IDataUtil.put(fdsendCursor, "internalId", profileId);
                    IDataUtil.put(fdsendCursor, "roleName", srole);
                    fdsendCursor.destroy();
                    IDataCursor fdinfoCursor = fdinfo.getCursor();
                    IDataUtil.put(fdinfoCursor, "sender", fdsend);
                    fdinfoCursor.destroy();
                }
            }
            catch (Exception e) {
                addError(e);
            }
        }

        String rrole = evt.getReceiverRole();
        IData rfields = evt.getReceiverInfo();
        if (rrole != null) {
            try {
                profileId = addRoleInfo(rrole, rfields);
                if (fdinfo != null) {
                    IData fdrecv = IDataFactory.create();
                    IDataCursor fdrecvCursor = fdrecv.getCursor();
                    IDataUtil.put(fdrecvCursor, "internalId", profileId);
                    IDataUtil.put(fdrecvCursor, "roleName", rrole);
                    fdrecvCursor.destroy();
                    IDataCursor fdinfoCursor = fdinfo.getCursor();
                    IDataUtil.put(fdinfoCursor, "receiver", fdrecv);
                    fdinfoCursor.destroy();
                }
            }
            catch (Exception e) {
                addError(e);
            }
        }
    }

    /**
     * BizDocs holds a ___bdid___ IData that maps each document name to its id, followed by one
     * attributes entry per name. Both are kept in the same order, newest timestamp first. Returns
     * true only when this call created the ___bdid___ list.
     */
    public boolean addBizDocToProcessData(String bizDocId, String name,
            String timeStamp, IData atts) {
        IData pdata = ensure(pipe, "ProcessData");
        IData privt = ensure(pdata, "PRTInternal");
        IData bdocs = ensure(privt, "BizDocs");
        IDataCursor bdocsCursor = bdocs.getCursor();
        IData bdlist = IDataUtil.getIData(bdocsCursor, "___bdid___");

        boolean first = false;
        // The timeStamp is written into atts, so the caller's attributes IData is modified and
        // stored as is.
        if (atts == null) {
            atts = IDataFactory.create();
        }
        IDataCursor attsCursor = atts.getCursor();
        IDataUtil.put(attsCursor, "timeStamp", timeStamp);
        attsCursor.destroy();
        if (bdlist == null) {
            bdlist = IDataFactory.create();
            IDataUtil.put(bdocsCursor, "___bdid___", bdlist);
            first = true;
        }
        IDataCursor bdlistCursor = bdlist.getCursor();
        // If first is true then it means that the bdlist and bdcursor are empty
        // following code sorts the bdlist based on the biz doc timestamp
        boolean entryInserted = false;
        // Both cursors are stepped together, which relies on the attribute entries after
        // ___bdid___ being in the same order as bdlist. The loop inserts before the first stored
        // document with an older timestamp. For example, days 1, 5, 4 arriving in that order give
        // [5,1], then [5,4,1].
        if (!first) {
            bdocsCursor.next(); // from ___bdid___ to the first document's attributes
            bdlistCursor.next(); // to the first document's id
            do {
                IData tmpAtts = (IData)bdocsCursor.getValue();
                IDataCursor tmpCursor = tmpAtts.getCursor();
                String tmpTimeStamp = IDataUtil.getString(tmpCursor, "timeStamp");
                tmpCursor.destroy();
                // Timestamps are compared as strings, so ordering is correct only when their text
                // sorts the same way as time. Equal timestamps leave the new document after the
                // existing one.
                if (tmpTimeStamp.compareTo(timeStamp) < 0) {
                    bdlistCursor.insertBefore(name, bizDocId);
                    bdocsCursor.insertBefore(name, atts);
                    entryInserted = true;
                    break;
                }
                bdlistCursor.next();
            } while(bdocsCursor.next());
        }
        // Reached when the list was just created, or when no stored timestamp is older than the
        // new one, so the new document goes after the others.
        if (first || !entryInserted) {
            IDataUtil.put(bdlistCursor, name, bizDocId);
            IDataUtil.put(bdocsCursor, name, atts);
        }
        bdlistCursor.destroy();
        bdocsCursor.destroy();

        return first;
    }

    /**
     * Replaces any existing firstDocInfo under PRTInternal.
     */
    public void addFirstDocInfo(IData info) {
        IData pdata = ensure(pipe, "ProcessData");
        IData privt = ensure(pdata, "PRTInternal");

        IDataCursor privtCursor = privt.getCursor();
        IDataUtil.put(privtCursor, "firstDocInfo", info);
        privtCursor.destroy();
    }

    /**
     * ProcessData is removed from the incoming pipe before the bulk merge, so it cannot replace
     * this pipe's ProcessData wholesale. It is merged field by field instead and then put back
     * into the event's pipe. Any exception, including a role rebind, is recorded, and the steps
     * already done stay applied.
     */
    public void merge(TransitionEvent evt) {
        if (evt != null) {
            IData inpipe = evt.getPipe();
            if (inpipe != null) {
                try {
                    IDataCursor inpipeCursor = inpipe.getCursor();
                    IData pdata = IDataUtil.getIData(inpipeCursor, "ProcessData");
                    IDataUtil.remove(inpipeCursor, "ProcessData");
                    inpipeCursor.destroy();
                    IDataUtil.merge(inpipe, pipe);
                    mergeProcessData(pdata);
                    inpipeCursor = inpipe.getCursor();
                    IDataUtil.put(inpipeCursor, "ProcessData", pdata);
                    inpipeCursor.destroy();
                }
                catch (Exception e) {
                    addError(e);
                    return;
                }
            }
        }
    }

    /**
     * Replays each part of another ProcessData through the same helpers used for live events. Biz
     * docs therefore stay in timestamp order, role rebinding is still checked, and flags are only
     * ever set, never cleared.
     */
    private void mergeProcessData(IData src) throws ProcessException {
        // Get ConversationId
        IDataCursor srcCursor = src.getCursor();
        String cid = IDataUtil.getString(srcCursor, "ConversationID");
        if (cid != null) {
            IData tgt = ensure(pipe, "ProcessData");
            IDataCursor tgtCursor = tgt.getCursor();
            IDataUtil.put(tgtCursor, "ConversationID", cid);
            tgtCursor.destroy();
        }

        IData pdocs = (IData) deepGet(src, "PRTInternal", "PubDocs");
        if (pdocs != null) {
            IDataCursor pdocsCursor = pdocs.getCursor();
            // Only PubDocs keys are copied; their values are marker strings.
            while (pdocsCursor.next()) {
                addPubToProcessData(pdocsCursor.getKey());
            }
            pdocsCursor.destroy();
        }

        IData bdocs = (IData) deepGet(src, "PRTInternal", "BizDocs");
        if (bdocs != null) {
            IDataCursor bdocsCursor = bdocs.getCursor();
            IData bdlist = IDataUtil.getIData(bdocsCursor, "___bdid___");
            if (bdlist != null) {
                IDataCursor bdlistCursor = bdlist.getCursor();
                // Each document's attributes are looked up by its name in the source BizDocs and
                // re-inserted here, so documents from both pipelines end up in one
                // timestamp-ordered list.
                while (bdlistCursor.next()) {
                    // Get the docName
                    String docName = bdlistCursor.getKey();
                    // Get the docId
                    String bizDocId = (String)bdlistCursor.getValue();
                    // Get the timestamp
                    IData atts = IDataUtil.getIData(bdocsCursor, docName);
                    IDataCursor attsCursor = atts.getCursor();
                    String timeStamp = IDataUtil.getString(attsCursor, "timeStamp");
                    attsCursor.destroy();
                    addBizDocToProcessData(bizDocId, docName, timeStamp, atts);
                }
                bdlistCursor.destroy();
            }
            bdocsCursor.destroy();
        }

        IData fdinfo = (IData) deepGet(src, "PRTInternal", "firstDocInfo");
        if (fdinfo != null) {
            addFirstDocInfo(fdinfo);
        }

        // Public role fields come from ProcessData/Roles and private ones from PRTInternal/Roles,
        // paired by role name. A source that has public Roles must also carry PRTInternal/Roles,
        // or prvRoles.getCursor fails.
        IData pubRoles = IDataUtil.getIData(srcCursor, "Roles");
        IData prvRoles = (IData) deepGet(src, "PRTInternal", "Roles");
        if (pubRoles != null) {
            IDataCursor rolec = pubRoles.getCursor();
            while (rolec.next()) {
                String rname = rolec.getKey();
                IData rinfo = IDataFactory.create();
                IDataCursor rinfoCursor = rinfo.getCursor();

                IDataUtil.put(rinfoCursor, PUBLIC_STR, rolec.getValue());
                IDataCursor prvRolesCursor = prvRoles.getCursor();
                IDataUtil.put(rinfoCursor, PRIVATE_STR,
                        IDataUtil.get(prvRolesCursor, rname));
                prvRolesCursor.destroy();
                rinfoCursor.destroy();
                // addRoleInfo throws ProcessException when the role is already bound to a
                // different profile; this ends the whole merge.
                addRoleInfo(rname, rinfo);
            }
            rolec.destroy();
        }

        // Add UserProperties...
        IData uprops = IDataUtil.getIData(srcCursor, "UserProperties");
        srcCursor.destroy();
        if (uprops != null) {
            // UserProperties from the source replace this pipe's value as a whole.
            IData tgt = ensure(pipe, "ProcessData");
            IDataCursor tgtCursor = tgt.getCursor();
            IDataUtil.put(tgtCursor, "UserProperties", uprops);
            tgtCursor.destroy();
        }

        if (hasCancelTrack(src)) {
            addCancelTrack();
        }

        if (isProcessWideErrorTrack(src)) {
            markProcessWideErrorTrack();
        }
    }

    /**
     * Writes the step's identity into ProcessData. pid is split by AuditLogging into an instance
     * id and an iteration. Counters are stored as strings, for example tryCount 2 becomes "2".
     * UserProperties is written only when the fragment has some, so otherwise any earlier value
     * stays.
     */
    public void setProcessData(String pid, String sid, int tryCount,
            int loopCounter, PRTFragmentDef frag) {
        IData pdata = ensure(pipe, "ProcessData");
        IDataCursor pdataCursor = pdata.getCursor();
        IDataUtil.put(pdataCursor, "ProcessInstanceID", AuditLogging
                .getProcessID(pid));
        IDataUtil.put(pdataCursor, "ProcessIteration", AuditLogging
                .getIteration(pid).toString());
        IDataUtil.put(pdataCursor, "ProcessModelID", frag.getModelIdentifier()
                .getModelId());
        IDataUtil.put(pdataCursor, "ProcessModelVersion", frag
                .getModelIdentifier().getModelVersion());
        IDataUtil.put(pdataCursor, "ProcessStepID", sid);
        IDataUtil.put(pdataCursor, "TryCount", Integer.toString(tryCount));
        IDataUtil.put(pdataCursor, "LoopCounter", Integer.toString(loopCounter));
        IDataUtil.put(pdataCursor, "LogicalServer", frag.fragmentId);
        if (frag.userProps != null){
            IDataUtil.put(pdataCursor, "UserProperties", frag.userProps
                    .getContents());
        }
        pdataCursor.destroy();
    }

    /**
     * info must hold a public IData and may hold a private one. Returns the event's ProfileID, or
     * null when name is null or the public part is missing. The rebind check runs before any
     * merge, so on an exception the role data is unchanged apart from empty containers that ensure
     * may have created.
     */
    public String addRoleInfo(String name, IData info) throws ProcessException {
        String profileId = null;
        if (name != null) {
            IDataCursor infoCursor = info.getCursor();
            IData eventPublic = IDataUtil.getIData(infoCursor, PUBLIC_STR);
            IData eventPrivate = IDataUtil.getIData(infoCursor, PRIVATE_STR);
            infoCursor.destroy();
            if (eventPublic == null) {
                return null;
            }
            IData pdata = ensure(pipe, "ProcessData");
            IData roles = ensure(pdata, "Roles");
            IData rpriv = ensure(ensure(pdata, "PRTInternal"), "Roles");
            IData currentPublic = ensure(roles, name);
            IData currentPrivate = ensure(rpriv, name);

            IDataCursor currentPublicCursor = currentPublic.getCursor();
            IDataCursor eventPublicCursor = eventPublic.getCursor();

            String eventProfileId = IDataUtil.getString(eventPublicCursor,
                    "ProfileID");
            String currentProfileId = IDataUtil.getString(currentPublicCursor,
                    "ProfileID");
            eventPublicCursor.destroy();

            currentPublicCursor.destroy();

            if (bindingError(currentProfileId, eventProfileId)) {
                throw new ProcessException(
                        PRTExceptionConstants.EXC_ROLE_REBIND, name,
                        currentProfileId, eventProfileId);
            }

            // Merging keeps fields the role already had and adds or updates those from the event,
            // so a role builds up across documents.
            IDataUtil.merge(eventPublic, currentPublic);
            IDataUtil.merge(eventPrivate, currentPrivate);

            profileId = eventProfileId;
        }
        return profileId;
    }

    /**
     * Returns false when the role has no current profile, when the current value equals ZERO_TP,
     * or when both match. For example, "A" vs "A" is false and "A" vs "B" is true. A null update
     * against a set current profile is also true.
     */
    public boolean bindingError(String current, String update) {
        final String ZERO_TP = "000000000000000000000000";
        if (current == null) {
            return false;
        }
        else if (ZERO_TP.equals(current)) {
            return false;
        }
        else if (current.equals(update)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Builds a slash-separated field path for the given field type
     */
    public static String getPath(int type, String obj, String att) {
        // Examples with obj item1: BDEATT with field1 gives
        // ProcessData/PRTInternal/BizDocs/item1/field1. PFIELD with field1 gives
        // ProcessData/PRTInternal/Roles/item1/field1. PFIELD with ProfileID drops PRTInternal
        // because it is in stdField. Any other type gives item1/field1.
        StringBuffer buf = new StringBuffer();

        switch (type) {
        case BDEATT:
            buf.append("ProcessData").append('/');
            buf.append("PRTInternal").append('/');
            buf.append("BizDocs").append('/');
            buf.append(obj).append('/');
            buf.append(att);
            break;
        case PFIELD:
            buf.append("ProcessData").append('/');
            if (stdField.get(att) == null) {
                buf.append("PRTInternal").append('/');
            }
            buf.append("Roles").append('/');
            buf.append(obj).append('/');
            buf.append(att);
            break;
        default:
            buf.append(obj).append('/');
            buf.append(att);
            break;
        }
        return buf.toString();
    }

    /**
     * Returns the IData under key, creating and storing an empty one if absent, so callers can
     * chain it to build nested paths. A non-IData value under key throws ClassCastException.
     */
    public static IData ensure(IData outer, String key) {
        IDataCursor outerCursor = outer.getCursor();
        IData inner = (IData) IDataUtil.get(outerCursor, key);
        if (inner == null) {
            inner = IDataFactory.create();
            IDataUtil.put(outerCursor, key, inner);
        }
        outerCursor.destroy();
        return inner;
    }

    /**
     * Two-level lookup that returns null when key1 is missing or does not hold an IData.
     */
    private Object deepGet(IData data, String key1, String key2) {
        IDataCursor dataCursor = data.getCursor();
        Object obj = IDataUtil.get(dataCursor, key1);
        Object returnData = null;
        dataCursor.destroy();
        if (obj instanceof IData) {
            IData innerData = (IData) obj;
            IDataCursor innerDataCursor = innerData.getCursor();
            returnData = IDataUtil.get(innerDataCursor, key2);
            innerDataCursor.destroy();
        }
        return returnData;
    }

    /**
     * Creates the list lazily, so hasErrors can test for null.
     */
    private void addError(Exception exc) {
        if (errors == null) {
            errors = new ArrayList();
        }
        errors.add(exc);
    }
    
    /*
     * Builds a pipeline holding only the transition's pipe keys
     * plus ProcessData.
     */
    public static IData getPipeline(PRTTransitionOutputDef transDef, IData oldPipe) {
        // Without pipeKeys, the old pipeline itself is returned, not a new one.
        if (transDef.pipeKeys == null) {
            return oldPipe;
        }

        IData newPipe = IDataFactory.create();
        IDataCursor newPipeCursor = newPipe.getCursor();
        IDataCursor oldPipeCursor = oldPipe.getCursor();
        
        // Each key is a path resolved against the old pipe; missing or null values are skipped, so
        // the new pipe holds only fields that exist.
        for (int i = 0; i < transDef.pipeKeys.length; i++) {
            Object obj = PRTExpressionEval.getFieldUsingPath(oldPipe, transDef.pipeKeys[i]);
            if (obj != null) {
                PRTExpressionEval.putFieldUsingPath(newPipe, transDef.pipeKeys[i], obj);
            }
        }
        // ProcessData is always carried over when present, whether or not the pipe keys name it.
        Object obj = IDataUtil.get(oldPipeCursor, "ProcessData");
        oldPipeCursor.destroy();
        if (obj != null) {
            IDataUtil.put(newPipeCursor, "ProcessData", obj);
        }
        newPipeCursor.destroy();
        return newPipe;
    }
    
    // -----------------------------------------------------------------------
    // x-tests below
    // -----------------------------------------------------------------------

    private static BizDocEvent bde(int num) {
        BizDocEvent evt = new BizDocEvent();
        evt.setDocName("BIZDOC" + num);
        evt.setDocId("unique-bde-" + num);
        evt.setConversationId("conv" + num);
        evt.setDocType("type" + num);
        // as received documents have: 0, 2, 4 get days 1, 5, 4, so BIZDOC4 goes between the others
        evt.setTimeStamp("2024-01-0" + (1 + num * 2 % 5));
        evt.setAttribs(IDataFactory.create(new Object[][] {
                { FIELD1_STR, "value1-" + num }, { "field2", "value2-" + num },
                { "field3", "value3-" + num } }));
        ((BizDocMetaData) evt.getMetaData()).setSenderRole("Buyer");
        IData pinfo = IDataFactory.create();
        IDataCursor pinfoCursor = pinfo.getCursor();

        IDataCursor cpub = pinfoCursor.insertDataAfter(PUBLIC_STR).getCursor();
        cpub.insertAfter("PartnerID", FOO_STR);
        cpub.insertAfter("pfield1", "value1");
        cpub.insertAfter("pfield2", "value2");
        cpub.destroy();
        IDataCursor cprv = pinfoCursor.insertDataAfter(PRIVATE_STR).getCursor();
        cprv.insertAfter("extend1", "value1");
        cprv.insertAfter("extend2", "value2");
        cprv.destroy();
        pinfoCursor.destroy();
        evt.setSenderInfo(pinfo);
        ((BizDocMetaData) evt.getMetaData()).setReceiverRole("Receiver" + num);
        pinfo = IDataFactory.create();
        pinfoCursor = pinfo.getCursor();
        cpub = pinfoCursor.insertDataAfter(PUBLIC_STR).getCursor();
        cpub.insertAfter("PartnerID", "partner" + num);
        cpub.insertAfter("pfield1", "value1-" + num);
        cpub.insertAfter("pfield2", "value2-" + num);
        cpub.destroy();
        cprv = pinfoCursor.insertDataAfter(PRIVATE_STR).getCursor();
        cprv.insertAfter("extend1", "value1-" + num);
        cprv.insertAfter("extend2", "value2-" + num);
        cprv.destroy();
        pinfoCursor.destroy();
        evt.setReceiverInfo(pinfo);
        evt.setFirstDoc(num == 0);

        return evt;
    }

    /**
     * Test helper: builds a named published document whose content is the same for every num.
     */
    private static PublishedDocEvent pub(int num) {
        PublishedDocEvent evt = new PublishedDocEvent();
        evt.setDocName("PUBDOC" + num);
        evt.setDocType("doctype" + num);
        evt.setContent(IDataFactory.create(new Object[][] {
                { "You", "are" }, { "so", "beautiful" }, { "to", "me!" } }));

        return evt;
    }

    /**
     * Merges BIZDOC0, 2, 4 alternating with PUBDOC1, 3, 5. By the timestamps in bde, BizDocs
     * should end in the order BIZDOC2, BIZDOC4, BIZDOC0. It then prints any errors, the pipe and
     * sample getPath results.
     */
    public static void main(String argv[]) {
        StepPipeline stepPipe = new StepPipeline();
        for (int i = 0; i < 3; i++) {
            stepPipe.merge(bde(2 * i));
            stepPipe.merge(pub(2 * i + 1));
        }

        if (stepPipe.errors != null) {
            System.err.println("==================================");
            System.err.println("Errors:\n");
            for (int i = 0; i < stepPipe.errors.size(); i++) {
                System.err.println("-- " + i + " --");
                Exception exc = (Exception) stepPipe.errors.get(i);
                exc.printStackTrace();
            }
        }

        System.err.println("==================================");
        MiscUtils.printIData(stepPipe.getPipe());
        System.err.println("\n\n==================================");

        System.err.println("\ninfo for item1/field1 as ...\n");
        System.err.println("BDEATT: " + StepPipeline.getPath(BDEATT, ITEM1_STR, FIELD1_STR));
        System.err.println("PFIELD: " + StepPipeline.getPath(PFIELD, ITEM1_STR, FIELD1_STR));
        // OrgUnit is not in stdField, so this PFIELD path goes under PRTInternal, like field1.
        System.err.println("PFIELD: " + StepPipeline.getPath(PFIELD, ITEM1_STR, "OrgUnit"));
        System.err.println("PUBFLD: " + StepPipeline.getPath(PUBFLD, ITEM1_STR, FIELD1_STR));
        System.err.println();
    }
}
