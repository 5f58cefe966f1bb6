/*
 * Adds an optional default outgoing transition to each gateway step and carries it in the IData
 * document as the PRTTransitionOutputDef object itself, not as separate keys.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public abstract class Gateway extends BaseStep
{
  private PRTTransitionOutputDef defaultTransition;
  
  public PRTTransitionOutputDef getDefaultTransition()
  {
    return defaultTransition;
  }
  
  public void setDefaultTransition(PRTTransitionOutputDef defaultTransition)
  {
    this.defaultTransition = defaultTransition;
  }

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "defaultTransition", getDefaultTransition());

    dataCur.destroy();
    return data;
  }

  public void setIData(IData data)
  {
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // The stored value must be a PRTTransitionOutputDef or the cast fails; an absent key keeps the
    // current default.
    if(dataCur.first("defaultTransition"))     setDefaultTransition((PRTTransitionOutputDef) dataCur.getValue());

    dataCur.destroy();
  }
}
