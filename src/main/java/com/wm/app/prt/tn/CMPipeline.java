/*
 * Converts a pipeline between the process-runtime layout and the content-mapping layout, and back
 * again. prt2cm takes ProcessData out of the pipeline and saves it under PRTCMInternal. It gathers
 * business documents under "documents", swaps published documents for generated ids in "records",
 * and builds "roles" and "parameters". cm2prt undoes this, but only if the PRTCMInternal entry
 * left by prt2cm is still present. The small get, put and ensure helpers each open and destroy
 * their own cursor.
 */
package com.wm.app.prt.tn;

import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;

/** content mapping and other pipeline utilities by PRT.
 */
public final class CMPipeline
{

    /**
     * Only static members, so no instances.
     */
    private CMPipeline() { }

    public static void prt2cm(IData pipe) {
        //
        //   before content mapping...
        //
        IDataCursor pipeCursor = pipe.getCursor();
        // ProcessData is taken off the pipeline during mapping; cm2prt restores it from the
        // PRTCMInternal copy saved below.
        IData pdata = IDataUtil.getIData(pipeCursor, "ProcessData");
        IDataUtil.remove(pipeCursor, "ProcessData");
        if (pdata == null)
            return;
        // Reuses an existing PRTCMInternal record if one is already present, so earlier saved
        // entries such as PubDocs survive.
        IData prtpriv = ensure(pipe, "PRTCMInternal");
        put(prtpriv, "ProcessData", pdata);
        ModelIdentifier modelIdentifier = new ModelIdentifier(
            (String)get(pdata, "ProcessModelID"),
            (String)get(pdata, "ProcessModelVersion")
        );
        String fid = (String)get(pdata, "LogicalServer");
        String cid = (String)get(pdata, "ConversationID");
        IData roles = (IData)get(pdata, "Roles");
        if (roles != null) {
            IData new_roles = makeRoles(roles);
            put(pipe, "roles", new_roles);
        }
        IData priv = (IData)get(pdata, "PRTInternal");
        IData bdocs = null, pdocs = null;
        if (priv != null) {
            bdocs = (IData)get(priv, "BizDocs");
            if (bdocs != null) {
                IDataCursor bdocsCursor = bdocs.getCursor();
                // The keys of this record name business documents that are moved from the top of
                // the pipeline into "documents".
                IData list = IDataUtil.getIData(bdocsCursor, "___bdid___");
                bdocsCursor.destroy();
                if (list != null) {
                    // The clone gives "documents" its own top-level record, so adding or removing
                    // keys there leaves the record inside ProcessData unchanged.
                    IData clone = IDataUtil.clone(list);
                    IData oldData = IDataUtil.getIData(pipeCursor, "documents");
                    if (oldData != null)
                        IDataUtil.merge(oldData, clone);
                    IDataUtil.put(pipeCursor, "documents", clone);
                    IDataCursor c = clone.getCursor();
                    // Each cloned key is dropped from the top level, so a document such as "PO" is
                    // reachable only as documents/PO during mapping.
                    while (c.next())
                        IDataUtil.remove(pipeCursor, c.getKey());
                    c.destroy();
                }
            }
            pdocs = (IData)get(priv, "PubDocs");
            if (pdocs != null) {
                IData stored = ensure(prtpriv, "PubDocs");
                IData cmrecs = IDataFactory.create();
                IDataCursor c = pdocs.getCursor();
                // Only the keys of PubDocs are used, as pipeline names. For each name a fresh id
                // is created and the pipeline value moves to stored[id], with records[name] = id;
                // for example "Invoice" becomes stored["x"] and records["Invoice"] = "x".
                while (c.next()) {
                    String dnm = c.getKey();
                    String did = AuditLogging.newUniqueId();
                    put(stored, did, IDataUtil.get(pipeCursor, dnm));
                    IDataUtil.remove(pipeCursor, dnm);
                    put(cmrecs, dnm, did);
                }
                c.destroy();
                put(pipe, "records", cmrecs);
            }
        }
        // Later writes go through put, which opens its own cursors, so this cursor is no longer
        // needed.
        pipeCursor.destroy();
        IData params = ensure(pipe, "parameters");
        put(params, "id", cid);
        PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
        if (frag != null)
            put(params, "synch", frag.cmSynch?"true":"false");
        if (priv != null) {
            IData fdinfo = (IData)get(priv, "firstDocInfo");
            put(params, "firstDocInfo", fdinfo);
        }
        // LastEvents becomes an array of document names, built by getDocNames.
        IData lastEvents = (IData)get(pdata, "LastEvents");
        if (lastEvents != null) {
            String[] eventNames = getDocNames(lastEvents);
            put(params, "lastEvents", eventNames);
        }
        IData rinfo = ensure(params, "roleInfo");
        if (frag != null)
            put(rinfo, "focalRole", frag.focalRole);
        if (roles != null)
            put(rinfo, "roleBindings", makeRoleBindings(roles));
        IData uparams = ensure(params, "userParameters");
        // Copies the process's UserProperties into parameters/userParameters.
        IDataUtil.merge((IData)get(pdata, "UserProperties"), uparams);
    }

