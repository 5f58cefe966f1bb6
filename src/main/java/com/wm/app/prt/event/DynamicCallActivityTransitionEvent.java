/*
 * Transition event for launching call-activity models. It carries a pipeline document on the event
 * itself and passes call-activity instance entries and the subprocess step iteration through to
 * its DynamicCallActivityTransitionMetaData. Encoding adds "pipe" beside the "metaData" entry from
 * Event.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * TransitionEvent for a callActivity step.
 */
public class DynamicCallActivityTransitionEvent extends Event
{
  /**
   * Kept on the event rather than in the metadata, so it is encoded as its own top-level key.
   */
  private IData pipe;
  
  public DynamicCallActivityTransitionEvent()
  {
    super(new DynamicCallActivityTransitionMetaData());
  }

  public DynamicCallActivityTransitionEvent(DynamicCallActivityTransitionMetaData metadata)
  {
    super(metadata);
  }
  
  public void setPipe(IData pipe)
  {
    this.pipe = pipe;
  }
  
  public IData getPipe()
  {
    return pipe;
  }
  
  /**
   * Appends one entry per call; entries keep insertion order and duplicates are not merged.
   */
  public void addCallActivityModelInstance(int startIndexPos, 
                                           int numInstances, 
                                           boolean waitForCallActivity,
                                           String callActivityModelId,
                                           String outputPipelineName)
  {
    ((DynamicCallActivityTransitionMetaData) metadata).addCallActivityModelInstance(startIndexPos, 
                                                                                    numInstances, 
                                                                                    waitForCallActivity, 
                                                                                    callActivityModelId, 
                                                                                    outputPipelineName);
  }
  
  /**
   * Returns the metadata's live list, not a copy, so changes to it alter what gets encoded.
   */
  public List<DynamicCallActivityTransitionMetaData.CallActivityModelInstance> getCallActivityModelInstances()
  {
    return ((DynamicCallActivityTransitionMetaData) metadata).getCallActivityModelInstances();
  }
  
  public void setSubprocessStepIter(int subprocessStepIter) {
    ((DynamicCallActivityTransitionMetaData) metadata).setSubprocessStepIter(subprocessStepIter);
  }
  
  public int getSubprocessStepIter() {
    return ((DynamicCallActivityTransitionMetaData) metadata).getSubprocessStepIter();
  }
  
  // ====================================================================
  // ---( IDataCodable )---
  // ====================================================================

  public IData getIData()
  {
    IData data = super.getIData();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur,"pipe", pipe);
    
    dataCur.destroy();

    return data;
  }

  public void setIData(IData data)
  {
    // The superclass runs first, so the metadata that the cast accessors depend on is restored
    // before this class's own field.
    super.setIData(data);
    IDataCursor dataCur = data.getCursor();

    // A missing "pipe" key leaves the current pipeline in place rather than clearing it.
    if(dataCur.first("pipe")) {
      pipe = (IData) dataCur.getValue();
    }

    dataCur.destroy();
  }
}
