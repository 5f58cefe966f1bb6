package com.wm.app.prt.model;

/**
 * Contract for message-catching steps, with accessors for document name, document type and filter
 * string.
 */
public interface IMessageCatch
{
  public abstract String getDocName();
  public abstract void setDocName(String docName);
  public abstract String getDocType();
  public abstract void setDocType(String docType);
  public abstract String getFilter();
  public abstract void setFilter(String filter);
}
