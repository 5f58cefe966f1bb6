/*
 * Dynamic subprocess transition event that forwards return-document and wait settings to its
 * DynamicSubprocessTransitionMetaData.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;

/**
 * TransitionEvent for a dynamic subprocess step.
 */
public class DynamicSubprocessTransitionEvent extends SubprocessTransitionEvent
{
  /**
   * Declares ProcessException because the metadata constructor it calls declares it.
   */
  public DynamicSubprocessTransitionEvent() throws ProcessException
  {
    super(new DynamicSubprocessTransitionMetaData());
  }

  public DynamicSubprocessTransitionEvent(DynamicSubprocessTransitionMetaData metadata)
  {
    super(metadata);
  }
  
  /**
   * The cast requires the metadata to remain a DynamicSubprocessTransitionMetaData.
   */
  public void setReturnDocs(String returnDocs) {
    ((DynamicSubprocessTransitionMetaData) metadata).setReturnDocs(returnDocs);
  }
  
  public void setWaitForSubprocess(boolean waitForSubprocess) {
    ((DynamicSubprocessTransitionMetaData) metadata).setWaitForSubprocess(waitForSubprocess);
  }
}
