/*
 * Holds the descriptive data of a business-document event: document type, name, timestamp, sender
 * and receiver roles, and lists of required attribute ids and sender and receiver field names. It
 * encodes them beside the base EventMetaData data. BizDocEvent reads and writes the protected
 * fields directly, so the two classes share this state.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class BizDocMetaData extends EventMetaData
{
  // ====================================================================
  // ---( fields )---
  // ====================================================================

  protected String docType;
  protected String docName;
  protected String timeStamp;
  private String[] attribIds;
  protected String senderRole;
  private String[] senderFields;
  protected String receiverRole;
  private String[] receiverFields;


  // ====================================================================
  // ---( accessors )---
  // ====================================================================

  public String getTypeId()
  {
    // The event type id is the document type, so Event.getTypeId on a BizDocEvent yields its doc
    // type, and it is null until a type is set.
    return docType;
  }
  
  public String getDocType()
  {
    return docType;
  }
  
  

  public String getDocName()
  {
    return docName;
  }

  public void setDocName(String docName)
  {
    this.docName = docName;
  }

  public String getTimeStamp()
  {
    return timeStamp;
  }

  public void setTimeStamp(String timeStamp)
  {
    this.timeStamp = timeStamp;
  }



  /**
   * Keeps the array reference as given, so later changes the caller makes to that array show here
   * and in the encoded data.
   */
  public void setRequiredAttribs(String[] attribIds)
  {
    this.attribIds = attribIds;
  }

  public void setSenderRole(String senderRole)
  {
    this.senderRole = senderRole;
  }

  public void setReceiverRole(String receiverRole)
  {
    this.receiverRole = receiverRole;
  }

  public void setRequiredSenderFields(String[] senderFields)
  {
    this.senderFields = senderFields;
  }

  public void setRequiredReceiverFields(String[] receiverFields)
  {
    this.receiverFields = receiverFields;
  }


  // ====================================================================
  // ---( IDataCodable )---
  // ====================================================================

  public IData getIData()
  {
    IData emdData = super.getIData();
    IDataCursor emdDataCur = emdData.getCursor();

    emdDataCur.insertAfter("docType", docType);
    emdDataCur.insertAfter("docName", docName);
    emdDataCur.insertAfter("timeStamp", timeStamp);
    emdDataCur.insertAfter("senderRole", senderRole);
    emdDataCur.insertAfter("receiverRole", receiverRole);
    // All eight fields are written whether or not they were set; the three arrays go in as String
    // arrays, which setIData casts straight back to String[].
    emdDataCur.insertAfter("attribIds", attribIds);
    emdDataCur.insertAfter("senderFields", senderFields);
    emdDataCur.insertAfter("receiverFields", receiverFields);

    emdDataCur.destroy();

    return emdData;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // Keys are read one by one and only overwrite a field when present, so data lacking a key
    // leaves that field unchanged.
    if (dataCur.first("docType"))
    {
      docType = (String) dataCur.getValue();
    }
    if (dataCur.first("docName"))
    {
      docName = (String) dataCur.getValue();
    }
    if (dataCur.first("timeStamp"))
    {
      timeStamp = (String) dataCur.getValue();
    }
    if (dataCur.first("senderRole"))
    {
      senderRole = (String) dataCur.getValue();
    }
    if (dataCur.first("receiverRole"))
    {
      receiverRole = (String) dataCur.getValue();
    }
    if (dataCur.first("attribIds"))
    {
      attribIds = (String[]) dataCur.getValue();
    }
    if (dataCur.first("senderFields"))
    {
      senderFields = (String[]) dataCur.getValue();
    }
    if (dataCur.first("receiverFields"))
    {
      receiverFields = (String[]) dataCur.getValue();
    }
    dataCur.destroy();
  }
}