    // prt->cm
    private static IData makeRoles(IData prtRoles) {
        IData cmRoles = IDataFactory.create();
        IDataCursor rolec = prtRoles.getCursor();
        while (rolec.next()) {
            String rnm = rolec.getKey();
            IData rinf = (IData)rolec.getValue();
            // Keeps only the ProfileID of each role, keyed by role name.
            put(cmRoles, rnm, get(rinf, "ProfileID"));
        }
        rolec.destroy();
        return cmRoles;
    }

    // prt->cm
    private static IData makeRoleBindings(IData prtRoles) {
        IData roleBindings = IDataFactory.create();
        IDataCursor rolec = prtRoles.getCursor();
        while (rolec.next()) {
            String rnm = rolec.getKey();
            IData rinf = (IData)rolec.getValue();
            String pid = (String)get(rinf, "ProfileID");
            // Each role name maps to a record holding both the role name and its partner id.
            put(roleBindings, rnm, IDataFactory.create(new Object[][]{
                {"role", rnm}, {"partnerId", pid}
            }));
        }
        rolec.destroy();
        return roleBindings;
    }

    // prt->cm
    private static String[] getDocNames(IData lastEvents) {
        ArrayList docNames = new ArrayList();
        IDataCursor lec = lastEvents.getCursor();
        while (lec.next()) {
            // Only business-document and published-document events add a name, so the array can be
            // shorter than LastEvents.
            EventMetaData emd = (EventMetaData)lec.getValue();
            if (emd instanceof BizDocMetaData)
                docNames.add(((BizDocMetaData)emd).getDocName());
            else if (emd instanceof PublishedDocMetaData)
                docNames.add(((PublishedDocMetaData)emd).getDocName());
        }
        lec.destroy();
        // The array is sized to the names actually collected.
        String[] ary = new String[docNames.size()];
        docNames.toArray(ary);
        return ary;
    }

    public static void cm2prt(IData pipe) {
        //
        //   after content mapping...
        //
        IDataCursor pipeCursor = pipe.getCursor();
        // Without the saved PRTCMInternal record nothing is restored, and the mapping output is
        // left as is.
        IData priv = IDataUtil.getIData(pipeCursor, "PRTCMInternal");
        IDataUtil.remove(pipeCursor, "PRTCMInternal");
        if (priv == null)
            return;
        IData recs = IDataUtil.getIData(pipeCursor, "records");
        IDataUtil.remove(pipeCursor, "records");
        IData pubs = (IData)get(priv, "PubDocs");
        if (recs != null) {
            IDataCursor c = recs.getCursor();
            IDataCursor pubsCursor = pubs.getCursor();
            // Reverses the id swap: each record name is looked up by its id in the saved PubDocs
            // and put back at the top level under that name.
            while (c.next()) {
                String rnm = c.getKey();
                String rid = (String)c.getValue();
                put(pipe, rnm, IDataUtil.get(pubsCursor, rid));
            }
            c.destroy();
            pubsCursor.destroy();
        }
        // Flattens "documents" back to the top level, so each document again sits under its own
        // key.
        IData bdocs = IDataUtil.getIData(pipeCursor, "documents");
        IDataUtil.remove(pipeCursor, "documents");
        if (bdocs != null) {
            IDataCursor c = bdocs.getCursor();
            while (c.next()) {
                put(pipe, c.getKey(), c.getValue());
            }
            c.destroy();
        }
        // These inputs were built only for mapping and are dropped before the pipeline returns to
        // the process.
        IDataUtil.remove(pipeCursor, "roles");
        IDataUtil.remove(pipeCursor, "parameters");
        pipeCursor.destroy();
        // The ProcessData saved by prt2cm goes back under its own key.
        put(pipe, "ProcessData", get(priv, "ProcessData"));
    }

    private static Object get(IData data, String key) {
        IDataCursor dataCursor = data.getCursor();
        Object returnData = IDataUtil.get(dataCursor, key);
        dataCursor.destroy();
        return returnData;
    }

    private static void put(IData data, String key, Object val) {
        IDataCursor dataCursor = data.getCursor();
        IDataUtil.put(dataCursor, key, val);
        dataCursor.destroy();
    }

    /**
     * Returns null when key1 is missing or its value is not an IData.
     */
    public static Object deepGet(IData d, String key1, String key2) {
        IDataCursor dCursor = d.getCursor();
        Object o = IDataUtil.get(dCursor, key1);
        dCursor.destroy();

        Object returnData = null;
        if (o instanceof IData) {
            IData i = (IData)o;
            IDataCursor iCursor = i.getCursor();
            returnData = IDataUtil.get(iCursor, key2);
            iCursor.destroy();
        }

        return returnData;
    }

    /**
     * Returns the nested record under key, creating and storing an empty one when absent, so
     * callers can always write into it.
     */
    private static IData ensure(IData outer, String key) {
        IDataCursor outerCursor = outer.getCursor();
        IData inner = IDataUtil.getIData(outerCursor, key);
        if (inner == null) {
            inner = IDataFactory.create();
            IDataUtil.put(outerCursor, key, inner);
        }
        outerCursor.destroy();
        return inner;
    }
}
