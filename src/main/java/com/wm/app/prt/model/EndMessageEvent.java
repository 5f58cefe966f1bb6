/*
 * Models an end event with the IMessageThrow settings: document name and type, JMS destination and
 * connection alias, an EDA event name and an EDA flag. It converts them to and from IData on top
 * of the trimmed end event document.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class EndMessageEvent extends EndEvent implements IMessageThrow
{
  private String docName;
  private String docType;
  private String jmsDestination;
  private String jmsConnectionAlias;
  private String edaEventName;
  /**
   * Starts false, so a new instance whose document has no usesEDA key keeps EDA off.
   */
  private boolean usesEDA = false;

  public String getStepType()
  {
    return "End Message Event";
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

  public String getEdaEventName()
  {
    return edaEventName;
  }

  public void setEdaEventName(String edaEventName)
  {
    this.edaEventName = edaEventName;
  }
  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "docName", getDocName());
    IDataUtil.put(dataCur, "docType", getDocType());
    IDataUtil.put(dataCur, "jmsDestination", getJmsDestination());
    IDataUtil.put(dataCur, "jmsConnectionAlias", getJmsConnectionAlias());
    IDataUtil.put(dataCur, "edaEventName", getEdaEventName());
    // The flag is stored as a boxed Boolean, not as a string like the flags in other steps here,
    // and is read back with a Boolean cast.
    IDataUtil.put(dataCur, "usesEDA", usesEDA());
    
    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // Each setter runs only when its key exists, so absent keys keep their current values.
    if(dataCur.first("docName"))                  setDocName((String) dataCur.getValue());
    if(dataCur.first("docType"))                  setDocType((String) dataCur.getValue());
    if(dataCur.first("jmsDestination"))           setJmsDestination((String) dataCur.getValue());
    if(dataCur.first("jmsConnectionAlias"))       setJmsConnectionAlias((String) dataCur.getValue());
    if(dataCur.first("edaEventName"))             setEdaEventName((String) dataCur.getValue());
    if(dataCur.first("usesEDA"))      {
      // The value is unboxed for the setter, so the key must hold a non-null Boolean; a String
      // such as "true" fails the cast.
      setUsesEDA((Boolean)dataCur.getValue());
    }
    dataCur.destroy();
  }

@Override
public boolean usesEDA()
{
	return usesEDA;
}

@Override
public void setUsesEDA(boolean eda)
{
	usesEDA = eda;
	
}
}
