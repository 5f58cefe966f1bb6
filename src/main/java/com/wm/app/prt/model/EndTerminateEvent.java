/*
 * Models a terminate end event with an action string, defaulting to DONE, and an escalate-failure
 * flag, defaulting to true, and writes both as strings into the end event IData.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class EndTerminateEvent extends EndEvent
{
  private String action = "DONE";
  private Boolean escalateFailure = true;

  public String getStepType()
  {
    return "End Terminate Event";
  }

  public Boolean getEscalateFailure()
  {
    return this.escalateFailure;
  }

  public void setEscalateFailure(Boolean escalateFailure)
  {
    this.escalateFailure = escalateFailure;
  }

  public String getAction()
  {
    return action;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public boolean isActionDone()
  {
    // The comparison ignores case, so "done" and "Done" both count as DONE; action must be
    // non-null here.
    return action.equalsIgnoreCase("DONE");
  }

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "action", getAction());
    // The flag is unboxed here, so it must be non-null; it is written as "true" or "false" and
    // parsed back with Boolean.parseBoolean.
    IDataUtil.put(dataCur, "escalateFailure", getEscalateFailure() ? "true" : "false");

    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    if(dataCur.first("action"))              setAction((String) dataCur.getValue());
    if(dataCur.first("escalateFailure"))     setEscalateFailure(Boolean.parseBoolean((String) dataCur.getValue()));

    dataCur.destroy();
  }
}
