package com.wm.app.prt.model;

/**
 * End event variant whose only addition is its step type label.
 */
public class EndErrorEvent extends EndEvent
{
  public String getStepType()
  {
    return "End Error Event";
  }
}
