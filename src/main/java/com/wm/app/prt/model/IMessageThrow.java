package com.wm.app.prt.model;

/**
 * Contract for message-throwing steps: document name and type, JMS destination and connection
 * alias, an EDA flag and an EDA event name, each with a getter and setter. Implementations may
 * ignore the EDA pair.
 */
public interface IMessageThrow
{
  public abstract String getDocName();
  public abstract void setDocName(String docName);
  public abstract String getDocType();
  public abstract void setDocType(String docType);
  public abstract String getJmsDestination();
  public abstract void setJmsDestination(String jmsDestination);
  public abstract String getJmsConnectionAlias();
  public abstract void setJmsConnectionAlias(String jmsConnectionAlias);
  public abstract boolean usesEDA();
  public abstract void setUsesEDA(boolean eda);
  public abstract String getEdaEventName();
  public abstract void setEdaEventName(String edaEventName);
}
