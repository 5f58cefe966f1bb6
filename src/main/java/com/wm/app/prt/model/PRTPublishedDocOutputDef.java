/*
 * A step output naming a document by name and type, with flags for subprocess invoke, web service
 * invoke and web service reply, plus a subprocess model id and version and a source document name.
 * Its IData form adds these to the condition, destination, transport and related keys written by
 * PRTStepOutputDef.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PRTPublishedDocOutputDef extends PRTStepOutputDef
{
    public String docName;
    public String docType;
    public String subprocessModelID = null;
    public String subprocessModelVersion = null;
    public String sourceDocName = null;
    public boolean isSubprocessInvoke = false;
    public boolean isWebserviceInvoke = false;
    public boolean isWebserviceReply = false;
    
    public IData getIData()
    {
        IData document = super.getIData();
        IDataCursor idc = document.getCursor();
        IDataUtil.put(idc, "docName", docName);
        IDataUtil.put(idc, "docType", docType);
        IDataUtil.put(idc, "subprocessModelID", subprocessModelID);
        IDataUtil.put(idc, "subprocessModelVersion", subprocessModelVersion);
        // The three flags use the short keys subInvoke, wsReply and wsInvoke, each holding "true"
        // or "false".
        IDataUtil.put(idc, "subInvoke", isSubprocessInvoke ? "true" : "false");
        IDataUtil.put(idc, "wsReply", isWebserviceReply ? "true" : "false");
        IDataUtil.put(idc, "wsInvoke", isWebserviceInvoke ? "true" : "false");
        IDataUtil.put(idc, "sourceDocName", sourceDocName);
        
        idc.destroy();
        return document;
    }
    
    public void setIData(IData document)
    {
        super.setIData(document);
        IDataCursor idc = document.getCursor();
        // Unlike the base class, every key here is read with IDataUtil.getString, so an absent key
        // resets its string field to null and its flag to false instead of keeping the old value.
        docName = IDataUtil.getString(idc, "docName");
        docType = IDataUtil.getString(idc, "docType");
        subprocessModelID = IDataUtil.getString(idc, "subprocessModelID");
        subprocessModelVersion = IDataUtil.getString(idc, "subprocessModelVersion");
        isSubprocessInvoke = Boolean.parseBoolean(IDataUtil.getString(idc, "subInvoke"));
        isWebserviceReply = Boolean.parseBoolean(IDataUtil.getString(idc, "wsReply"));
        isWebserviceInvoke = Boolean.parseBoolean(IDataUtil.getString(idc, "wsInvoke"));
        sourceDocName = IDataUtil.getString(idc, "sourceDocName");
        
        idc.destroy();
    }
    
}
