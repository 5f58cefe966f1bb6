/*
 * Models an end event with a document name, document type, JMS destination and connection alias,
 * converted to and from IData on top of the trimmed end event document. It fulfils IMessageThrow
 * but keeps no EDA state: usesEDA answers false, getEdaEventName answers null, and both EDA
 * setters discard their argument, so no EDA keys are written or read.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class EndSignalEvent extends EndEvent implements IMessageThrow
{
  private String docName;
  private String docType;
  private String jmsDestination;
  private String jmsConnectionAlias;

  public String getStepType()
  {
    return "End Signal Event";
  }

  public String getDocName()
  {
    return docName;
  }

  public void setDocName(String docName)
  {
    this.docName = docName;
  }

  public String getDocType()
  {
    return docType;
  }

  public void setDocType(String docType)
  {
    this.docType = docType;
  }

  public String getJmsDestination()
  {
    return jmsDestination;
  }

  public void setJmsDestination(String jmsDestination)
  {
    this.jmsDestination = jmsDestination;
  }

  public String getJmsConnectionAlias()
  {
    return jmsConnectionAlias;
  }

  public void setJmsConnectionAlias(String jmsConnectionAlias)
  {
    this.jmsConnectionAlias = jmsConnectionAlias;
  }

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    // Only these four keys are added; unlike the message end event, there is no usesEDA or
    // edaEventName key.
    IDataUtil.put(dataCur, "docName", getDocName());
    IDataUtil.put(dataCur, "docType", getDocType());
    IDataUtil.put(dataCur, "jmsDestination", getJmsDestination());
    IDataUtil.put(dataCur, "jmsConnectionAlias", getJmsConnectionAlias());
    
    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // Missing keys leave the matching fields as they were.
    if(dataCur.first("docName"))                  setDocName((String) dataCur.getValue());
    if(dataCur.first("docType"))                  setDocType((String) dataCur.getValue());
    if(dataCur.first("jmsDestination"))           setJmsDestination((String) dataCur.getValue());
    if(dataCur.first("jmsConnectionAlias"))       setJmsConnectionAlias((String) dataCur.getValue());

    dataCur.destroy();
  }

@Override
public boolean usesEDA()
{
	// A fixed answer; setUsesEDA below stores nothing, so calling it never changes this.
	return false;
}

@Override
public void setUsesEDA(boolean eda)
{
	
}

@Override
public String getEdaEventName()
{
	return null;
}

@Override
public void setEdaEventName(String edaEventName)
{
	
}
}
