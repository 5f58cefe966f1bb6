/*
 * Represents a business-document event. Document id, conversation id, attribute data, sender and
 * receiver data and a first-document flag are stored on the event itself. Document name, type,
 * timestamp and the two roles are read and written straight through to its BizDocMetaData.
 * Encoding adds the event's own fields beside the "metaData" entry that Event.getIData produces,
 * and setIData restores them after the superclass has restored the metadata. Every metadata
 * accessor casts metadata, so it must stay a BizDocMetaData, including after setMetaData.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class BizDocEvent extends Event
{
  // ====================================================================
  // ---( fields )---
  // ====================================================================

  private String docId;
  private String convId;
  private IData attribs;
  private IData senderInfo;
  private IData receiverInfo;
  private boolean first;


  // ====================================================================
  // ---( constructors )---
  // ====================================================================

  public BizDocEvent()
  {
    // The no-argument form supplies new, empty metadata so the cast accessors below work on a
    // fresh instance.
    super(new BizDocMetaData());
  }

  public BizDocEvent(BizDocMetaData metadata)
  {
    super(metadata);
  }


  // ====================================================================
  // ---( writers )---
  // ====================================================================

  public void setDocId(String did)
  {
    docId = did;
  }

  public void setConversationId(String cid)
  {
    convId = cid;
  }

  

  /**
   * Writes the metadata's field directly, so document name, type, timestamp and roles travel
   * inside the "metaData" entry when encoded, not as top-level keys of this event.
   */
  public void setDocName(String dname)
  {
    ((BizDocMetaData) metadata).docName = dname;
  }
  
  public void setDocType(String tid)
  {
    ((BizDocMetaData) metadata).docType = tid;
  }

  public void setTimeStamp(String timeStamp)
  {
    ((BizDocMetaData) metadata).timeStamp = timeStamp;
  }

  public void setAttribs(IData attribs)
  {
    this.attribs = attribs;
  }

  public void setSenderInfo(IData senderInfo)
  {
    this.senderInfo = senderInfo;
  }

  public void setReceiverInfo(IData receiverInfo)
  {
    this.receiverInfo = receiverInfo;
  }

  public void setSenderRole(String senderRole)
  {
    ((BizDocMetaData) metadata).senderRole = senderRole;
  }

  public void setReceiverRole(String receiverRole)
  {
    ((BizDocMetaData) metadata).receiverRole = receiverRole;
  }

  public void setFirstDoc(boolean first)
  {
    this.first = first;
  }


  // ====================================================================
  // ---( readers )---
  // ====================================================================

  public String getDocId()
  {
    return docId;
  }

  public String getConversationId()
  {
    return convId;
  }

  public String getDocName()
  {
    return ((BizDocMetaData) metadata).docName;
  }
  
  public String getDocType()
  {
    return ((BizDocMetaData) metadata).docType;
  }

  public String getTimeStamp()
  {
    return ((BizDocMetaData) metadata).timeStamp;
  }

  public IData getAttribs()
  {
    return attribs;
  }

  public IData getSenderInfo()
  {
    return senderInfo;
  }

  public IData getReceiverInfo()
  {
    return receiverInfo;
  }

  public String getSenderRole()
  {
    return ((BizDocMetaData) metadata).senderRole;
  }

  public String getReceiverRole()
  {
    return ((BizDocMetaData) metadata).receiverRole;
  }

  public boolean isFirstDoc()
  {
    return first;
  }

  /**
   * Overrides Event's null-returning shortcut, so callers can get the typed event without an
   * instanceof check.
   */
  public BizDocEvent asBizDocEvent()
  {
    return this;
  }

  
  // ====================================================================
  // ---( IDataCodable )---
  // ====================================================================

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "docId", docId);
    IDataUtil.put(dataCur, "convId", convId);
    IDataUtil.put(dataCur, "attribs", attribs);
    IDataUtil.put(dataCur, "senderInfo", senderInfo);
    IDataUtil.put(dataCur, "receiverInfo", receiverInfo);
    // The flag is stored as the string "true" or "false", which setIData turns back with
    // Boolean.parseBoolean; any other string would read as false.
    IDataUtil.put(dataCur, "first", first ? "true" : "false");

    dataCur.destroy();

    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // Each key is applied only if present, so data lacking a key leaves that field unchanged,
    // while a present key whose value is null overwrites the field with null.
    if (dataCur.first("docId"))
    {
      docId = (String) dataCur.getValue();
    }
    if (dataCur.first("convId"))
    {
      convId = (String) dataCur.getValue();
    }
    if (dataCur.first("attribs"))
    {
      attribs = (IData) dataCur.getValue();
    }
    if (dataCur.first("senderInfo"))
    {
      senderInfo = (IData) dataCur.getValue();
    }
    if (dataCur.first("receiverInfo"))
    {
      receiverInfo = (IData) dataCur.getValue();
    }
    if (dataCur.first("first"))
    {
      first = Boolean.parseBoolean((String) dataCur.getValue());
    }

    dataCur.destroy();
  }
}
